package org.dortevia.cruson;

import java.util.List;
import java.util.Map;

import org.dortevia.cruson.data.ViolationData;

/**
 * This interface purposes is to provide {@link ViolationData} for given repository and file path.
 *
 */
public interface ViolationProvider {

	/**
	 * Returns violations Data
	 * 
	 * @param repository repository to load
	 * @param filePath path of file for which violations should be loaded
	 * @return map, where key is line number and value is list of violations for this line
	 */
	public Map<Integer, List<ViolationData>> getViolationsData(String repository, String filePath);

}
