// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** Sets columns of the rows of one table that meet the criteria; run by DataAccess.update. */
public class UpdateQueryImpl {

	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	public Map<String, Object> getUpdateColumns() {
		return updateColumns;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}
}
