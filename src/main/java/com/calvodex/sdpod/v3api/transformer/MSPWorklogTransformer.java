/*
 * After the parent transformation, strips fields from a worklog JSON before it is returned to an
 * external API caller; internal requests keep every field. The parent module comes from the
 * navigation info unless the path starts at "worklogs". For the "request" module, a contract id is
 * resolved, and the removal list comes from MSPWorklogUtil based on that contract and module.
 * Users with the SDAccountManager role also lose every field outside the account-manager allowed
 * set, with the module name added to that set.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MSPWorklogTransformer extends WorklogTransformer {
	public MSPWorklogTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest.isInternalReq) {
			return;
		}
		String moduleName = null;
		// A path starting at "worklogs" has no parent, so moduleName stays null and no contract is
		// looked up.
		if (!"worklogs".equals(apiRequest.firstTokenInPath)) {
			moduleName = navInfo.getParentEntity().getName();
		}
		MSPWorklogBean mspBean = (MSPWorklogBean) entityJSON;
		
		Long contractId = null;
		if ("request".equals(moduleName)) {
			contractId = mspBean.getContractID();
			if(contractId == null) {
				// When the bean carries no contract, the worklog's own id is treated as a charge
				// id to find the contract.
				contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(mspBean.getId());
			}
		}
		ArrayList removableList = MSPWorklogUtil.getInstance().getRemovableFieldsForWorklogMeta(contractId, moduleName);
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			ArrayList allowedFields = MSPWorklogUtil.getInstance().getFieldsForAccManager();
			if (moduleName != null) {
				allowedFields.add(moduleName);
			}
			JSONObject clonedJson = (JSONObject) entityJSON.clone();
			// The clone's key set is narrowed to the keys not in the allowed list, and those keys
			// join the removal list.
			Set<String> fields = clonedJson.keySet();
			fields.removeAll(allowedFields);
			removableList.addAll(fields);
		}
		// Removal runs once over the combined list.
		for (int i = 0; i < removableList.size(); i++) {
			entityJSON.remove((String) removableList.get(i));
		}
	}
}
