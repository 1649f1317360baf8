// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

import java.util.Locale;
import java.util.Objects;

/** A column of a table (by its alias in the query); "*" stands for every column. */
public class Column {

	private final String tableAlias;
	private final String columnName;
	private final String columnAlias;
	private String function;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	/** The aggregate function (e.g. MAX) applied to the column, or null. */
	public String getFunction() {
		return function;
	}

	/** This column under MAX(), keeping its alias. */
	public Column maximum() {
		Column c = new Column(tableAlias, columnName, columnAlias);
		c.function = "MAX";
		return c;
	}

	/** This column under COUNT(), keeping its alias. */
	public Column count() {
		Column c = new Column(tableAlias, columnName, columnAlias);
		c.function = "COUNT";
		return c;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Column)) {
			return false;
		}
		Column c = (Column) o;
		return key().equals(c.key()) && Objects.equals(columnAlias, c.columnAlias);
	}

	public int hashCode() {
		return key().hashCode();
	}

	private String key() {
		return (function + ":" + tableAlias + "." + columnName).toUpperCase(Locale.ROOT);
	}

	public String toString() {
		String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
		return function == null ? name : function + "(" + name + ")";
	}
}
