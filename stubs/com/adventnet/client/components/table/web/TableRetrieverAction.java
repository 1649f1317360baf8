// Stand-in for the maker's web-client framework: the controller of a list view, which gives the query
// (the view's own by default), its criteria and sort; fetchRows runs a query into rows by column alias.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableRetrieverAction {

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return viewCtx.getModel().getSelectQuery();
	}

	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
	}

	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
	}

	/** Called with the fetched rows before they are rendered. */
	public void postModelFetch(ViewContext viewCtx, List<Map<String, Object>> rows) throws Exception {
	}

	/** The query of the view with its criteria and sort. */
	public SelectQuery getViewQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
		setCriteria(query, viewCtx);
		setSortColumn(query, viewCtx);
		return query;
	}

	/** The rows of the query; values by column alias (any case). */
	public static List<Map<String, Object>> fetchRows(SelectQuery query) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, con)) {
			while (ds.next()) {
				Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= ds.getColumnCount(); i++) {
					row.put(ds.getColumnName(i), ds.getValue(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The controller the view names. */
	public static TableRetrieverAction getController(ViewContext viewCtx) throws Exception {
		return (TableRetrieverAction) Class.forName(viewCtx.getModel().getControllerName()).getDeclaredConstructor().newInstance();
	}
}
