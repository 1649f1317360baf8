/*
 * Adds an account check before a change is linked to a problem: MSPDeskUtil must accept the pair,
 * or the association is refused. Other operations, and adds under a parent other than problem, go
 * straight to the parent handler's authorization.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

import org.json.JSONArray;

public class MSPProblemChangeAssociationHandler extends ProblemChangeAssociationHandler {

	public MSPProblemChangeAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	/**
	 * The account check runs before the parent's checks, so a refusal here returns false without
	 * consulting them.
	 */
	@Override
	public boolean isAuthorized(final AuthInfo info, final JSONArray definedRoles, EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
		final String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
		final Long parentEntityId =  apiRequest.navigationInfo.getParentId();
		EntityOperation operation = info.originalEntityOperation;
		if(operation.equals(EntityOperation.ADD) && "problem".equals(parentEntity)){
			// For an add under a problem, the change ID comes from the nested change bean in the
			// request body, and the problem ID comes from the navigation path.
			Long childEntityId =  eob.getEntityBeanObject("change").getId();
			if(!MSPFactory.getMSPDeskUtil().checkproblemchangeaccountrestriction(childEntityId,parentEntityId)) {
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}




}
