/*
 * Extends the shared-API user JSON with the user's status: if the user data object holds an SDUser
 * table, its first STATUS value is added under "status". Otherwise the JSON comes back unchanged.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public class MSPShareAPIUtil extends ShareAPIUtil{
	private static MSPShareAPIUtil mspShareAPIUtil = null;

	public static MSPShareAPIUtil getInstance() {
		if (mspShareAPIUtil == null) {
			mspShareAPIUtil = new MSPShareAPIUtil();
		}
		return mspShareAPIUtil;
	}

	protected JSONObject getModifiedUserJSON(JSONObject userJSON, DataObject userDO) throws Exception {
		if (userDO.containsTable("SDUser")) {
			String status = (String) userDO.getFirstValue("SDUser", "STATUS");
			userJSON.put("status", status);
		}
		return userJSON;
	}
}
