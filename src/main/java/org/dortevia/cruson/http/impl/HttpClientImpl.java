package org.dortevia.cruson.http.impl;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dortevia.cruson.HttpClient;

/**
 * Fetches a URL and returns the body as text for the JSON parser.
 */
public class HttpClientImpl implements HttpClient {
	private static final Logger LOG = LoggerFactory.getLogger(HttpClientImpl.class);
	private final Client client;

	public HttpClientImpl() {
		client = new Client();
		LOG.debug("Cruson HttpClientImpl initialized");
	}

	@Override
	public String getJsonAsString(String url) {

		LOG.debug("Invoking: {}", url);
		WebResource resource = client.resource(url);
		// Get the JSON response
		ClientResponse response = resource.accept("application/json").get(ClientResponse.class);

		// Only status 200 counts as success. Any other status is logged and gives an empty issues
		// document instead of an exception.
		if (response.getStatus() != 200) {
			LOG.error("Failed {}  HTTP code : {}", url, response.getStatus());
			response.close();
			return "{\"issues\":[]}";
		}

		LOG.debug("Get from URL successful");

		return response.getEntity(String.class);
	}
}
