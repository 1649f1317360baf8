// Stand-in for the maker's relational API (connections, SQL text of queries), over H2 through JDBC.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.mickey.db.DefaultConnectExceptionHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

	private static Logger logger = Logger.getLogger(RelationalAPI.class.getName());
	private static RelationalAPI instance = new RelationalAPI();
	// Used when System property sdp.db.url is unset; NON_KEYWORDS lets the schema name columns VALUE, KEY, USER, YEAR...
	private static final String DEFAULT_URL = "jdbc:h2:mem:sdp;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,KEY,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND";
	private static final String[] OPERATORS = {"=", "<>", "LIKE", "NOT LIKE", ">=", ">", "<=", "<"};
	private DefaultConnectExceptionHandler handler;

	static {
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			logger.log(Level.WARNING, "H2 driver not found", e);
		}
	}

	public static RelationalAPI getInstance() {
		return instance;
	}

	/** A new connection (auto-commit); the caller closes it. The configured handler hears of a failure. */
	public Connection getConnection() throws SQLException {
		try {
			return DriverManager.getConnection(System.getProperty("sdp.db.url", DEFAULT_URL));
		} catch (SQLException e) {
			noConnection();
			throw e;
		}
	}

	// The handler is named by ConnectExceptionHandler in conf/util-classes.properties.
	private synchronized void noConnection() {
		try {
			if (handler == null) {
				Object registered = ServiceDeskUtil.getUtilClassInstance("ConnectExceptionHandler", null);
				handler = registered == null ? new DefaultConnectExceptionHandler() : (DefaultConnectExceptionHandler) registered;
			}
			Method m = DefaultConnectExceptionHandler.class.getDeclaredMethod("operationForNoManagedConnection");
			m.setAccessible(true);
			m.invoke(handler);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Connect exception handler failed", e);
		}
	}

	/** The SQL text of the query, values written as literals. */
	public String getSelectSQL(SelectQuery query) {
		return getSelectSQL(query, null, null);
	}

	/** Runs the query on the connection; closing the DataSet closes its statement. */
	public DataSet executeQuery(SelectQuery query, Connection con) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		PreparedStatement ps = con.prepareStatement(getSelectSQL(query, params, null));
		try {
			bind(ps, params);
			return new DataSet(ps, ps.executeQuery());
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}

	/**
	 * The SQL text of the query. With params, values become "?" added to params, else literals.
	 * columns, when given, replaces the select list.
	 */
	public String getSelectSQL(SelectQuery query, List<Object> params, List<String> columns) {
		StringBuilder sb = new StringBuilder("SELECT ");
		if (query.isDistinct()) {
			sb.append("DISTINCT ");
		}
		if (columns == null) {
			columns = new ArrayList<String>();
			for (Column c : query.getSelectColumns()) {
				columns.add(c.getColumnAlias() == null || "*".equals(c.getColumnName()) ? c.toString() : c + " AS \"" + c.getColumnAlias() + "\"");
			}
		}
		sb.append(columns.isEmpty() ? "*" : String.join(", ", columns));
		sb.append(" FROM ").append(query.getTableList().get(0));
		for (Join j : query.getJoins()) {
			sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(new Table(j.getReferencedTableName(), j.getReferencedTableAlias())).append(" ON ");
			for (int i = 0; i < j.getBaseTableColumns().length; i++) {
				sb.append(i > 0 ? " AND " : "").append(j.getBaseTableAlias()).append('.').append(j.getBaseTableColumns()[i]);
				sb.append(" = ").append(j.getReferencedTableAlias()).append('.').append(j.getReferencedTableColumns()[i]);
			}
		}
		if (query.getCriteria() != null) {
			sb.append(" WHERE ").append(getCriteriaSQL(query.getCriteria(), params));
		}
		for (int i = 0; i < query.getGroupByColumns().size(); i++) {
			sb.append(i == 0 ? " GROUP BY " : ", ").append(query.getGroupByColumns().get(i));
		}
		for (int i = 0; i < query.getSortColumns().size(); i++) {
			SortColumn s = query.getSortColumns().get(i);
			sb.append(i == 0 ? " ORDER BY " : ", ").append(s.getColumn()).append(s.isAscending() ? " ASC" : " DESC");
		}
		Range r = query.getRange();
		if (r != null && r.getStartIndex() > 1) {
			sb.append(" OFFSET ").append(r.getStartIndex() - 1).append(" ROWS");
		}
		if (r != null && r.getNumberOfObjects() > 0) {
			sb.append(" FETCH NEXT ").append(r.getNumberOfObjects()).append(" ROWS ONLY");
		}
		return sb.toString();
	}

	/** The SQL condition of the criteria; with params, values become "?" added to params. */
	public String getCriteriaSQL(Criteria c, List<Object> params) {
		if (c.getOperator() != null) {
			return "(" + getCriteriaSQL(c.getLeftCriteria(), params) + " " + c.getOperator() + " " + getCriteriaSQL(c.getRightCriteria(), params) + ")";
		}
		String col = c.getColumn().toString();
		Object v = c.getValue();
		int cmp = c.getComparator();
		boolean ci = !c.isCaseSensitive();
		if (v instanceof DerivedColumn) {
			return col + (cmp == QueryConstants.NOT_IN ? " NOT IN (" : " IN (") + getSelectSQL(((DerivedColumn) v).getSubQuery(), params, null) + ")";
		}
		if (v instanceof Column) {
			return col + " " + OPERATORS[cmp] + " " + v;
		}
		if (v == null && cmp <= QueryConstants.NOT_EQUAL) {
			return col + (cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
		}
		if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN) {
			List<Object> values = values(v);
			if (values.removeIf(x -> x == null)) {
				String nul = col + (cmp == QueryConstants.IN ? " IS NULL" : " IS NOT NULL");
				return values.isEmpty() ? nul : "(" + getCriteriaSQL(new Criteria(c.getColumn(), values, cmp, c.isCaseSensitive()), params) + (cmp == QueryConstants.IN ? " OR " : " AND ") + nul + ")";
			}
			if (values.isEmpty()) {
				return cmp == QueryConstants.IN ? "1 = 0" : "1 = 1";
			}
			boolean lower = ci && values.stream().anyMatch(x -> x instanceof String);
			StringBuilder sb = new StringBuilder(lower ? "LOWER(" + col + ")" : col).append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(value(lower ? lower(values.get(i)) : values.get(i), params));
			}
			return sb.append(')').toString();
		}
		if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE || cmp >= QueryConstants.STARTS_WITH) {
			String s = String.valueOf(ci ? lower(v) : v);
			if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
				s = s.replace('*', '%');
			} else {
				s = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
				s = (cmp == QueryConstants.STARTS_WITH ? "" : "%") + s + (cmp == QueryConstants.ENDS_WITH ? "" : "%");
			}
			boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
			return (ci ? "LOWER(" + col + ")" : col) + (not ? " NOT LIKE " : " LIKE ") + value(s, params);
		}
		boolean lower = ci && v instanceof String;
		return (lower ? "LOWER(" + col + ")" : col) + " " + OPERATORS[cmp] + " " + value(lower ? lower(v) : v, params);
	}

	/** The values of an IN criteria: an array, a collection or a single value. */
	public static List<Object> values(Object v) {
		List<Object> list = new ArrayList<Object>();
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
		} else {
			list.add(v);
		}
		return list;
	}

	private static Object lower(Object v) {
		return v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : v;
	}

	private static String value(Object v, List<Object> params) {
		if (params != null) {
			params.add(v);
			return "?";
		}
		if (v == null || v instanceof Number || v instanceof Boolean) {
			return String.valueOf(v).toUpperCase(Locale.ROOT);
		}
		return "'" + (v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : v).toString().replace("'", "''") + "'";
	}

	public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
				v = new Timestamp(((java.util.Date) v).getTime());
			} else if (v instanceof Character) {
				v = v.toString();
			}
			ps.setObject(i + 1, v);
		}
	}

	/** A column value of the current row; large text comes back as a String. */
	public static Object readValue(ResultSet rs, int index) throws SQLException {
		Object v = rs.getObject(index);
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			return clob.getSubString(1, (int) clob.length());
		}
		return v;
	}
}
