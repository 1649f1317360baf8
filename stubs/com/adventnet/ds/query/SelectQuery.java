// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	/** The base table, then each joined table under its alias. */
	List<Table> getTableList();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void addSortColumns(List<SortColumn> sortColumns);

	List<SortColumn> getSortColumns();

	void addGroupByColumn(Column column);

	List<Column> getGroupByColumns();

	void setRange(Range range);

	Range getRange();

	void setDistinct(boolean distinct);

	boolean isDistinct();
}
