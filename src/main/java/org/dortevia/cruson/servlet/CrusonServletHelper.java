/*
 * Provides static helpers for both servlets: converting between comma-separated form text and
 * string lists, reading checkbox parameters, and logging an exception and then rendering
 * crusonError.vm with its message and stack trace.
 */
package org.dortevia.cruson.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

final class CrusonServletHelper {
	static final String ERROR_MSG ="errorMsg";
	static final String ERROR_STACK ="errorStack";

	private CrusonServletHelper(){
		//empty constructor
	}

	/**
	 * Entries are not trimmed or filtered, so "a, b,,c" gives ["a", " b", "", "c"]. Because split
	 * drops trailing empty strings, "a," gives ["a"], and a null value throws.
	 */
	static List<String> createListFromString(String value){
		return Arrays.asList(value.split(","));
	}

	static String listToString(List<String> list){
		return String.join(",", list);
	}

	static Boolean checkboxStatus(String value) {
		if("on".equals(value)){
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	static void handleException(Exception exc, HttpServletResponse response, TemplateRenderer templateRenderer, Logger log) throws IOException {
		log.error(exc.getMessage(), exc);
		response.setContentType("text/html");
		final Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put(ERROR_MSG, exc.getMessage());
        StringWriter sw = new StringWriter();
        // The stack trace is captured as text in a StringWriter, so the template can show it next
        // to the message.
        exc.printStackTrace(new PrintWriter(sw));
        paramsMap.put(ERROR_STACK, sw.toString());
		templateRenderer.render("crusonError.vm", paramsMap, response.getWriter());
	}
}
