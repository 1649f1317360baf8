package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * The users a request is shared with, as the share API shows them.
 */
public class ShareAPIUtil {

	/** {id, name, email_id} of the user, with what the edition adds; null for no such user. */
	public JSONObject getUserJSON(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
		DataObject userDO = DataAccessUtil.getInstance().get(query);
		if (userDO.isEmpty()) {
			return null;
		}
		JSONObject userJSON = new JSONObject().put("id", userId).put("name", userDO.getFirstValue("AaaUser", "FIRST_NAME")).put("email_id", userDO.getFirstValue("SDUser", "EMAILID"));
		return getModifiedUserJSON(userJSON, userDO);
	}

	protected JSONObject getModifiedUserJSON(JSONObject userJSON, DataObject userDO) throws Exception {
		return userJSON;
	}
}
