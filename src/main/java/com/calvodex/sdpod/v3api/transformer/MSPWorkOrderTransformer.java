/*
 * Adds MSP billing handling to work order JSON. After the parent transform, the object is cast to
 * the MSPWorkOrder bean. For external requests the bean goes to removeBillingDetailsIfNotAllowed.
 * When the list asks for is_contract_consumed, checkStrikeOffRequest sets the bean's
 * strike-request flag from the attached account contract and global config.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderTransformer extends WorkOrderTransformer {

	private static Logger logger = Logger.getLogger(MSPWorkOrderTransformer.class.getName());
	
	
	public MSPWorkOrderTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		
		// The cast requires the entity JSON to be an MSPWorkOrder, and any other EntityBeanObject
		// throws ClassCastException.
		MSPWorkOrder woBean = (MSPWorkOrder) entityJson;
		// A current API request is required here, because its result is used without a null check.
		if(!APIContext.getAPIRequest().isInternalReq) {
			MSPWorkOrderValidationUtil.getInstance().removeBillingDetailsIfNotAllowed(woBean);	
		}
		
		if(listInfo != null && listInfo.getRequiredFields()!=null && listInfo.getRequiredFields().contains("is_contract_consumed")) {
			checkStrikeOffRequest(entityJson, woBean);
		}
	}

	/**
	 * Strike-off is true for an active contract only when StrikeUsageBlocked is on, its service
	 * plan blocks requests and the remaining allowance is at most 0. For an inactive contract it
	 * is true only when StrikeExpired is on, and with no contract the flag is set to false. For
	 * example, an active contract on a blocking plan with allowance 0 strikes the request, and
	 * allowance 5 does not.
	 */
	private void checkStrikeOffRequest(EntityBeanObject entityJson, MSPWorkOrder woBean) throws Exception {
		boolean strikeOff=false;
		if(entityJson.has("accountcontract") && !entityJson.isNull(("accountcontract"))){
			JSONObject accountcontractjson = entityJson.getJSONObject("accountcontract");
			// A missing isactivecontract reads as false, which sends the record to the expired
			// branch.
			boolean isActiveContract = accountcontractjson.optBoolean("isactivecontract");
			if(isActiveContract) {
				Long contractID = accountcontractjson.optLong("id");
				if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("StrikeBillingRequests","StrikeUsageBlocked",true)) {
					// An active contract needs a serviceplan object when the setting is on, since
					// getJSONObject throws otherwise.
					Long servicePlanID = accountcontractjson.getJSONObject("serviceplan").optLong("id");
					if(MSPBillingUtil.getInstance().getServicePlan(servicePlanID).getBlockRequest()) {
						strikeOff = (MSPBillingUtil.getInstance().getRemainingAllowance(contractID,servicePlanID) <= 0);
					}
				}
			}else {
				if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("StrikeBillingRequests","StrikeExpired",true)) {
					strikeOff = true;
				}
			}
		}
		woBean.setStrikeRequest(strikeOff);
	}
	
}
