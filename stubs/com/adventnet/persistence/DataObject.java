// Stand-in for the maker's persistence API, over H2 through JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rows grouped by table. It remembers the rows added, changed (updateRow) and deleted, which
 * DataAccess.add / update write. Criteria on another table of the query that read the rows match
 * through the query's joins.
 */
public class DataObject {

	private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	final List<Row> added = new ArrayList<Row>();
	final Set<Row> changed = new LinkedHashSet<Row>();
	final List<Row> deleted = new ArrayList<Row>();
	private List<Join> joins = Collections.emptyList();
	private Map<String, String> aliases = Collections.emptyMap();

	void setQuery(List<Join> joins, Map<String, String> aliases) {
		this.joins = new ArrayList<Join>(joins);
		this.aliases = aliases;
	}

	void addRead(Row row) {
		list(row.getTableName()).add(row);
	}

	void written() {
		added.addAll(changed);
		for (Row r : added) {
			r.original = new LinkedHashMap<String, Object>(r.values());
			r.changed.clear();
		}
		added.clear();
		changed.clear();
		deleted.clear();
	}

	private List<Row> list(String table) {
		return tables.computeIfAbsent(Row.key(table), k -> new ArrayList<Row>());
	}

	private List<Row> rows(String table) {
		List<Row> rows = tables.get(Row.key(table));
		return rows == null ? Collections.<Row>emptyList() : rows;
	}

	public void addRow(Row row) {
		list(row.getTableName()).add(row);
		added.add(row);
	}

	/** Marks the row changed so that update() writes the columns set on it. */
	public void updateRow(Row row) {
		if (!list(row.getTableName()).contains(row)) {
			list(row.getTableName()).add(row);
		}
		if (!added.contains(row)) {
			changed.add(row);
		}
	}

	public void deleteRow(Row row) {
		list(row.getTableName()).remove(row);
		changed.remove(row);
		if (!added.remove(row)) {
			deleted.add(row);
		}
	}

	/** Deletes the table's rows that meet the criteria (null: all of them). */
	public void deleteRows(String table, Criteria criteria) {
		for (Row r : new ArrayList<Row>(rows(table))) {
			if (matches(r, criteria)) {
				deleteRow(r);
			}
		}
	}

	public Iterator<Row> getRows(String table) {
		return new ArrayList<Row>(rows(table)).iterator();
	}

	public Iterator<Row> getRows(String table, Criteria criteria) {
		List<Row> list = new ArrayList<Row>();
		for (Row r : rows(table)) {
			if (matches(r, criteria)) {
				list.add(r);
			}
		}
		return list.iterator();
	}

	public Row getRow(String table) {
		return getFirstRow(table);
	}

	public Row getRow(String table, Criteria criteria) {
		Iterator<Row> it = getRows(table, criteria);
		return it.hasNext() ? it.next() : null;
	}

	/** The first row of the table that the given row is joined to (or shares its key with). */
	public Row getRow(String table, Row related) {
		List<Row> rows = related(related, table);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getFirstRow(String table) {
		List<Row> rows = rows(table);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Object getFirstValue(String table, String column) {
		Row r = getFirstRow(table);
		return r == null ? null : r.get(column);
	}

	public boolean containsTable(String table) {
		return !rows(table).isEmpty();
	}

	public boolean isEmpty() {
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public int size(String table) {
		return rows(table).size();
	}

	private boolean matches(Row r, Criteria c) {
		if (c == null) {
			return true;
		}
		if (c.getOperator() != null) {
			boolean left = matches(r, c.getLeftCriteria());
			return "AND".equals(c.getOperator()) ? left && matches(r, c.getRightCriteria()) : left || matches(r, c.getRightCriteria());
		}
		Column col = c.getColumn();
		String table = col.getTableAlias() == null ? r.getTableName() : aliases.getOrDefault(Row.key(col.getTableAlias()), col.getTableAlias());
		List<Row> rows = table.equalsIgnoreCase(r.getTableName()) ? Collections.singletonList(r) : related(r, table);
		for (Row o : rows) {
			Object v = c.getValue() instanceof Column && !(c.getValue() instanceof DerivedColumn) ? o.get(((Column) c.getValue()).getColumnName()) : c.getValue();
			if (test(o.get(col.getColumnName()), v, c.getComparator(), c.isCaseSensitive())) {
				return true;
			}
		}
		return false;
	}

	// Rows of the table reached from r through the joins; without a join path, rows sharing r's (or their own) key columns.
	private List<Row> related(Row r, String table) {
		Map<String, List<Row>> frontier = Collections.singletonMap(Row.key(r.getTableName()), Collections.singletonList(r));
		Set<String> seen = new LinkedHashSet<String>(frontier.keySet());
		while (!frontier.isEmpty()) {
			Map<String, List<Row>> next = new LinkedHashMap<String, List<Row>>();
			for (Join j : joins) {
				for (int side = 0; side < 2; side++) {
					String from = Row.key(side == 0 ? j.getBaseTableName() : j.getReferencedTableName());
					String to = Row.key(side == 0 ? j.getReferencedTableName() : j.getBaseTableName());
					String[] fromCols = side == 0 ? j.getBaseTableColumns() : j.getReferencedTableColumns();
					String[] toCols = side == 0 ? j.getReferencedTableColumns() : j.getBaseTableColumns();
					if (!frontier.containsKey(from) || seen.contains(to)) {
						continue;
					}
					for (Row o : rows(to)) {
						for (Row x : frontier.get(from)) {
							boolean joined = true;
							for (int i = 0; i < fromCols.length; i++) {
								joined &= x.get(fromCols[i]) != null && equal(x.get(fromCols[i]), o.get(toCols[i]), true);
							}
							if (joined && !next.computeIfAbsent(to, k -> new ArrayList<Row>()).contains(o)) {
								next.get(to).add(o);
							}
						}
					}
				}
			}
			if (next.containsKey(Row.key(table))) {
				return next.get(Row.key(table));
			}
			seen.addAll(next.keySet());
			frontier = next;
		}
		List<Row> list = new ArrayList<Row>();
		for (Row o : rows(table)) {
			DataAccess.Meta meta = DataAccess.meta(r.getTableName());
			List<String> keys = new ArrayList<String>();
			for (String k : meta == null ? Collections.<String>emptyList() : meta.pk) {
				if (o.values().containsKey(k)) {
					keys.add(k);
				}
			}
			if (keys.isEmpty() && (meta = DataAccess.meta(table)) != null) {
				for (String k : meta.pk) {
					if (r.values().containsKey(k)) {
						keys.add(k);
					}
				}
			}
			boolean same = !keys.isEmpty();
			for (String k : keys) {
				same &= r.get(k) != null && equal(r.get(k), o.get(k), true);
			}
			if (same) {
				list.add(o);
			}
		}
		return list;
	}

	private static boolean test(Object a, Object v, int cmp, boolean caseSensitive) {
		switch (cmp) {
		case QueryConstants.EQUAL:
			return v == null ? a == null : equal(a, v, caseSensitive);
		case QueryConstants.NOT_EQUAL:
			return v == null ? a != null : a != null && !equal(a, v, caseSensitive);
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			if (v instanceof DerivedColumn) {
				throw new IllegalArgumentException("Sub-query criteria can't be matched in memory");
			}
			boolean in = false;
			for (Object x : RelationalAPI.values(v)) {
				in |= equal(a, x, caseSensitive);
			}
			return a != null && in == (cmp == QueryConstants.IN);
		case QueryConstants.GREATER_EQUAL:
		case QueryConstants.GREATER_THAN:
		case QueryConstants.LESS_EQUAL:
		case QueryConstants.LESS_THAN:
			if (a == null || v == null) {
				return false;
			}
			int d = compare(a, v, caseSensitive);
			return cmp == QueryConstants.GREATER_EQUAL ? d >= 0 : cmp == QueryConstants.GREATER_THAN ? d > 0 : cmp == QueryConstants.LESS_EQUAL ? d <= 0 : d < 0;
		default:
			if (a == null) {
				return false;
			}
			String s = caseSensitive ? a.toString() : a.toString().toLowerCase(Locale.ROOT);
			String p = caseSensitive ? String.valueOf(v) : String.valueOf(v).toLowerCase(Locale.ROOT);
			if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
				String regex = ("\\Q" + p.replace("\\E", "\\E\\\\E\\Q") + "\\E").replaceAll("[*%]", "\\\\E.*\\\\Q").replace("_", "\\E.\\Q");
				return Pattern.compile(regex, Pattern.DOTALL).matcher(s).matches() == (cmp == QueryConstants.LIKE);
			}
			return cmp == QueryConstants.STARTS_WITH ? s.startsWith(p) : cmp == QueryConstants.ENDS_WITH ? s.endsWith(p) : s.contains(p) == (cmp == QueryConstants.CONTAINS);
		}
	}

	private static boolean equal(Object a, Object b, boolean caseSensitive) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return compare(a, b, true) == 0;
		}
		return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b, boolean caseSensitive) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}

	public String toString() {
		return tables.toString();
	}
}
