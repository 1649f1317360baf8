/*
 * Adds an edit operation for custom triggers on top of DefaultEntityHandler. Every other operation
 * goes to the parent class; edit checks the update roles, takes action_id from the servlet
 * request, checks that such a record exists and replies with the edit object that the
 * request-action execution util builds from the request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import javax.servlet.http.HttpServletRequest;

/** Custom triggers; /custom_triggers/_edit?action_id={id} gives a trigger's edit object (4012 without action_id, 4007 for an unknown one). */
public class CustomTriggerHandler extends DefaultEntityHandler {

	public CustomTriggerHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (!"edit".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		// The check uses a fresh AuthInfo and no bean, so only the entity's update roles decide,
		// not the trigger itself.
		if (!isAuthorized(new AuthInfo(), entity.getRoles(EntityOperation.UPDATE), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		HttpServletRequest request = (HttpServletRequest) apiRequest.getTransientValue("httpRequest");
		String actionId = request.getParameter("action_id");
		if (actionId == null) {
			throw new SDPAPIException(4012, "action_id");
		} else if (!actionId.matches("\\d{1,18}") || !getEntityDO(Long.valueOf(actionId)).containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007, "action_id");
		}
		RequestActionExecutionUtil util = (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		// The util is given the whole servlet request, not the id checked above.
		er.setData(util.getAutoActionEditObj(request));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
}
