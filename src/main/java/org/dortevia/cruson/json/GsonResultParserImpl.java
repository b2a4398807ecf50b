/*
 * Maps a JSON string onto an Issues object using one Gson instance that the constructor creates
 * and every call reuses.
 */
package org.dortevia.cruson.json;

import com.google.gson.Gson;

import org.dortevia.cruson.CrusonResultParser;
import org.dortevia.cruson.data.Issues;

public class GsonResultParserImpl implements CrusonResultParser{

	private final Gson gson;
	
	public GsonResultParserImpl() {
		super();
		this.gson = new Gson();
	}

	@Override 
	public Issues parseJsonViolations(String json) {
		return gson.fromJson(json, Issues.class);
	}
	
}
