// Stand-in for the maker's persistence API, over H2 through JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes DataObjects. Inside a transaction (TxConnection bound) the work runs on its
 * connection; otherwise each call takes a new connection and commits at its end.
 */
public class DataAccess {

	/** Columns (upper case, table order) and primary key of a table, from the JDBC metadata. */
	static class Meta {
		final List<String> columns = new ArrayList<String>();
		final List<String> pk = new ArrayList<String>();
		boolean generatedKey;
	}

	interface Work<T> {
		T run(Connection con) throws SQLException;
	}

	private static final Map<String, Meta> META = new ConcurrentHashMap<String, Meta>();
	// writes per table (upper case), for caches that drop entries when their tables change
	private static final Map<String, Long> CHANGES = new ConcurrentHashMap<String, Long>();

	/** The number of writes so far to the tables; a cache entry is stale once it has grown. */
	public static long getChangeCount(List<String> tables) {
		long count = 0;
		for (String t : tables) {
			count += CHANGES.getOrDefault(Row.key(t), 0L);
		}
		return count;
	}

	private static void changed(String table) {
		CHANGES.merge(Row.key(table), 1L, Long::sum);
	}

	public static DataObject constructDataObject() {
		return new DataObject();
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/**
	 * One row per distinct table row (by primary key) of each table in the select columns
	 * ("T.*" = all its columns; none = all tables); rows of a LEFT JOIN that found nothing are left out.
	 */
	public static DataObject get(final SelectQuery query) throws DataAccessException {
		return run(new Work<DataObject>() {
			public DataObject run(Connection con) throws SQLException {
				Map<String, String> aliases = new LinkedHashMap<String, String>();
				for (Table t : query.getTableList()) {
					aliases.put(Row.key(t.getTableAlias()), t.getTableName());
				}
				// alias -> selected columns (upper case, in table order)
				Map<String, List<String>> read = new LinkedHashMap<String, List<String>>();
				Map<String, Set<String>> wanted = new LinkedHashMap<String, Set<String>>();
				for (Column c : query.getSelectColumns()) {
					if (c.getTableAlias() != null && c.getFunction() == null && aliases.containsKey(Row.key(c.getTableAlias()))) {
						wanted.computeIfAbsent(Row.key(c.getTableAlias()), k -> new HashSet<String>()).add(Row.key(c.getColumnName()));
					}
				}
				if (query.getSelectColumns().isEmpty()) {
					for (String a : aliases.keySet()) {
						wanted.put(a, Set.of("*"));
					}
				}
				List<String> exprs = new ArrayList<String>();
				for (Map.Entry<String, Set<String>> e : wanted.entrySet()) {
					Meta meta = meta(con, aliases.get(e.getKey()));
					if (meta == null) {
						throw new SQLException("No table " + aliases.get(e.getKey()));
					}
					List<String> cols = new ArrayList<String>();
					for (String c : meta.columns) {
						if (e.getValue().contains("*") || e.getValue().contains(c) || meta.pk.contains(c) && query.getGroupByColumns().isEmpty()) {
							cols.add(c);
							exprs.add(e.getKey() + "." + c);
						}
					}
					read.put(e.getKey(), cols);
				}
				List<Object> params = new ArrayList<Object>();
				DataObject dobj = new DataObject();
				dobj.setQuery(query.getJoins(), aliases);
				Set<String> seen = new HashSet<String>();
				try (PreparedStatement ps = con.prepareStatement(RelationalAPI.getInstance().getSelectSQL(query, params, exprs))) {
					RelationalAPI.bind(ps, params);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						int index = 1;
						for (Map.Entry<String, List<String>> e : read.entrySet()) {
							String table = aliases.get(e.getKey());
							Meta meta = meta(con, table);
							Map<String, Object> values = new LinkedHashMap<String, Object>();
							for (String c : e.getValue()) {
								values.put(c, RelationalAPI.readValue(rs, index++));
							}
							List<Object> id = new ArrayList<Object>();
							for (String c : meta.pk.isEmpty() ? e.getValue() : meta.pk) {
								id.add(values.get(c));
							}
							if (!id.stream().allMatch(v -> v == null) && seen.add(Row.key(table) + id)) {
								dobj.addRead(new Row(table, values));
							}
						}
					}
				}
				return dobj;
			}
		});
	}

	public static DataObject add(DataObject dobj) throws DataAccessException {
		return update(dobj);
	}

	/** Writes the rows added, changed and deleted in the DataObject, then forgets those marks. */
	public static DataObject update(final DataObject dobj) throws DataAccessException {
		run(new Work<Object>() {
			public Object run(Connection con) throws SQLException {
				for (Row r : dobj.added) {
					List<String> cols = new ArrayList<String>();
					List<Object> params = new ArrayList<Object>();
					for (Map.Entry<String, Object> e : r.values().entrySet()) {
						if (e.getValue() != null) {
							cols.add(e.getKey());
							params.add(e.getValue());
						}
					}
					execute(con, "INSERT INTO " + r.getTableName() + " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size()).replaceAll(", $", "") + ")", params);
				}
				for (Row r : dobj.changed) {
					if (!r.changed.isEmpty()) {
						List<Object> params = new ArrayList<Object>();
						List<String> sets = new ArrayList<String>();
						for (String c : r.changed) {
							sets.add(c + " = ?");
							params.add(r.get(c));
						}
						execute(con, "UPDATE " + r.getTableName() + " SET " + String.join(", ", sets) + keyWhere(con, r, params), params);
					}
				}
				for (Row r : dobj.deleted) {
					List<Object> params = new ArrayList<Object>();
					execute(con, "DELETE FROM " + r.getTableName() + keyWhere(con, r, params), params);
				}
				return null;
			}
		});
		dobj.written();
		return dobj;
	}

	/** Sets the columns of the query on the rows that meet its criteria; returns their count. */
	public static int update(final UpdateQueryImpl query) throws DataAccessException {
		return run(new Work<Integer>() {
			public Integer run(Connection con) throws SQLException {
				List<Object> params = new ArrayList<Object>();
				List<String> sets = new ArrayList<String>();
				for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
					sets.add(e.getKey() + " = ?");
					params.add(e.getValue());
				}
				String where = query.getCriteria() == null ? "" : " WHERE " + RelationalAPI.getInstance().getCriteriaSQL(query.getCriteria(), params);
				return execute(con, "UPDATE " + query.getTableName() + " SET " + String.join(", ", sets) + where, params);
			}
		});
	}

	/** Deletes the rows of the criteria's table that meet it. */
	public static int delete(Criteria criteria) throws DataAccessException {
		Criteria c = criteria;
		while (c.getOperator() != null) {
			c = c.getLeftCriteria();
		}
		return delete(c.getColumn().getTableAlias(), criteria);
	}

	/** Deletes the rows of the table that meet the criteria (null: all rows). */
	public static int delete(final String tableName, final Criteria criteria) throws DataAccessException {
		return run(new Work<Integer>() {
			public Integer run(Connection con) throws SQLException {
				List<Object> params = new ArrayList<Object>();
				String where = criteria == null ? "" : " WHERE " + RelationalAPI.getInstance().getCriteriaSQL(criteria, params);
				return execute(con, "DELETE FROM " + tableName + where, params);
			}
		});
	}

	// WHERE clause naming the row by its primary key as read (or by all its read values when the table has none)
	private static String keyWhere(Connection con, Row r, List<Object> params) throws SQLException {
		Meta meta = meta(con, r.getTableName());
		Map<String, Object> old = r.original == null ? r.values() : r.original;
		List<String> cols = meta == null || meta.pk.isEmpty() ? new ArrayList<String>(old.keySet()) : meta.pk;
		List<String> conds = new ArrayList<String>();
		for (String c : cols) {
			if (old.get(c) == null) {
				conds.add(c + " IS NULL");
			} else {
				conds.add(c + " = ?");
				params.add(old.get(c));
			}
		}
		return " WHERE " + String.join(" AND ", conds);
	}

	private static int execute(Connection con, String sql, List<Object> params) throws SQLException {
		changed(sql.replaceFirst("(?s)^(INSERT INTO|UPDATE|DELETE FROM) (\\S+).*", "$2"));
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			RelationalAPI.bind(ps, params);
			return ps.executeUpdate();
		}
	}

	static <T> T run(Work<T> work) throws DataAccessException {
		try {
			Connection tx = TxConnection.current();
			if (tx != null) {
				return work.run(tx);
			}
			try (Connection con = RelationalAPI.getInstance().getConnection()) {
				con.setAutoCommit(false);
				try {
					T result = work.run(con);
					con.commit();
					return result;
				} catch (SQLException | RuntimeException e) {
					con.rollback();
					throw e;
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** The table's metadata, or null when the database has no such table. */
	static Meta meta(final String table) {
		try {
			return run(new Work<Meta>() {
				public Meta run(Connection con) throws SQLException {
					return meta(con, table);
				}
			});
		} catch (DataAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	static Meta meta(Connection con, String table) throws SQLException {
		String name = Row.key(table);
		Meta meta = META.get(name);
		if (meta != null) {
			return meta;
		}
		meta = new Meta();
		DatabaseMetaData md = con.getMetaData();
		Map<Integer, String> pk = new TreeMap<Integer, String>();
		Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		try (ResultSet rs = md.getColumns(null, con.getSchema(), name, null)) {
			while (rs.next()) {
				meta.columns.add(rs.getString("COLUMN_NAME"));
				types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
			}
		}
		if (meta.columns.isEmpty()) {
			return null;
		}
		try (ResultSet rs = md.getPrimaryKeys(null, con.getSchema(), name)) {
			while (rs.next()) {
				pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		}
		meta.pk.addAll(pk.values());
		meta.generatedKey = meta.pk.size() == 1 && types.get(meta.pk.get(0)) == Types.BIGINT;
		META.put(name, meta);
		return meta;
	}

	static Long nextKey() {
		try {
			return run(new Work<Long>() {
				public Long run(Connection con) throws SQLException {
					try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR SDP_SEQ")) {
						rs.next();
						return rs.getLong(1);
					}
				}
			});
		} catch (DataAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
