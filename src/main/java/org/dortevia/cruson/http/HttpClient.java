/*
 * Declares one call that turns a Sonar URL into JSON text.
 */
package org.dortevia.cruson.http;

public interface HttpClient {

    String getJsonAsString(String sonarUrl);

}
