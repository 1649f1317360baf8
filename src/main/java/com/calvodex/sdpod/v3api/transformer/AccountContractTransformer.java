/*
 * Enriches an account contract's nested service plan with two technician options read from the
 * full service plan details, after the base transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class AccountContractTransformer extends EntityTransformer {

	public AccountContractTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if (entityJson.has("serviceplan")) {
			// The nested object is changed in place, so the two options appear in the entity JSON
			// without being put back. Contracts without a serviceplan key are left untouched.
			JSONObject servicePlanObj = entityJson.getJSONObject("serviceplan");
			Long servicePlanId = servicePlanObj.getLong("id");
			ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
			servicePlanObj.put("allowTechAddCharges", spDet.getAdditionalOption("allowTechAddCharges"));
			servicePlanObj.put("allowTechOverwriteTime", spDet.getAdditionalOption("allowTechOverwriteTime"));
		}
	}
}
