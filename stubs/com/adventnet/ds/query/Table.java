// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

import java.util.Locale;

public class Table {

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, null);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public boolean equals(Object o) {
		return o instanceof Table && tableName.equalsIgnoreCase(((Table) o).tableName) && tableAlias.equalsIgnoreCase(((Table) o).tableAlias);
	}

	public int hashCode() {
		return (tableName + " " + tableAlias).toUpperCase(Locale.ROOT).hashCode();
	}

	public String toString() {
		return tableName.equalsIgnoreCase(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
