package org.dortevia.cruson;

/**
 * Returns the response as raw JSON text for later parsing.
 */
public interface HttpClient {

	/**
	 * Get Json as String
	 * 
	 * @param url to be used to get response
	 * @return String with JSON Object
	 */
	public String getJsonAsString(String url);

}
