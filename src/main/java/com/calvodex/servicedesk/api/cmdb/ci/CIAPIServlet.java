/*
 * Serves the XML API call that updates CMDB configuration items, with GET handled as POST. The
 * operation must be update, and the caller must hold one of the roles the v3 ci entity requires
 * for UPDATE. INPUT_DATA must be non-blank XML. It is parsed with DOCTYPE declarations disallowed
 * and handed to CIExecutor, whose count of updated CIs becomes the message. Every outcome,
 * failures included, is written in the same XML envelope with a status code and an HTML-encoded
 * message.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The CMDB CI call of the XML API (/api/cmdb/ci): OPERATION_NAME update with the XML in INPUT_DATA.
 * The reply is XML carrying the status code (200 on success, the error's code otherwise).
 */
public class CIAPIServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(CIAPIServlet.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		APIResourceBundle bnd = new APIResourceBundle(request.getLocale());
		String operation = request.getParameter("OPERATION_NAME");
		// The code starts at 200 and changes only in the catch blocks, so a run without an
		// exception reports Success.
		int code = 200;
		String message;
		try {
			// The check ignores case, so "UPDATE" passes; a missing OPERATION_NAME fails with
			// 3001.
			if (!"update".equalsIgnoreCase(operation)) {
				throw new SDPAPIException(bnd.getString("sdp.api.invalid.operation"), 3001);
			}
			if (!APIFrameworkUtil.hasAnyRole(Entity.getByName("ci").getRoles(EntityOperation.UPDATE), ServiceDeskUtil.getInstance().getUserId())) {
				throw new SDPAPIException(bnd.getString("sdp.api.v3.error.4002"), 4002);
			}
			String input = request.getParameter("INPUT_DATA");
			if (input == null || input.trim().isEmpty()) {
				throw new SDPAPIException(bnd.getString("sdp.api.cmdb.ci.nocriteria"), 3011);
			}
			int count = CIExecutor.getInstance().updateCI(parse(input), bnd);
			message = count + " " + bnd.getString("sdp.api.cmdb.ci.updated");
		} catch (SDPAPIException e) {
			// An API error keeps its own code and localized text; for example, blank input gives
			// 3011.
			code = e.getErrorCode();
			message = e.getMessage();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CI API call failed", e);
			// Any other exception is logged and reported as 3000 with its raw message.
			code = 3000;
			message = e.getMessage();
		}
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><API><response><operation name=\"" + XSSEncoder.getInstance().encodeHTML(operation) + "\"><result><statuscode>" + code
				+ "</statuscode><status>" + (code == 200 ? "Success" : "Failed") + "</status><message>" + XSSEncoder.getInstance().encodeHTML(message) + "</message></result></operation></response></API>");
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With disallow-doctype-decl set, the parser rejects any input that carries a DOCTYPE, so
		// the document can declare no entities.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
