/*
 * Adds trash and account-restriction checks on top of the inherited authorization when a request
 * is linked to a problem. Only an ADD made from the problem side is checked here. Any other
 * operation or direction goes straight to the parent class's check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import org.json.JSONArray;

public class MSPProblemRequestAssociationHandler extends ProblemRequestAssociationHandler {

	public MSPProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}


	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
		Long parentEntityId = apiRequest.navigationInfo.getParentId();
		EntityOperation operation = info.originalEntityOperation;
		
		// Only the problem-to-request direction is checked. The child request id is read from the
		// bean's nested request object.
		if(operation.equals(EntityOperation.ADD) && "problem". equals(parentEntity)) {
			Long childEntityId = eob.getEntityBeanObject("request").getId();
            WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean (childEntityId);
            // A null work order bean is not rejected here; only a trashed work order is.
            if(woBean != null && woBean.getIsTrashed()){
            	return false;
            }
			// The link is refused when the problem's and request's account restriction check
			// fails, before any role check runs.
			if(!MSPFactory.getMSPDeskUtil().checkproblemincidentaccountrestriction(parentEntityId, childEntityId)){
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
