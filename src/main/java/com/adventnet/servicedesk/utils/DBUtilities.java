package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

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

	/** The valCol values of the rows whose keyCol is each of keys, in the keys' order (null where none; criteria narrows when given). */
	public Vector getResultVector(String tableName, Criteria criteria, String keyCol, String valCol, Vector keys) throws Exception {
		Vector values = new Vector();
		for (Object key : keys) {
			Criteria byKey = new Criteria(Column.getColumn(tableName, keyCol), key, 0);
			values.add(getResultObject(tableName, criteria == null ? byKey : criteria.and(byKey), valCol));
		}
		return values;
	}

	/** The first column of the first row of the SQL text, or null. */
	public String getOneValue(String sql) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
