package org.dortevia.cruson.json;

import java.util.List;

import org.dortevia.cruson.data.ViolationData;

/**
 * Its output is grouped by each item's getLine() in the connector.
 */
public interface CrusonResultParser {

	/**
	 * Parses violations Json from Sonar.
	 * 
	 * @param jsonString with violation data
	 * @return list of {@link ViolationData} parsed from passed jsonString.
	 */
	public List<ViolationData> parseJsonViolations(String jsonString);

}
