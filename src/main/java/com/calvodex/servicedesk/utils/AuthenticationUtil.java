package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.IOException;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replies of the sign-in servlets.
 */
public class AuthenticationUtil {

	/** Writes the error as an API error reply (HTTP 400) and closes the response. */
	public static void writeResponse(HttpServletResponse response, SDPAPIException ex) throws IOException {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed")
				.put("messages", new JSONArray().put(ex.toJSON()))));
		out.close();
	}
}
