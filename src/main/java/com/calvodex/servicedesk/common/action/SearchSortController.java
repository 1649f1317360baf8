package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Column search of list views: each request parameter search_&lt;alias&gt; adds "column contains
 * value" to the query.
 */
public class SearchSortController {

	private static Logger logger = Logger.getLogger(SearchSortController.class.getName());
	private static SearchSortController instance = new SearchSortController();

	public static SearchSortController getInstance() {
		return instance;
	}

	/**
	 * The column of an alias is the select column of that alias; aliasMap may name it instead as
	 * {table, column, display alias}, where the select column of the display alias, when the query has
	 * one, holds the text searched (e.g. a user's name for a user id).
	 */
	public void setCriteria(SelectQuery query, ViewContext viewCtx, HashMap aliasMap) {
		HttpServletRequest req = viewCtx.getRequest();
		for (Enumeration<String> names = req.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			String value = req.getParameter(name);
			if (!name.startsWith("search_") || value == null || value.trim().isEmpty()) {
				continue;
			}
			String alias = name.substring("search_".length());
			Column column = null;
			if (aliasMap != null && aliasMap.get(alias) != null) {
				String[] mapped = (String[]) aliasMap.get(alias);
				column = selectColumn(query, mapped[2]);
				column = column == null ? Column.getColumn(mapped[0], mapped[1]) : column;
			} else {
				column = selectColumn(query, alias);
			}
			if (column == null) {
				logger.log(Level.FINE, "No column to search for {0}", alias);
				continue;
			}
			Criteria search = new Criteria(column, value.trim(), QueryConstants.CONTAINS);
			query.setCriteria(query.getCriteria() == null ? search : query.getCriteria().and(search));
		}
	}

	private Column selectColumn(SelectQuery query, String alias) {
		for (Column c : query.getSelectColumns()) {
			if (alias.equalsIgnoreCase(c.getColumnAlias()) && c.getFunction() == null) {
				return Column.getColumn(c.getTableAlias(), c.getColumnName());
			}
		}
		return null;
	}
}
