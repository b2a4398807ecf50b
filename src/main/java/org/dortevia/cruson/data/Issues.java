package org.dortevia.cruson.data;

import java.util.List;

/**
 * SonarQube's api/issues/search answer, as Gson reads it.
 */
public class Issues {

	private List<ViolationData> issues;

	public List<ViolationData> getIssues() {
		return issues;
	}
}
