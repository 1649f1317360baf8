// Stand-in for the maker's query API, over H2 through JDBC.
package com.adventnet.ds.query;

/** base.baseColumns[i] = referenced.referencedColumns[i]; the referenced table joins under its alias. */
public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTableName;
	private final String referencedTableName;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private final String baseTableAlias;
	private final String referencedTableAlias;
	private final int joinType;

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, null, null, joinType);
	}

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, String baseTableAlias, String referencedTableAlias, int joinType) {
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseTableColumns = baseTableColumns;
		this.referencedTableColumns = referencedTableColumns;
		this.baseTableAlias = baseTableAlias == null ? baseTableName : baseTableAlias;
		this.referencedTableAlias = referencedTableAlias == null ? referencedTableName : referencedTableAlias;
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public String getReferencedTableName() {
		return referencedTableName;
	}

	public String[] getBaseTableColumns() {
		return baseTableColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedTableColumns;
	}

	public String getBaseTableAlias() {
		return baseTableAlias;
	}

	public String getReferencedTableAlias() {
		return referencedTableAlias;
	}

	public int getJoinType() {
		return joinType;
	}
}
