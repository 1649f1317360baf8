/*
 * Collects per-record messages as JSON and tracks whether a failure occurred and which HTTP status
 * to reply with. addFailure and a FAILED localized message both set the failed flag, and toJSON
 * then renders status_code 4000 or 2000 together with the gathered messages.
 */
package com.calvodex.sdpod.v3api.message;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/** The outcome of one record's operation: success, or the failures met. */
public class EntityMessages {

	private static Logger logger = Logger.getLogger(EntityMessages.class.getName());
	private JSONArray messages = new JSONArray();
	private boolean failed = false;
	private int httpStatus = HttpServletResponse.SC_OK;

	public void addFailure(Exception e) {
		failed = true;
		if (e instanceof SDPAPIException) {
			SDPAPIException ae = (SDPAPIException) e;
			messages.put(ae.toJSON());
			int code = ae.getStatusCode();
			// Code 4002 maps to 403, 4007 to 404, and any other API code to 400.
			setStatus(code == 4002 ? HttpServletResponse.SC_FORBIDDEN : code == 4007 ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_BAD_REQUEST);
		} else {
			logger.log(Level.SEVERE, "API operation failed", e);
			// String.valueOf turns a null exception message into the text null rather than leaving
			// the key out.
			messages.put(new JSONObject().put("status_code", 5000).put("type", "failed").put("message", String.valueOf(e.getMessage())));
			setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public void addLocalizedMesasge(MessageType type, String message) {
		if (type == MessageType.FAILED) {
			failed = true;
			setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		// The message argument is a resource bundle key, looked up in the default locale.
		messages.put(new JSONObject().put("type", type.name().toLowerCase()).put("message", SDResourceBundle.getDefaultLocaleResourceBundle().getString(message)));
	}

	private void setStatus(int status) {
		// Only the first non-OK status sticks, so the earliest failure decides the reply status
		// even when later ones differ.
		if (httpStatus == HttpServletResponse.SC_OK) {
			httpStatus = status;
		}
	}

	public boolean isFailed() {
		return failed;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
		if (!messages.isEmpty()) {
			json.put("messages", messages);
		}
		return json;
	}
}
