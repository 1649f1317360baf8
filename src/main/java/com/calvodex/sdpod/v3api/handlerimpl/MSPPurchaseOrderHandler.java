/*
 * Narrows purchase order access by account. The inherited authorization runs first and is then
 * tightened when the bean names an account. Every select query also gets account scoping after the
 * parent's scoping rules.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPPurchaseOrderHandler extends PurchaseOrderHandler {

    private static Logger logger = Logger.getLogger(MSPPurchaseOrderHandler.class.getName());

    public MSPPurchaseOrderHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The parent check runs first. The account check below can only turn an allowed result
        // into a denial, never the reverse.
        boolean returnValue = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (returnValue && eob != null) {
            if (eob.has("account")) {//To Validate if account is restricted
            	JSONObject accJson = eob.getJSONObject("account");
            	// A null id from the account lookup is treated as a restricted or unusable account
            	// and denies the request.
            	Long accountId = AccountAPIUtil.getInstance().validateAndGetAccountIdForAPI(accJson, null, apiRequest.userId);
            	if (accountId == null) {
            		returnValue = false;
            	}
            }
        }
        return returnValue;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // Account scoping is layered on after the parent's rules, using the PurchaseOrder and
        // POAccMapping tables with PURCHASEORDERID and ACCOUNTID as the named columns.
        AccountAPIUtil.getInstance().applyAccountScopeForAPI(apiRequest, query, "PurchaseOrder", "PURCHASEORDERID", "POAccMapping", "PURCHASEORDERID", "ACCOUNTID");
    }

}
