/*
 * Intercepts two convenience operations on a single scheduled request and routes them to
 * RequestMaintenanceUtil. Everything else goes through the default entity handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.utils.*;

/** Scheduled requests; /request_maintenances/{id}/_run creates the request now, _resume resumes a suspended one. */
public class RequestMaintenanceHandler extends DefaultEntityHandler {

	public RequestMaintenanceHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		// Both an id and one of the two names are needed, so a collection-level _run falls through
		// to the default handling.
		if (apiRequest.entityId == null || !"run".equals(operation) && !"resume".equals(operation)) {
			return super.handleOperation(apiRequest);
		}
		if (!isAuthorized(new AuthInfo(), entity.getRoles(EntityOperation.UPDATE), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		// The flag is true only for resume, and the util's messages become the reply.
		er.addMessages(RequestMaintenanceUtil.getInstance().runOrResume(apiRequest.entityId, "resume".equals(operation)));
		return new APIResult(er);
	}
}
