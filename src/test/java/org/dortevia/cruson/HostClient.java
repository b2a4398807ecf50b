package org.dortevia.cruson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.IO;

import stubs.host.Host;

/**
 * Starts the host stand-in with the plug-in on a free port and speaks to it over HTTP.
 */
public class HostClient {

	private final Server server;
	private final String base;

	public HostClient(Map<String, File> repositories) throws Exception {
		server = Host.start(0, repositories);
		base = "http://localhost:" + server.getURI().getPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Answers the status and the body of a GET, joined as "200 body". */
	public String get(String path) throws IOException {
		return answer(open(path));
	}

	/** Posts a form without following the redirect; answers the status, then the Location or the body. */
	public String post(String path, String form) throws IOException {
		HttpURLConnection connection = open(path);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String location = connection.getHeaderField("Location");
		return location != null ? connection.getResponseCode() + " " + location : answer(connection);
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	private static String answer(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return status + " " + (in == null ? "" : IO.toString(in, "UTF-8"));
		}
	}
}
