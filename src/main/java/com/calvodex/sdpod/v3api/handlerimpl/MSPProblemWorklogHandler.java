/*
 * Overrides worklog authorization for problems. Users with the SDAccountManager role are judged by
 * an operation allowlist and by whether they can view the problem, instead of by the inherited
 * role check. All other users fall through to the parent class.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import org.json.JSONArray;

public class MSPProblemWorklogHandler extends ProblemWorklogHandler {

	public MSPProblemWorklogHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject reqBeanObject, APIRequest apiRequest) throws Exception {
		Long parentID = info.parentInfo.getParentId();
		EntityOperation operationToCheck = info.originalEntityOperation;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		Entity parentEntity = info.parentInfo.getParentEntity();
		// When the worklog hangs off a task under the problem, the problem id sits one level
		// further up, so the grandparent id is used instead.
		if (parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
			parentID = info.parentInfo.getGrandParentInfo().getParentId();
		}
		// Account managers never reach the parent check. Both the operation check and the problem
		// view check must pass, otherwise false is returned.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			
			if (MSPWorklogUtil.getInstance().isAccManagerAllowedForOperation(operationToCheck, convenienceOperationName)) {
				if (TaskScopeUtils.getInstance().userAllowedToViewEntity("problem", parentID)) {
					return true;
				}
			}
			return false;
		}
		return super.isAuthorized(info, definedRoles, reqBeanObject, apiRequest);
	}
	
}
