package org.dortevia.cruson;

import java.util.List;

import org.dortevia.cruson.data.ViolationData;

/**
 * This interface is responsible for creating HTML code which would be attached to line as
 * line decoration.
 */
public interface DecorationCreator {

	/**
	 * Return HTML code for given {@link ViolationData}s
	 * 
	 * @param repositoryName - name of repository
	 * @param violationData to be processed
	 * @return The HTML source code for the Data
	 */
	public String getHtml(String repositoryName, List<ViolationData> violationData);

}
