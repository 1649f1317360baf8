package com.calvodex.test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/** Boots the web app once per JVM in embedded Jetty (same class loader) and calls it over HTTP. */
public abstract class WebAppTestBase {

	private static Server server;
	protected static int port;

	protected static synchronized void boot() throws Exception {
		if (server == null) {
			server = new Server(0);
			WebAppContext app = new WebAppContext("src/main/webapp", "/");
			app.setParentLoaderPriority(true);
			server.setHandler(app);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
	}

	public static class Reply {
		public int status;
		public String body;

		public JSONObject json() {
			return new JSONObject(body);
		}
	}

	/** Calls a path as the user (login:password, or null for none); input_data goes as a parameter when given. */
	protected static Reply call(String method, String path, String inputData, String user) throws Exception {
		boot();
		String query = inputData == null ? "" : (path.contains("?") ? "&" : "?") + "input_data=" + URLEncoder.encode(inputData, "UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path + query).openConnection();
		con.setRequestMethod(method);
		if (user != null) {
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		try (InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return reply;
	}

	protected static final String ADMIN = "administrator:admin", GUEST = "guest:guest";
}
