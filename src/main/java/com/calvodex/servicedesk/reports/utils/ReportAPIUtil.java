/*
 * Dispatches v3 report operations. Any operation other than execute and execute_query goes to the
 * entity's ReportHandler. The two run operations pick the SQL, check that it starts with select,
 * and build an APIReportConfig whose account and site filters come from the user's stored report
 * properties through the registered ReportDataUtil. run then swaps each placeholder for a bound
 * BIGINT parameter, executes the query on a raw connection and returns column labels and row
 * arrays, to which the title is added.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handlerimpl.ReportHandler;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The v3 API of custom reports (entity "report"): lists and reads within the reports a user may see,
 * and runs them: _execute runs a stored report's SQL, _execute_query (SDAdmin only) the SQL given as
 * input_data "query". ${accountId} and ${siteId} in the SQL are bound to the account and site the
 * run is limited to (null when it is not), ${technicians} to the technicians whose data the user's
 * reports show. A query run may name the report columns it shows ("columns": ids), each of a
 * module the licence holds, and the table alias its request metrics join to
 * ("request_metrics_parent"). The edition's class is registered as "REPORT_API_UTIL".
 */
public class ReportAPIUtil {

	/**
	 * Only these three names are replaced; any other ${...} text reaches the database unchanged.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(accountId|siteId|technicians)\\}");
	private static ReportAPIUtil instance = null;

	public static synchronized ReportAPIUtil getInstance() {
		if (instance == null) {
			Object registered = ServiceDeskUtil.getUtilClassInstance("REPORT_API_UTIL", null);
			instance = registered == null ? new ReportAPIUtil() : (ReportAPIUtil) registered;
		}
		return instance;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String op = apiRequest.convenienceOperationName, sql, title, module = null;
		if (!"execute".equals(op) && !"execute_query".equals(op)) {
			return ((ReportHandler) apiRequest.entity.getHandlerInstance()).handleEntityOperation(apiRequest);
		}
		if ("execute".equals(op)) {
			SelectQuery query = getReportQuery();
			// The id filter is ANDed with the owner-or-public scope, so a report the user may not
			// see is answered with the same 4007 as a missing one.
			query.setCriteria(new Criteria(Column.getColumn("CustomReport", "REPORT_ID"), apiRequest.entityId, QueryConstants.EQUAL).and(getReportScopingCriteria(apiRequest.userId)));
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			if (!dobj.containsTable("CustomReport")) {
				throw new SDPAPIException(4007);
			}
			Row report = dobj.getFirstRow("CustomReport");
			sql = (String) report.get("QUERY");
			title = (String) report.get("REPORT_NAME");
			// The module name is looked up only for stored reports; query runs keep module null
			// when technicians are gathered.
			module = report.get("MODULE_ID") == null ? null : (String) DBUtilities.getInstance().getResultObject("ReportModules", new Criteria(Column.getColumn("ReportModules", "MODULE_ID"), report.get("MODULE_ID"), QueryConstants.EQUAL), "MODULENAME");
		} else {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
				throw new SDPAPIException(4002);
			}
			JSONObject input = apiRequest.inputData.getInputJSON();
			sql = input.optString("query", null);
			title = "Query";
			JSONArray columns = input.optJSONArray("columns");
			// A column with no module, or whose module has no LICENSEMODULE, passes; only a
			// licence module that is not enabled stops the run.
			for (int i = 0; columns != null && i < columns.length(); i++) {
				Long columnModule = ReportDataUtil.getInstance().getColumnModuleID(columns.getLong(i));
				Object licence = columnModule == null ? null : DBUtilities.getInstance().getResultObject("ReportModules", new Criteria(Column.getColumn("ReportModules", "MODULE_ID"), columnModule, QueryConstants.EQUAL), "LICENSEMODULE");
				if (licence != null && !ServiceDeskUtil.getInstance().isModuleEnabled((String) licence)) {
					throw new SDPAPIException(4001, "columns");
				}
			}
			// wo is always allowed, and the registered ReportDataUtil may add more aliases to the
			// list in place. An absent request_metrics_parent is not checked.
			ArrayList<String> aliases = new ArrayList<String>(List.of("wo"));
			ReportDataUtil.getInstance().handleAllowedParentAliasesForRequestMetricsForMSP(aliases);
			if (input.has("request_metrics_parent") && !aliases.contains(input.getString("request_metrics_parent"))) {
				throw new SDPAPIException(4001, "request_metrics_parent");
			}
		}
		// The SQL is trimmed and lowercased before the test, so "  SELECT ..." passes, while a
		// null or non-select query gets 4001 on query.
		if (sql == null || !sql.trim().toLowerCase().startsWith("select")) {
			throw new SDPAPIException("sdp.reports.query.invalid", 4001, "query");
		}
		APIReportConfig config = new APIReportConfig(sql);
		// Properties are keyed by user id, for example "42_siteId". Unless the registered
		// ReportDataUtil copies them into the config, both filters stay null and their
		// placeholders bind SQL NULL.
		ReportDataUtil.getInstance().updateAccountSiteInAPIReportConfig(config, ReportUtil.getInstance().getUserReportProperties(apiRequest.userId + "_siteId"),
				ReportUtil.getInstance().getUserReportProperties(apiRequest.userId + "_accountId"));
		// Technicians are fetched only when the SQL contains the placeholder, so run never touches
		// a null list.
		List technicians = sql.contains("${technicians}") ? ReportDataUtil.getInstance().getAllAssociatedTechnicians(apiRequest.userId, module) : null;
		JSONObject data = run(config, technicians).put("title", ReportDataUtil.getInstance().handleAccountSiteFilterInReportTitle(title, config.getFilterSiteID(), config.getFilterAccountID()));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("report");
		er.setData(data);
		return new APIResult(er);
	}

	/** Columns and rows of the report's SQL, read in a transaction that is rolled back. */
	private static JSONObject run(APIReportConfig config, List technicians) throws Exception {
		List<Object> params = new ArrayList<Object>();
		// replaceAll visits placeholders left to right, so params line up with the question marks.
		// For example, "acc = ${accountId} and t in (${technicians})" with technicians [5, 7]
		// becomes "acc = CAST(? AS BIGINT) and t in (CAST(? AS BIGINT), CAST(? AS BIGINT))" with
		// params [account, 5, 7].
		String sql = PLACEHOLDER.matcher(config.getQuery()).replaceAll(m -> {
			if ("technicians".equals(m.group(1))) {
				params.addAll(technicians);
				// An empty list becomes the literal NULL with no parameter added, so IN (NULL)
				// matches no row.
				return technicians.isEmpty() ? "NULL" : String.join(", ", Collections.nCopies(technicians.size(), "CAST(? AS BIGINT)"));
			}
			String value = "accountId".equals(m.group(1)) ? config.getFilterAccountID() : config.getFilterSiteID();
			// A filter value that is not a number makes Long.valueOf throw before the query runs.
			params.add(value == null ? null : Long.valueOf(value));
			return "CAST(? AS BIGINT)";
		});
		JSONArray columns = new JSONArray(), rows = new JSONArray();
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			// Autocommit is off so that the rollback below undoes whatever the statement changed;
			// the rollback runs before the connection is closed.
			con.setAutoCommit(false);
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				for (int i = 0; i < params.size(); i++) {
					ps.setObject(i + 1, params.get(i));
				}
				ResultSet rs = ps.executeQuery();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					columns.put(rs.getMetaData().getColumnLabel(c));
				}
				while (rs.next()) {
					JSONArray row = new JSONArray();
					// Each row gets one entry per column label, and SQL NULL becomes
					// JSONObject.NULL so every value keeps its position in the array.
					for (int c = 1; c <= columns.length(); c++) {
						row.put(rs.getObject(c) == null ? JSONObject.NULL : rs.getObject(c));
					}
					rows.put(row);
				}
			} finally {
				con.rollback();
			}
		}
		return new JSONObject().put("columns", columns).put("rows", rows);
	}

	/** Reports with their folders. */
	public static SelectQuery getReportQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomReport"));
		query.addSelectColumn(Column.getColumn("CustomReport", "*"));
		// The inner join leaves out reports that have no matching folder row.
		query.addJoin(new Join("CustomReport", "CustomReport_Folder", new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"}, Join.INNER_JOIN));
		return query;
	}

	/** The reports the user may see: their own and the public ones. */
	public Criteria getReportScopingCriteria(Long userId) throws Exception {
		return new Criteria(Column.getColumn("CustomReport", "OWNERID"), userId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CustomReport", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
	}
}
