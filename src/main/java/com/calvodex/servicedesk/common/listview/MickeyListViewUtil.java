package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Export of list views: the view's query, as its controller builds it and getModifiedQuery changes
 * it, written as CSV with a column per select column alias.
 */
public class MickeyListViewUtil {

	/** The util of the edition: the class registered as MickeyListViewUtil, else this one. */
	public static MickeyListViewUtil getInstance() throws Exception {
		Object util = ServiceDeskUtil.getUtilClassInstance("MickeyListViewUtil", null);
		return util == null ? new MickeyListViewUtil() : (MickeyListViewUtil) util;
	}

	/** Whether the view (stateData "_VN") exists to be exported. */
	public boolean canExport(String viewName) {
		return ViewModel.getViewModel(viewName) != null;
	}

	public void export(HttpServletRequest req, HttpServletResponse res, String format, JSONObject stateData) throws Exception {
		String viewName = stateData.optString("_VN");
		if (!canExport(viewName) || !"csv".equalsIgnoreCase(format) || !ViewModel.getViewModel(viewName).isAllowed(req)) {
			throw new Exception("Cannot export " + viewName + " as " + format);
		}
		ViewContext viewCtx = new ViewContext(ViewModel.getViewModel(viewName), req);
		SelectQuery query = getModifiedQuery(TableRetrieverAction.getController(viewCtx).getViewQuery(viewCtx));
		List<Map<String, Object>> rows = TableRetrieverAction.fetchRows(query);
		res.setContentType("text/csv; charset=UTF-8");
		res.setHeader("Content-Disposition", "attachment; filename=\"" + viewName + ".csv\"");
		PrintWriter out = res.getWriter();
		List<Column> columns = query.getSelectColumns();
		for (int i = 0; i < columns.size(); i++) {
			out.print((i > 0 ? "," : "") + csv(columns.get(i).getColumnAlias()));
		}
		out.print("\r\n");
		for (Map<String, Object> row : rows) {
			for (int i = 0; i < columns.size(); i++) {
				out.print((i > 0 ? "," : "") + csv(row.get(columns.get(i).getColumnAlias())));
			}
			out.print("\r\n");
		}
		out.flush();
	}

	/** The query of a list or export as the edition changes it. */
	public SelectQuery getModifiedQuery(SelectQuery listQuery) throws Exception {
		return listQuery;
	}

	private static String csv(Object value) {
		String s = value == null ? "" : value.toString();
		return s.matches("(?s).*[,\"\r\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}
}
