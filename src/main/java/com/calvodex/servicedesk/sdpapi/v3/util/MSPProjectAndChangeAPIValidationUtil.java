package com.calvodex.servicedesk.sdpapi.v3.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONObject;

/**
 * Checks of the account given in the input of project and change APIs.
 */
public class MSPProjectAndChangeAPIValidationUtil {

	private static MSPProjectAndChangeAPIValidationUtil instance = new MSPProjectAndChangeAPIValidationUtil();

	public static MSPProjectAndChangeAPIValidationUtil getInstance() {
		return instance;
	}

	/** The id of the account given as {"id": …} or {"name": …}; 4001 on field "account" when there is none. */
	public Long validateAndGetAccountID(JSONObject accountJSON) throws Exception {
		Criteria crit = accountJSON.has("id") ? new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountJSON.optLong("id", -1), 0)
				: new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountJSON.optString("name", null), 0);
		Long accountId = (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", crit, "ORG_ID");
		if (accountId == null) {
			throw new SDPAPIException(4001, "account");
		}
		return accountId;
	}
}
