// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

/**
 * A condition on a column (comparators of QueryConstants), or two conditions joined by AND / OR.
 * Without caseSensitive, string values compare case-insensitively. The value may be a Column.
 */
public class Criteria {

	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, false);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria c) {
		return c == null ? this : new Criteria(this, "AND", c);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria c) {
		return c == null ? this : new Criteria(this, "OR", c);
	}

	/** The left side of an AND / OR; null for a single condition. */
	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	/** "AND" or "OR", or null for a single condition. */
	public String getOperator() {
		return operator;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public String toString() {
		return RelationalAPI.getInstance().getCriteriaSQL(this, null);
	}
}
