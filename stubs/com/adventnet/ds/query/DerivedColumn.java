// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

/** A sub-query used as the value of an IN / NOT_IN criteria. */
public class DerivedColumn extends Column {

	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery) {
		super(null, columnName);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}
