package com.calvodex.servicedesk.common.listview;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import org.json.JSONObject;

/**
 * Export of a list view: parameters format (csv) and stateData ({"_VN": view name}).
 */
public class MickeyListViewAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String stateData = req.getParameter("stateData");
		try {
			MickeyListViewUtil.getInstance().export(req, res, req.getParameter("format"), new JSONObject(stateData == null ? "{}" : stateData));
		} catch (Exception e) {
			// an export that fails once begun is not finished as a whole file
			if (res.isCommitted()) {
				throw e;
			}
		}
		if (!res.isCommitted()) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot export");
		}
		return null;
	}
}
