package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import java.util.HashSet;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Active Directory domains (DomainInfo), each of the account it was added in and shared with one
 * account (DomainAccountMapping). GET /domains/_allowed_domains: of the domains the AD-management
 * product reports (input_data authInfo), those of the request's account where the action (input_data
 * action) may run; outside an account, a user without SDAdmin gets only those of their own accounts.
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
		JSONObject input = apiRequest.inputData.getInputJSON(), authInfo = input.optJSONObject("authInfo");
		if (authInfo == null) {
			throw new SDPAPIException(4012, "authInfo");
		}
		Long accountId = AccountThreadLocal.getAccountId();
		if ((accountId == null || accountId == 0) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			// outside an account, only the domains of the user's domain list (those of their accounts)
			SelectQuery sq = getSelectQueryWithoutSelectColumns();
			sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
			sq.setCriteria(getSearchCriteria(null, sq));
			HashSet<String> names = new HashSet<String>();
			for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows(entity.getTableName()); it.hasNext();) {
				names.add(((String) it.next().get("DOMAINNAME")).toLowerCase());
			}
			JSONArray kept = new JSONArray();
			for (Object domain : authInfo.optJSONArray("domainNameList", new JSONArray())) {
				if (names.contains(((JSONObject) domain).optString("DOMAIN_NAME").toLowerCase())) {
					kept.put(domain);
				}
			}
			authInfo.put("domainNameList", kept);
		}
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("accountId", String.valueOf(accountId == null ? 0 : accountId));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("domains");
		er.setData(MSPAdmpIntegUtil.getInstance().getAllowedDomains(authInfo, input.optString("action"), props));
		return new APIResult(er);
	}
}
