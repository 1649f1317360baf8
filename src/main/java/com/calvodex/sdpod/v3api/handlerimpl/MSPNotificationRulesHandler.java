package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * Logic for Account: Currently notification rules is implemented as a generic table in the DB. Now the notifications are account specific. The chosen implementation is to create table NotifyRulesAccountMapping to maintain notification mapping to account.
 * 
 *         The actual notification rules will still be created in the generic table and the account to notification mapping will be inserted into NotifyRulesAccountMapping as a separate entry.
 * 
 *         dataobject will be cached for fast retrieval rather than reading the dataobject again and again
 */
public class MSPNotificationRulesHandler extends NotificationRulesHandler {

	public MSPNotificationRulesHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		String entityName = entity.getName();
		// Stays empty when the rule has no account, and an empty object is never added.
		JSONObject accJson = new JSONObject();
		// Each guard is needed: history may be JSONObject.NULL, lack the key, hold null there, or
		// hold a non-object.
		if (ServiceDeskUtil.isMSPLicense() && "request_notification_rule".equalsIgnoreCase(entityName) && historyJson != JSONObject.NULL && historyJson.has("request_notification_rule") && !historyJson.isNull("request_notification_rule") && historyJson.get("request_notification_rule") instanceof JSONObject) {
			JSONObject reqObj = historyJson.getJSONObject("request_notification_rule");
			String notifType = reqObj.getString("name");
			// Only notification types in NOTIFYLIST are account based, so only they get an
			// account.
			if (MSPDefaultConfigAction.NOTIFYLIST.contains(notifType)) {
				Long notifId = reqObj.getLong("id");
				accJson = getAccountJsonForNotification(notifId);
			}
		}
		// The rule is read before the base transform runs, and the account is put after it, so
		// that value is the one kept.
		super.transformHistoryJson(historyJson, historyRowData);
		if(accJson != null && accJson != JSONObject.NULL && !accJson.isEmpty()) {
			historyJson.put("account", accJson);
		}
		return historyJson;
	}

	// Uses NotifyRulesAccountMapping table for mapping account to notification rules.
	private JSONObject getAccountJsonForNotification(Long notificationId) throws Exception {
		JSONObject accJson =new JSONObject();
		DataObject accMappingDO = getNotificationAccountMappingDOFromCache();
		// Without AccountDefinition rows in the cached object, no account is returned.
		if (accMappingDO.containsTable("AccountDefinition")) {
			Criteria cri = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL);
			Row r = accMappingDO.getRow("AccountDefinition", cri);
			if (r != null) {
				accJson.put("id", r.getLong("ORG_ID"));
				accJson.put("name", r.getString("ORG_NAME"));
			}
		}
		return accJson;
	}
	
	// Cache the dataobject
	private DataObject getNotificationAccountMappingDOFromCache() throws Exception {
		ArrayList tableNames = new ArrayList<>();
		tableNames.add("NotifyRulesAccountMapping");
		tableNames.add("AccountDefinition");
		DataObject accMappingDo = (DataObject) MSPCacheUtil.getFromCache("NOTIF_ACCOUNT_MAPPING", tableNames, true);
		if(accMappingDo == null) {
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotifyRulesAccountMapping"));
		sql.addSelectColumn(new Column("NotifyRulesAccountMapping", "*"));
		// Each mapping row is joined to its account on ACCOUNTID = ORG_ID so the account name is
		// at hand.
		sql.addJoin(new Join("NotifyRulesAccountMapping", "AccountDefinition", new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, Join.INNER_JOIN));
		sql.addSelectColumn(new Column("AccountDefinition", "ORG_ID"));
		sql.addSelectColumn(new Column("AccountDefinition", "ORG_NAME"));
		accMappingDo = DataAccessUtil.getInstance().get(sql);
		MSPCacheUtil.addToCache("NOTIF_ACCOUNT_MAPPING",accMappingDo,tableNames);
		}
		return accMappingDo;
	}

}
