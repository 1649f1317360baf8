// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The rows of an executed query, read forward; values by column alias / name (any case) or 1-based index. */
public class DataSet implements AutoCloseable {

	private final Statement statement;
	private final ResultSet resultSet;

	public DataSet(Statement statement, ResultSet resultSet) {
		this.statement = statement;
		this.resultSet = resultSet;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public Object getValue(String columnName) throws SQLException {
		return getValue(resultSet.findColumn(columnName));
	}

	public Object getValue(int index) throws SQLException {
		return RelationalAPI.readValue(resultSet, index);
	}

	public Long getAsLong(String columnName) throws SQLException {
		Object v = getValue(columnName);
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public int getColumnCount() throws SQLException {
		return resultSet.getMetaData().getColumnCount();
	}

	public String getColumnName(int index) throws SQLException {
		return resultSet.getMetaData().getColumnLabel(index);
	}

	public void close() throws SQLException {
		statement.close();
	}
}
