package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Small reads: the first row of a table, one value of it, or the first value of an SQL query.
 */
public class DBUtilities {

	private static DBUtilities instance = new DBUtilities();

	public static DBUtilities getInstance() {
		return instance;
	}

	public Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().get(tableName, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
	}

	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		Row row = getTheFirstRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	/** The first column of the first row of the SQL text, or null. */
	public String getOneValue(String sql) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
