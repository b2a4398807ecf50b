/*
 * Stand-in for SonarQube, a server that can't be had here: a small HTTP server that answers
 * GET /api/issues/search from the issues of a JSON file, in the shape of the answer
 * ({"issues":[{"component":...,"line":...,"severity":...,"message":...}]}), loaded at start.
 */
package stubs.sonar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a fixed issue list, read once from a JSON file at start, over HTTP; answer filters it by
 * componentRoots prefix and returns the first pageSize matches with their total count.
 */
public final class SonarServer {

	private static final Logger LOG = LoggerFactory.getLogger(SonarServer.class);
	private static final String ISSUES_SEARCH = "/api/issues/search";

	private SonarServer() {
	}

	/**
	 * Arguments: the port and the issues file.
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, String issuesFile) throws IOException {
		final JsonArray issues;
		try (Reader in = Files.newBufferedReader(Paths.get(issuesFile), StandardCharsets.UTF_8)) {
			issues = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("issues");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> answer(exchange, issues));
		server.start();
		LOG.info("SonarQube stand-in started on port {} with {} issues", server.getAddress().getPort(), issues.size());
		return server;
	}

	private static void answer(HttpExchange exchange, JsonArray issues) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!"GET".equals(exchange.getRequestMethod()) || !(ISSUES_SEARCH.equals(path) || (ISSUES_SEARCH + "/").equals(path))) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String root = query.get("componentRoots");
		int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
		JsonArray found = new JsonArray();
		int total = 0;
		for (JsonElement issue : issues) {
			String component = issue.getAsJsonObject().get("component").getAsString();
			// Without componentRoots no issue matches here, whereas SonarQube then searches all
			// issues; other filters such as severities are ignored.
			if (root != null && (component.equals(root) || component.startsWith(root + ":") || component.startsWith(root + "/"))
					&& total++ < pageSize) {
				found.add(issue);
			}
		}
		JsonObject result = new JsonObject();
		result.addProperty("total", total);
		result.add("issues", found);
		byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return query;
	}
}
