// Stand-in for the maker's persistence API, over H2 through JDBC.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One row of a table; column names in any case. A new row of a table whose key is one BIGINT
 * column gets its key from the sequence SDP_SEQ when it is made.
 */
public class Row {

	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	// values as read or last written; null for a row not yet in the database
	Map<String, Object> original;
	final Set<String> changed = new LinkedHashSet<String>();

	public Row(String tableName) {
		this.tableName = tableName;
		DataAccess.Meta meta = DataAccess.meta(tableName);
		if (meta != null) {
			for (String c : meta.columns) {
				values.put(c, null);
			}
			if (meta.generatedKey) {
				values.put(meta.pk.get(0), DataAccess.nextKey());
			}
		}
	}

	Row(String tableName, Map<String, Object> read) {
		this.tableName = tableName;
		values.putAll(read);
		original = new LinkedHashMap<String, Object>(read);
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(key(columnName));
	}

	/** The value of the index-th column (1-based) in the table's column order. */
	public Object get(int index) {
		return new ArrayList<Object>(values.values()).get(index - 1);
	}

	public void set(String columnName, Object value) {
		values.put(key(columnName), value);
		changed.add(key(columnName));
	}

	public Long getLong(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public Integer getInt(String columnName) {
		Long v = getLong(columnName);
		return v == null ? null : Integer.valueOf(v.intValue());
	}

	public String getString(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String columnName) {
		Object v = get(columnName);
		return v == null || v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
	}

	/** The column names (upper case), in the table's order. */
	public List<String> getColumns() {
		return new ArrayList<String>(values.keySet());
	}

	Map<String, Object> values() {
		return values;
	}

	static String key(String name) {
		return name.toUpperCase(Locale.ROOT);
	}

	public String toString() {
		return tableName + values;
	}
}
