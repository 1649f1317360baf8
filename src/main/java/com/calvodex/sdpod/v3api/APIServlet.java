package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 API on /api/v3/*: the path and method give the request (see APIFrameworkUtil.parsePath),
 * the parameter input_data its input; the handler of the entity or relationship serves it. The
 * reply is JSON with a response_status; HTTP 400 on failure, 403 not authorised (also a restricted
 * caller's call of a URL not allowed), 404 unknown path or record.
 */
public class APIServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(APIServlet.class.getName());

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		APIRequest apiRequest = new APIRequest();
		try {
			apiRequest.userId = ServiceDeskUtil.getInstance().getUserId();
			apiRequest.operation = operation(request.getMethod());
			if (request.getAttribute(SDPAPIAuthenticationUtil.RESTRICTED) != null
					&& !SDPAPIAuthenticationUtil.getInstance().isAllowedAPI(request.getRequestURI(), request.getMethod(), true, request.getParameter("requestFrom"))) {
				throw new SDPAPIException(4002);
			}
			APIFrameworkUtil.parsePath(request.getPathInfo(), apiRequest);
			String input = request.getParameter("input_data");
			JSONObject inputJSON;
			try {
				inputJSON = input == null || input.isBlank() ? new JSONObject() : new JSONObject(input);
			} catch (JSONException e) {
				throw new SDPAPIException(4001, "input_data");
			}
			apiRequest.inputData = new InputData(inputJSON, apiRequest.entity, apiRequest.entityId);
			apiRequest.requestPolicy.fromClient = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
			apiRequest.setTransientValue("fromWebClient", apiRequest.requestPolicy.fromClient);
			apiRequest.setTransientValue("module", request.getParameter("module"));
			apiRequest.setTransientValue("notifyType", request.getParameter("notifyType"));
			try {
				String woID = request.getParameter("woID");
				apiRequest.setTransientValue("woID", woID == null ? null : Long.valueOf(woID));
			} catch (NumberFormatException e) {
				throw new SDPAPIException(4001, "woID");
			}
			apiRequest.setTransientValue("httpRequest", request);
			execute(apiRequest);
		} catch (SDPAPIException e) {
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			apiRequest.er = new EntityOrRelationshipResponse(null);
			apiRequest.er.addMessages(em);
		}
		response.setStatus(apiRequest.er.getHttpStatus());
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(apiRequest.er.getResultJSON(apiRequest.operation).toString());
	}

	/**
	 * Runs a request (from HTTP or made in the program) with its handler as the thread's API
	 * request; sets its er (and result), a failure becoming the messages. An open transaction is
	 * rolled back, and the thread's earlier API request is put back.
	 */
	public static EntityOrRelationshipResponse execute(APIRequest apiRequest) {
		APIRequest outer = APIContext.getAPIRequest();
		try {
			APIContext.setAPIRequest(apiRequest);
			APIHandler handler = apiRequest.relationship != null ? apiRequest.relationship.getHandlerInstance() : apiRequest.entity.getHandlerInstance();
			apiRequest.result = handler.handleOperation(apiRequest);
			apiRequest.er = apiRequest.result.er;
		} catch (Exception e) {
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			apiRequest.er = new EntityOrRelationshipResponse(null);
			apiRequest.er.addMessages(em);
		} finally {
			try {
				apiRequest.endTxn(false);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Rollback failed", e);
			}
			APIContext.setAPIRequest(outer);
		}
		return apiRequest.er;
	}

	private static EntityOperation operation(String method) throws SDPAPIException {
		switch (method) {
			case "GET":
				return EntityOperation.GET;
			case "POST":
				return EntityOperation.ADD;
			case "PUT":
				return EntityOperation.UPDATE;
			case "DELETE":
				return EntityOperation.DELETE;
			default:
				throw new SDPAPIException(4007);
		}
	}
}
