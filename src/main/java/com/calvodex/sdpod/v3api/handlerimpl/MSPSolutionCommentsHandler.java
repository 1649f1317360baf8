/*
 * Adds an MSP solution permission check to solution comment authorization once the base check
 * passes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class MSPSolutionCommentsHandler extends SolutionCommentsHandler {

	public MSPSolutionCommentsHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		
		if(!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		// The comment's parent id is the solution id. Under an MSP license, technicians get the
		// forward permission result, and everyone else passes once the base check does.
		Long solId = info.parentInfo.getParentId();
		if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			return MSPSolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(solId);
		}
		return true;
	}
	
}
