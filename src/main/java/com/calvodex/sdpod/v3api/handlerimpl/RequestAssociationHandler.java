/*
 * Puts a per-association check in front of the relationship's role check, so linking a request to
 * another record can be refused before the defined roles are consulted. Only an add is inspected;
 * other operations go straight to the default relationship handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import org.json.JSONArray;

/**
 * Requests associated with projects, problems or changes: an association is checked by
 * WorkOrderAuthorizationUtil.validateAssociateInput (as request_{other entity}_association) before the roles.
 */
public class RequestAssociationHandler extends DefaultRelationshipHandler {

	public RequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// originalEntityOperation decides this, not the current operation. Each bean key except
		// "request" names the other side, so key "problem" is checked as
		// request_problem_association.
		if (info.originalEntityOperation == EntityOperation.ADD) {
			EntityBeanObject request = eob.getEntityBeanObject("request");
			for (String key : eob.keySet()) {
				if (!"request".equals(key)) {
					WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(apiRequest.firstTokenInPath, "request_" + key + "_association", request.getId(), eob.getEntityBeanObject(key).getId(), false);
				}
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
