package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPAdmpIntegUtil;

import java.util.HashMap;
import org.json.JSONObject;

/**
 * Active Directory domains (DomainInfo), each of the account it was added in and shared with one
 * account (DomainAccountMapping). GET /domains/_allowed_domains: of the domains the AD-management
 * product reports (input_data authInfo), those of the request's account where the action (input_data
 * action) may run.
 */
public class DomainHandler extends DefaultEntityHandler {

	public DomainHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (!"allowed_domains".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		if (!isAuthorized(new AuthInfo(), entity.getRoles(EntityOperation.GET), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		JSONObject input = apiRequest.inputData.getInputJSON();
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("accountId", String.valueOf(AccountThreadLocal.getAccountId()));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("domains");
		er.setData(MSPAdmpIntegUtil.getInstance().getAllowedDomains(input.getJSONObject("authInfo"), input.optString("action"), props));
		return new APIResult(er);
	}
}
