package com.calvodex.servicedesk.servlet;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls made before sign-in, chosen by the parameter action; the edition's servlet adds the actions.
 */
public class AuthenticationServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		AuthenticationUtil.writeResponse(response, new SDPAPIException("sdp.auth.unknown.action", 4001, "action"));
	}
}
