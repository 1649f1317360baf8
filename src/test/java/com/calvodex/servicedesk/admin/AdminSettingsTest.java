package com.calvodex.servicedesk.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MSPAdminSettingsUtil;
import com.calvodex.servicedesk.utils.MSPAdmpIntegUtil;
import com.calvodex.servicedesk.utils.crypto.MSPEncryptionHandlerImpl;
import com.calvodex.servicedesk.webhook.MSPWebHookUtil;
import com.calvodex.test.WebAppTestBase;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calvodex.servicedesk.utils.crypto.SDEncryptionHandlerImpl.*;

class AdminSettingsTest extends WebAppTestBase {

	@AfterEach
	void reset() {
		LicenseStandIn.setLicenseType(null);
		LicenseStandIn.setModules();
		FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI = true;
		ServiceDeskUtil.clearCurrentUser();
	}

	private static List<Object> settings(Long user, String... roles) throws Exception {
		ServiceDeskUtil.setCurrentUser(user);
		return MSPAdminSettingsUtil.getInstance().getAdminHomePageDetails(request(Map.of(), roles)).getJSONArray("admin_settings").toList();
	}

	private static void assertNone(List<Object> ids, String... absent) {
		for (String id : absent) {
			assertFalse(ids.contains(id), id);
		}
	}

	@Test
	void adminHomeListsSettingsByRoleWithoutHiddenFeatures() throws Exception {
		List<Object> ids = settings(4L);
		assertTrue(ids.containsAll(List.of("organizationdetails", "mspsites", "jobSheet", "admin_acntCIfieldicon", "integrationsHomePage", "configureReqAccTab", "jira")));
		assertEquals(1, ids.stream().filter("worklogadditionalcostitems"::equals).count());
		assertNone(ids, "sccmsettings", "webhooks", "chats", "pagescripts", "billRule", "mobiledevicemanagerplus", "account");
		LicenseStandIn.setModules("Assets");
		assertEquals(List.of("configureReqAccTab", "credentialslibrary", "windowsdomainscan", "networkscan", "distributedassetscan", "activedirectory", "ldap", "usergroups"),
				settings(5L, "HelpdeskConfig", "SDAccountAdmin"));
		assertEquals(List.of(), settings(5L, "SDAccountAdmin"));
	}

	@Test
	void editionModulesAndFlagsChangeTheList() throws Exception {
		LicenseStandIn.setEdition(LicenseStandIn.SCP);
		LicenseStandIn.setLicenseType("enterprise");
		LicenseStandIn.setModules("BillingContract", "AutomationBundle");
		FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI = false;
		List<Object> ids = settings(4L);
		assertTrue(ids.containsAll(List.of("billRule", "serviceplan", "topUpPlan", "account", "mobiledevicemanagerplus", "webhooks")));
		assertNone(ids, "mspsites", "accountContract", "admin_acntCIfieldicon", "jira");
	}

	@Test
	void adDomainsAreFilteredByAccountAndAction() throws Exception {
		Long acc = newAccount("ADMP");
		String mine = "Corp" + acc + ".Local", other = "other" + acc + ".local";
		insert("DomainAccountMapping", "ACCOUNTID", acc, "DOMAINID", insert("DomainInfo", "DOMAINNAME", mine.toLowerCase()));
		insert("DomainInfo", "DOMAINNAME", other);
		JSONArray domains = new JSONArray().put(new JSONObject().put("DOMAIN_NAME", mine)).put(new JSONObject().put("DOMAIN_NAME", other));
		JSONObject authInfo = new JSONObject().put("domainNameList", domains).put("domainsVsActionList", new JSONObject().put(mine, "[\"Unlock\"]").put(other, "[\"Unlock\"]"));
		HashMap props = new HashMap(Map.of("accountId", acc.toString()));
		MSPAdmpIntegUtil util = MSPAdmpIntegUtil.getInstance();
		assertEquals(mine, util.getAllowedDomains(authInfo, "unlock", props).getJSONObject(0).getString("DOMAIN_NAME"));
		assertEquals(1, authInfo.getJSONArray("domainNameList").length());
		assertEquals(0, util.getAllowedDomains(authInfo, "reset", props).length());
		assertEquals(2, util.filterDomainForMSP(0L, domains).length());
	}

	@Test
	void cryptTagChangeReEncryptsIntegrationSettingsOnColdStartOnly() throws Exception {
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		String apiKey = config.getGlobalConfigValue("ApiKey", "DesktopCentral");
		boolean cold = PersistenceInitializer.isColdStart();
		try {
			PersistenceInitializer.setColdStart(true);
			new MSPEncryptionHandlerImpl().handleConfiguration(getCryptTag(), "newtag");
			String stored = config.getGlobalConfigValue("ApiKey", "DesktopCentral");
			assertEquals("dc-standin-key", decrypt(stored, "newtag"));
			PersistenceInitializer.setColdStart(false);
			new MSPEncryptionHandlerImpl().handleConfiguration("newtag", getCryptTag());
			assertEquals(stored, config.getGlobalConfigValue("ApiKey", "DesktopCentral"));
		} finally {
			PersistenceInitializer.setColdStart(cold);
			config.setGlobalConfigValue("ApiKey", "DesktopCentral", apiKey);
		}
	}

	@Test
	void webhookTokensAndJobSheetDataCarryAccountFields() throws Exception {
		insert("AccountAdditionalFields", "COLUMNNAME", "UDF_CHAR1", "ALIASNAME", "Manager");
		insert("AccountAdditionalFields", "COLUMNNAME", "UDF_CHAR10", "ALIASNAME", "Region");
		try {
			MSPWebHookUtil util = MSPWebHookUtil.getInstance();
			assertEquals(List.of(11, 10, 9, 7, 0), List.of(util.getTokenLength("AccountName}"), util.getTokenLength("UDF_CHAR10}"), util.getTokenLength("UDF_CHAR1}"),
					util.getTokenLength("Subject}"), util.getTokenLength("Other")));
			Map map = util.getAutoCompleteMap(request(Map.of()), "request");
			assertEquals(List.of("Account", "Region", "Subject"), List.of(map.get("$AccountName"), map.get("$UDF_CHAR10"), map.get("$Subject")));
			Long acc = newAccount("JobSheet"), wo = insert("WorkOrder", "TITLE", "Printer"), task = insert("TaskDetails", "TITLE", "Fix");
			insert("WorkOrderAccountMapping", "WORKORDERID", wo, "ACCOUNTID", acc);
			insert("TaskAccountMapping", "TASKID", task, "ACCOUNTID", acc);
			String name = AccountUtil.getInstance().getAccountName(acc);
			JSONObject data = ok("POST", "/api/v3/requests/" + wo + "/_print_jobsheet", null, ADMIN).getJSONObject("jobsheet");
			assertEquals(List.of(name, "Printer"), List.of(data.get("AccountName"), data.get("Subject")));
			assertTrue(data.has("UDF_CHAR1"));
			assertEquals(name, ok("POST", "/api/v3/tasks/" + task + "/_print_jobsheet", null, ADMIN).getJSONObject("jobsheet").get("Account"));
		} finally {
			DataAccess.delete("AccountAdditionalFields", null);
		}
	}
}
