// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final List<Table> tables = new ArrayList<Table>();
	private final List<Column> selectColumns = new ArrayList<Column>();
	private final List<Join> joins = new ArrayList<Join>();
	private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private final List<Column> groupByColumns = new ArrayList<Column>();
	private Criteria criteria;
	private Range range;
	private boolean distinct;

	public SelectQueryImpl(Table table) {
		tables.add(table);
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	public List<Column> getSelectColumns() {
		return Collections.unmodifiableList(selectColumns);
	}

	public void addJoin(Join join) {
		joins.add(join);
		tables.add(new Table(join.getReferencedTableName(), join.getReferencedTableAlias()));
	}

	public List<Join> getJoins() {
		return Collections.unmodifiableList(joins);
	}

	public List<Table> getTableList() {
		return Collections.unmodifiableList(tables);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void addSortColumns(List<SortColumn> sortColumns) {
		this.sortColumns.addAll(sortColumns);
	}

	public List<SortColumn> getSortColumns() {
		return Collections.unmodifiableList(sortColumns);
	}

	public void addGroupByColumn(Column column) {
		groupByColumns.add(column);
	}

	public List<Column> getGroupByColumns() {
		return Collections.unmodifiableList(groupByColumns);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public Range getRange() {
		return range;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public String toString() {
		return RelationalAPI.getInstance().getSelectSQL(this);
	}
}
