/*
 * Changes to child records are written into this entity's history whenever at least one field
 * changed. It also answers the share_users convenience operation for a single record. That
 * operation first runs a normal GET of the record, so the usual scoping and authorisation apply.
 * It then lists every user mapped to the record's account.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.request.MSPShareAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * A handler whose entity's history also records its children's updates, with their field changes.
 * GET /requests/{id}/_share_users: the users a request the user may see can be shared with, those of
 * its account.
 */
public class PreDefaultEntityHandler extends DefaultEntityHandler {

	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// share_users without an id in the path falls through to the default handling like any
		// other request.
		if (!"share_users".equals(apiRequest.convenienceOperationName) || apiRequest.entityId == null) {
			return super.handleOperation(apiRequest);
		}
		// Clearing the name turns the request into a plain GET of the record, which both checks
		// access and returns its account.
		apiRequest.convenienceOperationName = null;
		// The GET data is cast to a JSONObject; a record with no account gives null here.
		JSONObject account = ((JSONObject) super.handleOperation(apiRequest).er.getData()).optJSONObject("account");
		Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), account == null ? null : account.get("id"), QueryConstants.EQUAL);
		List<JSONObject> users = new ArrayList<JSONObject>();
		// Each RequesterAccountMapping row of that account adds one user JSON, built from its
		// USERID.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("RequesterAccountMapping", crit).getRows("RequesterAccountMapping"); it.hasNext();) {
			users.add(MSPShareAPIUtil.getInstance().getUserJSON((Long) it.next().get("USERID")));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("users");
		er.setData(users.toArray(new JSONObject[0]));
		return new APIResult(er);
	}

	/**
	 * Nothing is recorded when diffs is null or empty, so updates that change no field leave no
	 * history entry.
	 */
	public void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operation, String description, List<FieldDiff> diffs, DataObject childDO,
			Map<String, Long> entityMap, JSONObject additionalInfo) throws Exception {
		if (diffs != null && !diffs.isEmpty()) {
			insertChildHistory(parentId, operation, description, diffs);
		}
	}
}
