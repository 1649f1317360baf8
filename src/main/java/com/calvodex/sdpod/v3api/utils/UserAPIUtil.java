package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.UserEntityListener;

import org.json.JSONObject;

/**
 * Users and technicians over the v3 API: their filters, accounts, portal roles and the work after
 * one is written.
 */
public class UserAPIUtil {

	private static UserAPIUtil instance = null;

	public static synchronized UserAPIUtil getInstance() {
		if (instance == null) {
			Object registered = ServiceDeskUtil.getUtilClassInstance("UserAPIUtil", null);
			instance = registered == null ? new UserAPIUtil() : (UserAPIUtil) registered;
		}
		return instance;
	}

	/** The key is there with a value other than null. */
	public boolean jsonKeyExistCheck(JSONObject json, String key) {
		return json != null && json.has(key) && !json.isNull(key);
	}

	/** Users that could be made technicians: active users who are not technicians yet. */
	public Criteria getCriteriaForUserSuggestion() {
		SelectQuery technicians = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
		technicians.addSelectColumn(Column.getColumn("HelpDeskCrew", "TECHNICIANID"));
		return new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("TECHNICIANID", technicians), QueryConstants.NOT_IN)
				.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
	}

	/** The account of the user written (its RequesterAccountMapping row, else the stored one), or null. */
	public Long getAccountID(DataObject userDO) throws Exception {
		Row mapping = userDO.getFirstRow("RequesterAccountMapping");
		if (mapping != null) {
			return mapping.getLong("ACCOUNTID");
		}
		Object userId = userDO.containsTable("SDUser") ? userDO.getFirstValue("SDUser", "USERID") : userDO.getFirstValue("AaaUser", "USER_ID");
		return userId == null ? null : (Long) DBUtilities.getInstance().getResultObject("RequesterAccountMapping",
				new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/** Whether the account's requesters may sign in to the helpdesk's portal (they hold SDAuth there). */
	public boolean isSDAuthRoleAlreadyExist(Long accountId, Long helpDeskId) throws Exception {
		return DBUtilities.getInstance().getTheFirstRow("HelpDeskAccountRole", new Criteria(Column.getColumn("HelpDeskAccountRole", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("HelpDeskAccountRole", "HELPDESKID"), helpDeskId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("HelpDeskAccountRole", "ROLE_ID"), getRoleId("SDAuth"), QueryConstants.EQUAL))) != null;
	}

	/** The rows (not yet written) giving the account's requesters the SDAuth role in the helpdesk. */
	public DataObject addSDAuthRoleForRequester(Long accountId, Long helpDeskId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("HelpDeskAccountRole");
		row.set("HELPDESKID", helpDeskId);
		row.set("ACCOUNTID", accountId);
		row.set("ROLE_ID", getRoleId("SDAuth"));
		dobj.addRow(row);
		return dobj;
	}

	protected Long getRoleId(String roleName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL), "ROLE_ID");
	}

	/** The work after a user or technician is written: on add, that of the entity's user listeners. */
	public void handleAfterDBOperations(EntityEvent event) throws Exception {
		if (event.getType() == EventType.ADD) {
			for (EntityListener listener : event.getEntity().getListeners()) {
				if (listener instanceof UserEntityListener) {
					((UserEntityListener) listener).afterUserAdd(event);
				}
			}
		}
	}
}
