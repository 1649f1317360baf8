/*
 * Every HTTP method reaches service, which parses input_data, runs the registered
 * SDInputValidations, refuses ADD calls from non-admins, then dispatches on path and
 * OPERATION_NAME. Any exception, malformed input included, ends as a 400 reply with status Failed
 * and its message; otherwise status Success is added. Both outcomes are written wrapped in an
 * "operation" object.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIActionMenusUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate.SDPAPIRequestTemplateExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.io.IOException;
import java.util.logging.*;
import javax.servlet.http.*;
import org.json.JSONObject;

/** The v2 API: /sdpapi/v2/requesttemplate (ADD), /sdpapi/v2/actionmenu (ADD, GET_ALL); OPERATION_NAME, input_data. Reply {"operation": {"result", "details", "list_info"}}. */
public class SDPAPIServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SDPAPIServlet.class.getName());

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		APIResourceBundle bnd = new APIResourceBundle(request.getLocale());
		JSONObject reply = new JSONObject();
		try {
			SDPAPIForm form = new SDPAPIForm(request.getParameter("input_data"));
			((SDInputValidations) ServiceDeskUtil.getUtilClassInstance("SDInputValidations", null)).validate(form);
			SDPAPIActionMenusUtil menus = (SDPAPIActionMenusUtil) ServiceDeskUtil.getUtilClassInstance("SDPAPIActionMenusUtil", null);
			// Path "/actionmenu" with OPERATION_NAME "GET_ALL" gives "/actionmenu GET_ALL"; a
			// missing parameter gives "… null", which reaches the default case and 3001.
			String call = request.getPathInfo() + " " + request.getParameter("OPERATION_NAME");
			// The role check runs before the switch, so a non-admin ADD is refused with 4002
			// before any write.
			if (call.endsWith("ADD") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				throw new SDPAPIException(bnd.getString("sdp.api.v3.error.4002"), 4002);
			}
			switch (call) {
			case "/requesttemplate ADD" -> ((SDPAPIRequestTemplateExecutor) ServiceDeskUtil.getUtilClassInstance("SDPAPIRequestTemplateExecutor", form)).execute(request);
			case "/actionmenu ADD" -> reply.put("details", new JSONObject().put("id", menus.addMenu(form.getDetails())));
			// list_info holds only the paging and sorting keys the validation kept; when it is
			// null, org.json's put leaves the key out.
			case "/actionmenu GET_ALL" -> reply.put("details", menus.getMenus()).put("list_info", form.getListInfoJson());
			default -> throw new SDPAPIException(bnd.getString("sdp.api.invalid.operation"), 3001);
			}
			reply.put("result", new JSONObject().put("status", "Success"));
		} catch (Exception e) {
			// SDPAPIException refusals are logged at FINE, anything else at SEVERE.
			logger.log(e instanceof SDPAPIException ? Level.FINE : Level.SEVERE, "v2 API call failed", e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			reply.put("result", new JSONObject().put("status", "Failed").put("message", e.getMessage()));
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(new JSONObject().put("operation", reply).toString());
	}
}
