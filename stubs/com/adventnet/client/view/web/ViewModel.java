// Stand-in for the maker's web-client framework: the view definitions, read from conf/listviews.json.
// Each view names its controller, the roles that may open it, its query (base table, joins, columns) and its columns with their
// cell transformers; a column becomes an ACColumnConfiguration row whose CONFIGNAME is the view's id.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class ViewModel {

	private static Map<String, ViewModel> views;
	private final Long id;
	private final JSONObject definition;
	private List<Row> columnConfigRows;

	private ViewModel(Long id, JSONObject definition) {
		this.id = id;
		this.definition = definition;
	}

	private static synchronized Map<String, ViewModel> views() {
		if (views == null) {
			Map<String, ViewModel> map = new LinkedHashMap<String, ViewModel>();
			try (InputStream in = ViewModel.class.getClassLoader().getResourceAsStream("conf/listviews.json")) {
				JSONArray list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("views");
				for (int i = 0; i < list.length(); i++) {
					map.put(list.getJSONObject(i).getString("name"), new ViewModel(Long.valueOf(i + 1), list.getJSONObject(i)));
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read conf/listviews.json", e);
			}
			views = map;
		}
		return views;
	}

	/** The view of the name, or null. */
	public static ViewModel getViewModel(String viewName) {
		return viewName == null ? null : views().get(viewName);
	}

	/** The name of the view whose column configuration has the id, or null. */
	public static String getViewNameForConfig(Long configName) {
		for (ViewModel v : views().values()) {
			if (v.id.equals(configName)) {
				return v.getViewName();
			}
		}
		return null;
	}

	public String getViewName() {
		return definition.getString("name");
	}

	/** A further setting of the view definition, or null. */
	public String getProperty(String key) {
		return definition.optString(key, null);
	}

	/** Whether the user of the request may open the view: one of its "roles", or anyone when it names none. */
	public boolean isAllowed(HttpServletRequest req) {
		JSONArray roles = definition.optJSONArray("roles");
		for (int i = 0; roles != null && i < roles.length(); i++) {
			if (req.isUserInRole(roles.getString(i))) {
				return true;
			}
		}
		return roles == null;
	}

	public String getControllerName() {
		return definition.optString("controller", "com.adventnet.client.components.table.web.TableRetrieverAction");
	}

	/** The columns in order: CONFIGNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, TRANSFORMER, TRIM_LENGTH, VISIBLE. */
	public synchronized List<Row> getColumnConfigRows() {
		if (columnConfigRows == null) {
			List<Row> rows = new ArrayList<Row>();
			JSONArray cols = definition.getJSONArray("columns");
			for (int i = 0; i < cols.length(); i++) {
				JSONObject c = cols.getJSONObject(i);
				Row r = new Row("ACColumnConfiguration");
				r.set("CONFIGNAME", id);
				r.set("COLUMNINDEX", Integer.valueOf(i));
				r.set("COLUMNALIAS", c.getString("alias"));
				r.set("DISPLAYNAME", c.optString("title", c.getString("alias")));
				r.set("TRANSFORMER", c.optString("transformer", "com.adventnet.client.components.table.web.DefaultTransformer"));
				r.set("TRIM_LENGTH", c.has("trim") ? Integer.valueOf(c.getInt("trim")) : null);
				r.set("VISIBLE", Boolean.valueOf(c.optBoolean("visible", true)));
				rows.add(r);
			}
			columnConfigRows = rows;
		}
		return columnConfigRows;
	}

	/** The view's own query: its table, its joins [base, referenced, base column, referenced column, "left"|"inner"] and its columns "Table.COLUMN", sorted by "sort". */
	public SelectQuery getSelectQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable(definition.getString("table")));
		JSONArray joins = definition.optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++) {
			JSONArray j = joins.getJSONArray(i);
			query.addJoin(new Join(j.getString(0), j.getString(1), new String[]{j.getString(2)}, new String[]{j.getString(3)}, "left".equals(j.getString(4)) ? Join.LEFT_JOIN : Join.INNER_JOIN));
		}
		JSONArray cols = definition.getJSONArray("columns");
		for (int i = 0; i < cols.length(); i++) {
			String column = cols.getJSONObject(i).optString("column", null);
			if (column != null) {
				int dot = column.indexOf('.');
				query.addSelectColumn(Column.getColumn(column.substring(0, dot), column.substring(dot + 1), cols.getJSONObject(i).getString("alias")));
			}
		}
		String sort = definition.optString("sort", null);
		if (sort != null) {
			query.addSortColumn(new SortColumn(Column.getColumn(sort.substring(0, sort.indexOf('.')), sort.substring(sort.indexOf('.') + 1)), true));
		}
		return query;
	}
}
