/*
 * Declares turning a JSON string of violations into an Issues object.
 */
package org.dortevia.cruson;

import org.dortevia.cruson.data.Issues;

public interface CrusonResultParser {

	public Issues parseJsonViolations(String json);

}
