package org.dortevia.cruson;

import java.util.List;
import java.util.Map;

import org.dortevia.cruson.data.ViolationData;

/**
 * Creates mapping between line number in file and violation data.
 */
public interface CrusonConnector {
	/**
	 * Retrieves Violation data.
	 * 
	 * @param repositoryName (ex. svn)
	 * @param resourcePath (ex. path to file in repository)
	 */
	public Map<Integer, List<ViolationData>> getViolationsData(String repositoryName, String resourcePath);
}
