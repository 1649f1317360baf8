/*
 * Saves an identity provider from the SAML administration page. execute checks the method and that
 * a SAMLSP row exists for the id. It then replaces that id's SAMLIDP row, refreshes account
 * mappings through MSPSamlUtil when an MSPSamlConfig row names the id, and sets the global SAML
 * switch. Replies are written as JSON by writeResponse, except a wrong method, which gets an HTTP
 * 400.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAML administration: POST method=saveIdP saves the identity provider of configuration id (entityId,
 * loginUrl, enabled) and turns SAML on or off with it, and maps the accounts (JSON array of ids) to the
 * configuration, the default one when default=true. Replies in JSON.
 */
public class SamlAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The id is read before the method check. A non-numeric id parameter makes Long.valueOf
		// throw out of execute.
		Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
		if (!"POST".equalsIgnoreCase(request.getMethod()) || !"saveIdP".equals(request.getParameter("method"))) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown method");
		} else if (id == null || DataAccessUtil.getInstance().get("SAMLSP", new Criteria(Column.getColumn("SAMLSP", "ID"), id, QueryConstants.EQUAL)).isEmpty()) {
			writeResponse(response, new JSONObject().put("status", "failure").put("message", "Unknown SAML configuration"));
		} else {
			boolean enabled = Boolean.parseBoolean(request.getParameter("enabled"));
			// Deleting before adding replaces the provider row, so saving twice still leaves one
			// SAMLIDP row for this id.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SAMLIDP", "ID"), id, QueryConstants.EQUAL));
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Row idp = new Row("SAMLIDP");
			idp.set("ID", id);
			idp.set("ENTITYID", request.getParameter("entityId"));
			idp.set("LOGINURL", request.getParameter("loginUrl"));
			idp.set("ENABLED", enabled);
			dobj.addRow(idp);
			DataAccessUtil.getInstance().add(dobj);
			// Mappings are rewritten only when a configuration row for this SPID exists. Its
			// stored name and description are passed back unchanged. A missing accounts parameter
			// passes null, which addMappingDetails treats as no accounts to map.
			Row config = DBUtilities.getInstance().getTheFirstRow("MSPSamlConfig", new Criteria(Column.getColumn("MSPSamlConfig", "SPID"), id, QueryConstants.EQUAL));
			String accounts = request.getParameter("accounts");
			if (config != null) {
				MSPSamlUtil.getInstance().addMappingDetails(id, (String) config.get("NAME"), accounts == null ? null : new JSONArray(accounts), (String) config.get("DESCRIPTION"),
						Boolean.parseBoolean(request.getParameter("default")));
			}
			// Enabling switches SAML on globally at once. Disabling switches it off only when no
			// provider row is left enabled.
			if (enabled) {
				SamlUtil.setSamlEnabled(true);
			} else {
				SDPSamlUtil.getInstance().disableSamlForZeroEnabled();
			}
			writeResponse(response, new JSONObject().put("status", "success"));
		}
		// Returns a null forward because the response has already been written.
		return null;
	}

	protected void writeResponse(HttpServletResponse response, JSONObject json) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(json.toString());
	}
}
