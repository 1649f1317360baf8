package com.calvodex.servicedesk.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.MSPReportDataUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReportsTest extends AdminTestSupport {

	@Test
	void reportFiltersTitlesAndTechnicians() throws Exception {
		MSPReportDataUtil util = MSPReportDataUtil.getInstance();
		Long acc = account("Report"), site = (Long) add("SDOrganization", "NAME", "Branch").get("ORG_ID");
		add("AccountSiteMapping", "ACCOUNTID", acc, "SITEID", site);
		String name = AccountUtil.getInstance().getAccountName(acc);
		APIReportConfig config = new APIReportConfig("select 1");
		util.updateAccountSiteInAPIReportConfig(config, "NULL", "0");
		assertNull(config.getFilterSiteID());
		assertNull(config.getFilterAccountID());
		util.updateAccountSiteInAPIReportConfig(config, site.toString(), acc.toString());
		assertEquals(List.of(site.toString(), acc.toString()), List.of(config.getFilterSiteID(), config.getFilterAccountID()));
		assertEquals("Open for " + name + " , Branch", util.handleAccountSiteFilterInReportTitle("Open", site.toString(), acc.toString()));
		assertEquals("Open for " + name, util.handleAccountSiteFilterInReportTitle("Open", null, acc.toString()));
		assertEquals("Open", util.handleAccountSiteFilterInReportTitle("Open", "null", null));
		Long manager = (Long) add("AaaUser", "FIRST_NAME", "manager").get("USER_ID");
		add("AaaUserRole", "USER_ID", manager, "ROLE_ID", 4L);
		ServiceDeskUtil.setCurrentUser(manager);
		try {
			assertEquals(List.of(manager), util.getAllAssociatedTechnicians(4L, "request"));
		} finally {
			ServiceDeskUtil.clearCurrentUser();
		}
		assertTrue(util.getAllAssociatedTechnicians(4L, "request").contains(4L));
		Long module = (Long) add("ReportModules", "MODULENAME", "Requests").get("MODULE_ID");
		Long column = (Long) add("ReportColumnDetails", "SUBMODULE_ID", add("ReportSubModules", "MODULE_ID", module).get("SUBMODULE_ID")).get("COLUMN_ID");
		assertEquals(module, util.getColumnModuleID(column));
		assertNull(util.getColumnModuleID(-1L));
	}

	@Test
	void hiddenReportFoldersFollowFeatureFlags() throws Exception {
		FeatureConfigurator.IS_OLA_REPORTS_ENABLED = false;
		try {
			assertTrue(MSPReportDataUtil.getInstance().hideReportFoldersBasedOnModules().containsAll(List.of("ola.reports.folder", "sdp.folder.asset")));
		} finally {
			FeatureConfigurator.IS_OLA_REPORTS_ENABLED = true;
		}
		assertFalse(MSPReportDataUtil.getInstance().hideReportFoldersBasedOnModules().contains("ola.reports.folder"));
	}
}
