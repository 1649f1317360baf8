/*
 * Talks to the DC server over HTTP. The plug-in servlet URL is built from the ServerURL setting,
 * requests open with fixed timeouts, and the returned build number decides compatibility.
 * getDCBuildNumber chains getDCPluginServletURL, addRequestParameter and createSDPURLConnection,
 * and isCompatable compares its result with MIN_DC_BUILD. The API key is decrypted with the crypt
 * tag in effect now, and createDocument parses XML with DOCTYPE declarations refused.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.crypto.SDEncryptionHandlerImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/**
 * The link to the endpoint-management (DC) server: its URL and API key are the GlobalConfig settings
 * DesktopCentral / ServerURL and ApiKey (the key stored encrypted with the crypt tag).
 */
public class DCCommonUtil {

	/**
	 * Used only to record an unreachable server, at FINE level.
	 */
	private static Logger logger = Logger.getLogger(DCCommonUtil.class.getName());
	/** The oldest DC build whose plug-in servlet this version talks to. */
	public static final int MIN_DC_BUILD = 100000;
	private static DCCommonUtil instance = new DCCommonUtil();

	public static DCCommonUtil getInstance() {
		return instance;
	}

	public String getDCPluginServletURL() throws Exception {
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("ServerURL", "DesktopCentral");
		return server == null ? null : server + "/servlet/DCPluginServlet";
	}

	public String getDCApiKey() throws Exception {
		String key = GlobalConfigUtil.getInstance().getGlobalConfigValue("ApiKey", "DesktopCentral");
		// The stored key must have been encrypted under the current crypt tag, or decryption will
		// not return the original key.
		return key == null ? null : SDEncryptionHandlerImpl.decrypt(key, SDEncryptionHandlerImpl.getCryptTag());
	}

	/** The DC server's build number, or null when it cannot be reached. */
	public Integer getDCBuildNumber() {
		try {
			String url = getDCPluginServletURL();
			if (url == null) {
				return null;
			}
			// Reads only, with caches off and no extra headers, asking for a text/plain build
			// number.
			URLConnection con = createSDPURLConnection(addRequestParameter(url, "action", "getBuildNumber"), "text/plain", true, false, true, null);
			try (InputStream in = con.getInputStream()) {
				// The body is trimmed and parsed; a non-numeric body throws NumberFormatException,
				// which is caught below.
				return Integer.valueOf(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			}
		} catch (Exception e) {
			// Any failure yields null: a missing setting, a connection error, a timeout or a bad
			// number. FINE keeps it quiet under default logging.
			logger.log(Level.FINE, "DC server not reachable", e);
			return null;
		}
	}

	public boolean isCompatable() {
		Integer build = getDCBuildNumber();
		// An unreachable server counts as incompatible; for example, build 99999 gives false and
		// 100000 gives true.
		return build != null && build >= MIN_DC_BUILD;
	}

	public String addRequestParameter(String url, String name, String value) {
		// Uses "&" when the URL already has a query and "?" otherwise. Only the value is
		// URL-encoded; the name goes in raw.
		return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public URLConnection createSDPURLConnection(String url, String contentType, boolean doInput, boolean doOutput, boolean noCache, Properties headers) throws Exception {
		// The cast requires an http or https URL; any other scheme throws ClassCastException.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Connecting may take at most 5 s and each read at most 15 s; going over throws
		// SocketTimeoutException.
		con.setConnectTimeout(5000);
		con.setReadTimeout(15000);
		con.setDoInput(doInput);
		con.setDoOutput(doOutput);
		// noCache is inverted, so true turns caching off.
		con.setUseCaches(!noCache);
		con.setRequestProperty("Content-Type", contentType);
		if (headers != null) {
			// Each entry must be a String pair, or the cast throws. The extra headers are set
			// after Content-Type, so a Content-Type entry here replaces it.
			headers.forEach((k, v) -> con.setRequestProperty((String) k, (String) v));
		}
		return con;
	}

	public Document createDocument(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any document that carries a DOCTYPE makes parse throw.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(in);
	}
}
