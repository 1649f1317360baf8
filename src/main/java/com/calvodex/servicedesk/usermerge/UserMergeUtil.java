package com.calvodex.servicedesk.usermerge;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of the user-merge screen: users with name, department and e-mail, and the headers, keys
 * and widths of its columns. Subclasses add columns through the hooks.
 */
public class UserMergeUtil {

	private static final List<String> USER_COLUMNS = Arrays.asList("AaaUser.FIRST_NAME", "DepartmentDefinition.DEPTNAME", "SDUser.EMAILID");
	private static final List<String> USER_KEYS = Arrays.asList("name", "department", "email");

	/** {headers, keys, column_lengths, users: [{id, name, department, email, …}]} of the users whose name or e-mail holds the text (null: all). */
	public JSONObject getUserMergeList(String searchText, boolean encodeValues) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sql.addJoin(new Join("SDUser", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		for (String column : USER_COLUMNS) {
			sql.addSelectColumn(Column.getColumn(column.split("\\.")[0], column.split("\\.")[1]));
		}
		if (searchText != null) {
			sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.CONTAINS).or(new Criteria(Column.getColumn("SDUser", "EMAILID"), searchText, QueryConstants.CONTAINS)));
		}
		sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		modifyUserMergeListViewQuery(sql);
		boolean isGDPRCompliance = "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("Compliance", "GDPR"));
		List<Column> columns = sql.getSelectColumns();
		JSONArray users = new JSONArray();
		try (Connection con = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(sql, con)) {
			while (ds.next()) {
				HashMap<Column, Object> rowValues = new HashMap<Column, Object>();
				for (int i = 0; i < columns.size(); i++) {
					rowValues.put(columns.get(i), ds.getValue(i + 1));
				}
				JSONObject userData = new JSONObject().put("id", ds.getValue(1));
				for (Column column : columns.subList(1, columns.size())) {
					if (USER_COLUMNS.contains(column.toString())) {
						populateUserDataObject(column.toString(), rowValues.get(column), userData, "String", true, encodeValues);
					} else {
						userDataFieldConstruction(userData, column, rowValues, encodeValues, isGDPRCompliance);
					}
				}
				users.put(userData);
			}
		}
		ArrayList headers = new ArrayList(Arrays.asList("sdp.common.name", "sdp.common.department", "sdp.common.email"));
		ArrayList keys = new ArrayList(USER_KEYS);
		ArrayList columnLengths = new ArrayList(Arrays.asList(30, 22, 30));
		modifyHeadersAndKeysList(headers, keys, columnLengths);
		headers.replaceAll(key -> SDResourceBundle.getDefaultLocaleResourceBundle().getString(key.toString()));
		return new JSONObject().put("headers", headers).put("keys", keys).put("column_lengths", columnLengths).put("users", users);
	}

	/** Hook: columns and joins a subclass adds to the query. */
	public void modifyUserMergeListViewQuery(SelectQuery sql) throws Exception {
	}

	/** Hook: the row's value of a column a subclass added, into its user data. */
	protected void userDataFieldConstruction(JSONObject userData, Column columnKey, HashMap rowValues, boolean encodeValues, boolean isGDPRCompliance) throws Exception {
	}

	/** Hook: headers, keys and widths of the columns a subclass added. */
	protected void modifyHeadersAndKeysList(ArrayList headerList, ArrayList keyList, ArrayList columnLenList) throws Exception {
	}

	/** The user-data key of a "Table.COLUMN". */
	protected String getUserDataObjectKey(String tableColumn) throws Exception {
		int index = USER_COLUMNS.indexOf(tableColumn);
		return index < 0 ? tableColumn : USER_KEYS.get(index);
	}

	/** Puts the value under the column's key; type "String" as text (null as "" when emptyForNull), HTML-escaped when encodeValues. */
	protected void populateUserDataObject(String tableColumn, Object value, JSONObject userData, String type, boolean emptyForNull, boolean encodeValues) throws Exception {
		Object data = value;
		if ("String".equals(type)) {
			data = value == null ? (emptyForNull ? "" : null) : encodeValues ? XSSEncoder.getInstance().encodeHTML(value.toString()) : value.toString();
		}
		userData.put(getUserDataObjectKey(tableColumn), data == null ? JSONObject.NULL : data);
	}
}
