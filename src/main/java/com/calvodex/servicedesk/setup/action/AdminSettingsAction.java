package com.calvodex.servicedesk.setup.action;

import com.calvodex.servicedesk.utils.MSPAdminSettingsUtil;
import com.calvodex.servicedesk.webhook.MSPWebHookUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Admin home, in JSON: the settings the signed-in user may open; method=webhookTokens the tokens offered
 * in a webhook's editor for the module (and those the text holds); method=saveSolutionPermission
 * (SDAdmin) saves how solutions are shared (permission=usergroup|topicgroup).
 */
public class AdminSettingsAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String method = request.getParameter("method");
		JSONObject reply;
		if ("saveSolutionPermission".equals(method) && !request.isUserInRole("SDAdmin")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		} else if ("webhookTokens".equals(method)) {
			String text = request.getParameter("text");
			reply = new JSONObject().put("tokens", MSPWebHookUtil.getInstance().getAutoCompleteMap(request, request.getParameter("module")))
					.put("used", text == null ? null : MSPWebHookUtil.getInstance().getTokens(text));
		} else if ("saveSolutionPermission".equals(method)) {
			MSPAdminSettingsUtil.getInstance().saveSolutionPermission(request.getParameter("permission"));
			reply = new JSONObject().put("status", "success");
		} else {
			reply = MSPAdminSettingsUtil.getInstance().getAdminHomePageDetails(request);
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(reply);
		return null;
	}
}
