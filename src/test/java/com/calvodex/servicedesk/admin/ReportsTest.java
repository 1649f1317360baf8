package com.calvodex.servicedesk.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.MSPReportDataUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.test.WebAppTestBase;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReportsTest extends WebAppTestBase {

	private static final String SQL = "select ORG_NAME from AccountDefinition where ORG_ID = ${accountId} or ${accountId} is null";

	@Test
	void reportsRunForTheAccountAndListOnlyVisibleOnes() throws Exception {
		// seeded folders: 1 public, 4 OLA reports
		Long acc = newAccount("Run"), module = insert("ReportModules", "MODULENAME", "Assets", "LICENSEMODULE", "Assets");
		String rep = createId("reports", "report", "{'name':'Accounts','folder':1,'query':'" + SQL + "','owner':4}");
		String ola = createId("reports", "report", "{'name':'OLA','folder':4,'is_public':true}");
		String asset = createId("reports", "report", "{'name':'Assets','folder':1,'is_public':true,'module':" + module + "}");
		String other = createId("reports", "report", "{'name':'Guests','folder':1,'owner':5}");
		String name = AccountUtil.getInstance().getAccountName(acc), path = "/api/v3/reports/" + rep + "/_execute";
		JSONObject run = call("POST", path, "{\"account\":{\"id\":" + acc + "}}", ADMIN).json().getJSONObject("report");
		assertEquals("Accounts for " + name, run.getString("title"));
		assertEquals(List.of(List.of(name)), run.getJSONArray("rows").toList());
		assertEquals(400, call("POST", path, "{\"account\":{\"id\":-1}}", ADMIN).status);
		assertEquals(403, call("POST", "/api/v3/reports/_execute_query", "{\"query\":\"select 1\"}", GUEST).status);
		assertEquals(List.of(List.of(1)), call("POST", "/api/v3/reports/_execute_query", "{\"query\":\"select 1\"}", ADMIN).json().getJSONObject("report").getJSONArray("rows").toList());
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
	void siteTitlesTechniciansAndColumnModules() throws Exception {
		MSPReportDataUtil util = MSPReportDataUtil.getInstance();
		Long acc = newAccount("Report"), site = insert("SDOrganization", "NAME", "Branch");
		insert("AccountSiteMapping", "ACCOUNTID", acc, "SITEID", site);
		assertEquals("Open for " + AccountUtil.getInstance().getAccountName(acc) + " , Branch", util.handleAccountSiteFilterInReportTitle("Open", site.toString(), acc.toString()));
		assertEquals("Open", util.handleAccountSiteFilterInReportTitle("Open", "null", null));
		Long manager = insert("AaaUser", "FIRST_NAME", "manager");
		insert("AaaUserRole", "USER_ID", manager, "ROLE_ID", 4L);
		ServiceDeskUtil.setCurrentUser(manager);
		try {
			assertEquals(List.of(manager), util.getAllAssociatedTechnicians(4L, "request"));
		} finally {
			ServiceDeskUtil.clearCurrentUser();
		}
		Long module = insert("ReportModules", "MODULENAME", "Requests");
		assertEquals(module, util.getColumnModuleID(insert("ReportColumnDetails", "SUBMODULE_ID", insert("ReportSubModules", "MODULE_ID", module))));
		assertNull(util.getColumnModuleID(-1L));
	}
}
