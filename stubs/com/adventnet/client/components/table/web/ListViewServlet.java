// Stand-in for the maker's web-client framework: renders the view named by the path (/listview/<ViewName>)
// as an HTML table, to the roles the view names. The view's controller gives the query; each column's transformer renders its header
// and cells (VALUE, with LINK and CSSCLASS when set); a column it finds not renderable is left out.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListViewServlet extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ViewModel model = ViewModel.getViewModel(req.getPathInfo() == null ? null : req.getPathInfo().substring(1));
		if (model == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "No such view");
			return;
		}
		if (!model.isAllowed(req)) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		ViewContext viewCtx = new ViewContext(model, req);
		StringBuilder head = new StringBuilder(), body = new StringBuilder();
		try {
			TableRetrieverAction controller = TableRetrieverAction.getController(viewCtx);
			List<Map<String, Object>> rows = TableRetrieverAction.fetchRows(controller.getViewQuery(viewCtx));
			controller.postModelFetch(viewCtx, rows);
			List<Row> columns = new ArrayList<Row>();
			List<DefaultTransformer> transformers = new ArrayList<DefaultTransformer>();
			for (Row column : model.getColumnConfigRows()) {
				DefaultTransformer t = (DefaultTransformer) Class.forName((String) column.get("TRANSFORMER")).getDeclaredConstructor().newInstance();
				DefaultTransformerContext ctx = new DefaultTransformerContext(viewCtx, column, null);
				if (Boolean.TRUE.equals(column.get("VISIBLE")) && t.checkIfColumnRendererable(ctx)) {
					t.renderHeader(ctx);
					head.append("<th>").append(ctx.getRenderedAttributes().get("VALUE")).append("</th>");
					columns.add(column);
					transformers.add(t);
				}
			}
			for (Map<String, Object> row : rows) {
				body.append("<tr>");
				for (int i = 0; i < columns.size(); i++) {
					DefaultTransformerContext ctx = new DefaultTransformerContext(viewCtx, columns.get(i), row);
					transformers.get(i).renderCell(ctx);
					Map attrs = ctx.getRenderedAttributes();
					Object value = attrs.get("VALUE") == null ? "" : attrs.get("VALUE");
					body.append(attrs.get("CSSCLASS") == null ? "<td>" : "<td class=\"" + WebClientUtil.getEscapedStringForForm(attrs.get("CSSCLASS").toString()) + "\">");
					body.append(attrs.get("LINK") == null ? value : "<a href=\"" + WebClientUtil.getEscapedStringForForm(attrs.get("LINK").toString()) + "\">" + value + "</a>").append("</td>");
				}
				body.append("</tr>\n");
			}
		} catch (Exception e) {
			throw new ServletException("Cannot render the view " + model.getViewName(), e);
		}
		Object props = req.getAttribute("custom_listViewProps" + viewCtx.getUniqueId());
		res.setContentType("text/html; charset=UTF-8");
		res.getWriter().write("<table class=\"listview\" id=\"" + model.getViewName() + "\"" + (props == null ? "" : " data-props=\"" + WebClientUtil.getEscapedStringForForm(props.toString()) + "\"")
				+ ">\n<thead><tr>" + head + "</tr></thead>\n<tbody>\n" + body + "</tbody>\n</table>\n");
	}
}
