/*
 * Tests reports through the reports API and MSPReportDataUtil: running a report for an account,
 * ad-hoc queries, which reports are listed, titles with account and site filters, and binding of
 * the technician placeholder. Reports are made through createId or inserted as CustomReport rows,
 * then run with call or ok as different users.
 */
package com.calvodex.servicedesk.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.servicedesk.reports.data.MSPReportDataUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.test.WebAppTestBase;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReportsTest extends WebAppTestBase {

	/**
	 * ${accountId} is bound at run time; the is-null branch lets the same query run with no
	 * account and return every organisation.
	 */
	private static final String SQL = "select ORG_NAME from AccountDefinition where ORG_ID = ${accountId} or ${accountId} is null";

	@Test
	void reportsRunForTheAccountAndListOnlyVisibleOnes() throws Exception {
		// seeded folders: 1 public, 4 OLA reports
		Long acc = newAccount("Run"), module = insert("ReportModules", "MODULENAME", "Assets", "LICENSEMODULE", "Assets");
		String rep = createId("reports", "report", "{'name':'Accounts','folder':1,'query':'" + SQL + "'}");
		String ola = createId("reports", "report", "{'name':'OLA','folder':4,'is_public':true}");
		String asset = createId("reports", "report", "{'name':'Assets','folder':1,'is_public':true,'module':" + module + "}");
		// Owned by user 5 and not marked public, so it belongs to someone other than the admin
		// listing reports.
		String other = createId("reports", "report", "{'name':'Guests','folder':1,'owner':5}");
		String name = AccountUtil.getInstance().getAccountName(acc), path = "/api/v3/reports/" + rep + "/_execute";
		JSONObject run = call("POST", path, "{\"account\":{\"id\":" + acc + "}}", ADMIN).json().getJSONObject("report");
		// Running for an account appends "for <account name>" to the title and binds the id, so
		// the only row is that account's name.
		assertEquals("Accounts for " + name, run.getString("title"));
		assertEquals(List.of(List.of(name)), run.getJSONArray("rows").toList());
		// The unknown account -1 is refused with 400.
		assertEquals(400, call("POST", path, "{\"account\":{\"id\":-1}}", ADMIN).status);
		// Ad-hoc SQL is refused to a guest and runs for the admin, giving the single row [1].
		assertEquals(403, call("POST", "/api/v3/reports/_execute_query", "{\"query\":\"select 1\"}", GUEST).status);
		assertEquals(List.of(List.of(1)), call("POST", "/api/v3/reports/_execute_query", "{\"query\":\"select 1\"}", ADMIN).json().getJSONObject("report").getJSONArray("rows").toList());
		// The OLA flag is off only around the list call and restored in finally; with it off, the
		// OLA folder's report drops out, as do the report tied to the Assets module and the one
		// owned by user 5.
		FeatureConfigurator.IS_OLA_REPORTS_ENABLED = false;
		List<String> ids = new ArrayList<String>();
		try {
			for (Object r : call("GET", "/api/v3/reports", null, ADMIN).json().getJSONArray("reports")) {
				ids.add(String.valueOf(((JSONObject) r).get("id")));
			}
		} finally {
			FeatureConfigurator.IS_OLA_REPORTS_ENABLED = true;
		}
		assertTrue(ids.contains("" + rep), ids.toString());
		assertFalse(ids.contains("" + ola) || ids.contains("" + asset) || ids.contains("" + other), ids.toString());
	}

	@Test
	void siteTitles() throws Exception {
		MSPReportDataUtil util = MSPReportDataUtil.getInstance();
		Long acc = newAccount("Report"), site = insert("SDOrganization", "NAME", "Branch");
		insert("AccountSiteMapping", "ACCOUNTID", acc, "SITEID", site);
		// An account and a site give "<title> for <account> , <site>", with a space before the
		// comma; the site string "null" with a null account leaves the title as it was.
		assertEquals("Open for " + AccountUtil.getInstance().getAccountName(acc) + " , Branch", util.handleAccountSiteFilterInReportTitle("Open", site.toString(), acc.toString()));
		assertEquals("Open", util.handleAccountSiteFilterInReportTitle("Open", "null", null));
	}

	@Test
	void runsBindTheUsersTechniciansAndQueriesCheckColumnModulesAndRequestMetrics() throws Exception {
		long manager = newUser("mgr", true);
		// The manager gets roles 1 and 4; ${technicians} then binds only the manager's own id on
		// the manager's run, while the admin's run holds both 4 and the manager.
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 1), (?, 4)", manager, manager);
		Long rep = insert("CustomReport", "REPORT_NAME", "Techs", "FOLDER_ID", insert("CustomReport_Folder", "FOLDER_NAME", "sdp.folder.request"), "ISPUBLIC", true,
				"QUERY", "select TECHNICIANID from HelpDeskCrew where TECHNICIANID in (${technicians}) order by 1");
		String path = "/api/v3/reports/" + rep + "/_execute";
		assertEquals("[[" + manager + "]]", ok("POST", path, "{}", "mgr" + manager + ":pw").getJSONObject("report").getJSONArray("rows").toString());
		String all = ok("POST", path, "{}", ADMIN).getJSONObject("report").getJSONArray("rows").toString();
		assertTrue(all.contains("[4]") && all.contains("[" + manager + "]"), all);
		// Each column detail hangs off a submodule of a module; only the second module carries the
		// Assets licence module.
		Long requests = insert("ReportColumnDetails", "SUBMODULE_ID", insert("ReportSubModules", "MODULE_ID", insert("ReportModules", "MODULENAME", "Requests")));
		Long assets = insert("ReportColumnDetails", "SUBMODULE_ID", insert("ReportSubModules", "MODULE_ID", insert("ReportModules", "MODULENAME", "Assets", "LICENSEMODULE", "Assets")));
		String query = "{'query':'select 1','request_metrics_parent':'%s','columns':[%s]}";
		// Parent wam with a Requests column passes; an Assets column with parent wo is refused on
		// columns, and parent req is refused on request_metrics_parent.
		ok("POST", "/api/v3/reports/_execute_query", query.formatted("wam", requests), ADMIN);
		assertEquals("columns", failedField(call("POST", "/api/v3/reports/_execute_query", q(query.formatted("wo", assets)), ADMIN)));
		assertEquals("request_metrics_parent", failedField(call("POST", "/api/v3/reports/_execute_query", q(query.formatted("req", requests)), ADMIN)));
	}
}
