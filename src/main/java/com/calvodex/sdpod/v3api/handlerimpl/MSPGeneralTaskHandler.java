/*
 * Changes general task metadata so that the account field's mandatory flag follows the desk-wide
 * setting from MSPDeskUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class MSPGeneralTaskHandler extends GeneralTaskHandler {

	public MSPGeneralTaskHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		// JSONObject.get throws when a key is absent, so the base metadata must hold a fields
		// object with an account entry.
		JSONObject fields = (JSONObject) metaInfo.get("fields");
		JSONObject account = (JSONObject) fields.get("account");
		account.put("mandatory", MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory());
		return metaInfo;
	}
}
