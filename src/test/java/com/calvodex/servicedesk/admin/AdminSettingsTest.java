/*
 * Tests the admin home's settings list, the saving of solution permissions, filtering of directory
 * domains, re-encryption of integration settings, and webhook and job sheet tokens. Each test
 * works through HTTP calls to the running application plus direct SQL. Licence edition, type and
 * modules and the flags in FeatureConfigurator are static state. reset runs after each test and
 * puts most of that state back and clears the current user, so later tests see the defaults.
 * settings either signs in as the given user or first builds a technician with chosen roles, then
 * returns the ids in admin_settings.
 */
package com.calvodex.servicedesk.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.crypto.MSPEncryptionHandlerImpl;
import com.calvodex.test.WebAppTestBase;
import java.net.URLEncoder;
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

	/** The admin home's settings of the user (login:password), or of a new technician with the roles. */
	private static List<Object> settings(String user, String... roles) throws Exception {
		// A null user builds a new technician adm<id> with password pw; HelpdeskConfig is inserted
		// only when no role has that name, so repeated calls don't duplicate it, and each named
		// role is linked by a select on its name, so an unknown name links nothing.
		if (user == null) {
			long u = newUser("adm", true);
			sql("INSERT INTO AaaRole (ROLE_ID, NAME) SELECT ?, 'HelpdeskConfig' WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = 'HelpdeskConfig')", id());
			for (String role : roles) {
				sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", u, role);
			}
			user = "adm" + u + ":pw";
		}
		// ok fails the test on an error reply; the returned list holds the setting ids in the
		// order the server sends them.
		return ok(call("GET", "/AdminSettings.do", null, user)).getJSONArray("admin_settings").toList();
	}

	private static void assertNone(List<Object> ids, String... absent) {
		for (String id : absent) {
			assertFalse(ids.contains(id), id);
		}
	}

	@Test
	void adminHomeListsSettingsByRoleWithoutHiddenFeatures() throws Exception {
		List<Object> ids = settings(ADMIN);
		assertTrue(ids.containsAll(List.of("organizationdetails", "mspsites", "jobSheet", "admin_acntCIfieldicon", "integrationsHomePage", "configureReqAccTab", "jira")));
		// worklogadditionalcostitems must appear exactly once, not merely be present.
		assertEquals(1, ids.stream().filter("worklogadditionalcostitems"::equals).count());
		assertNone(ids, "sccmsettings", "webhooks", "chats", "pagescripts", "billRule", "mobiledevicemanagerplus", "account");
		// With only the Assets module licensed, a technician holding HelpdeskConfig and
		// SDAccountAdmin gets exactly these ids in this order, and one holding only SDAccountAdmin
		// gets none.
		LicenseStandIn.setModules("Assets");
		assertEquals(List.of("configureReqAccTab", "credentialslibrary", "windowsdomainscan", "networkscan", "distributedassetscan", "activedirectory", "ldap", "usergroups"),
				settings(null, "HelpdeskConfig", "SDAccountAdmin"));
		assertEquals(List.of(), settings(null, "SDAccountAdmin"));
	}

	@Test
	void switchingSolutionsToTopicGroupsDropsTheirUserGroupSharing() throws Exception {
		String save = "/AdminSettings.do?method=saveSolutionPermission&permission=";
		// Saving usergroup first and then adding a solution share and an all-accounts row for
		// module 1 gives the switch to topicgroup rows to delete.
		ok(call("POST", save + "usergroup", null, ADMIN));
		insert("SolutionUGMapping", "SOLUTIONID", id(), "USERGROUPID", 1L);
		insert("AssociateToAllAccounts", "ENTITYID", id(), "MODULEID", 1L);
		// A guest's switch is refused with 403; the admin's switch must leave both tables empty,
		// checked as one summed count.
		assertEquals(403, call("POST", save + "topicgroup", null, GUEST).status);
		ok(call("POST", save + "topicgroup", null, ADMIN));
		assertEquals(0L, sql("SELECT (SELECT COUNT(*) FROM SolutionUGMapping) + (SELECT COUNT(*) FROM AssociateToAllAccounts WHERE MODULEID = 1)"));
	}

	@Test
	void editionModulesAndFlagsChangeTheList() throws Exception {
		// Edition, licence type, the two modules and the hidden flag together add the billing,
		// plan, account and webhook entries and remove the site and contract entries and the
		// flagged one.
		LicenseStandIn.setEdition(LicenseStandIn.SCP);
		LicenseStandIn.setLicenseType("enterprise");
		LicenseStandIn.setModules("BillingContract", "AutomationBundle");
		FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI = false;
		List<Object> ids = settings(ADMIN);
		assertTrue(ids.containsAll(List.of("billRule", "serviceplan", "topUpPlan", "account", "mobiledevicemanagerplus", "webhooks")));
		assertNone(ids, "mspsites", "accountContract", "admin_acntCIfieldicon", "jira");
	}

	@Test
	void adDomainsAreFilteredByAccountAndAction() throws Exception {
		Long acc = newAccount("ADMP");
		String mine = "Corp" + acc + ".Local", other = "other" + acc + ".local";
		// The mapped domain is stored in lower case while the input uses mixed case, so the match
		// must ignore case; the other domain is stored but mapped to no account.
		insert("DomainAccountMapping", "ACCOUNTID", acc, "DOMAINID", insert("DomainInfo", "DOMAINNAME", mine.toLowerCase()));
		insert("DomainInfo", "DOMAINNAME", other);
		JSONArray domains = new JSONArray().put(new JSONObject().put("DOMAIN_NAME", mine)).put(new JSONObject().put("DOMAIN_NAME", other));
		// Both domains allow only Unlock, while the input asks for unlock, so action names must
		// also be compared ignoring case.
		JSONObject authInfo = new JSONObject().put("domainNameList", domains).put("domainsVsActionList", new JSONObject().put(mine, "[\"Unlock\"]").put(other, "[\"Unlock\"]"));
		String path = "/api/v3/domains/_allowed_domains?accountId=" + acc;
		JSONObject input = new JSONObject().put("authInfo", authInfo).put("action", "unlock");
		assertEquals(List.of(mine), List.of(ok(call("GET", path, input.toString(), ADMIN)).getJSONArray("domains").getJSONObject(0).getString("DOMAIN_NAME")));
		// reset is not an allowed action, so no domain comes back.
		assertEquals(0, ok(call("GET", path, input.put("action", "reset").toString(), ADMIN)).getJSONArray("domains").length());
		// Account 0 in the query lifts the account filter for the admin, giving both domains,
		// while the user made for the account gets one of them.
		assertEquals(2, ok(call("GET", path.replace("" + acc, "0"), input.put("action", "unlock").toString(), ADMIN)).getJSONArray("domains").length());
		String user = "dom" + newUser("dom", false, acc) + ":pw";
		assertEquals(1, ok(call("GET", path.replace("" + acc, "0"), input.toString(), user)).getJSONArray("domains").length());
		// An empty body has no authInfo, which the API reports as code 4012 on that field.
		assertEquals("4012 authInfo", error(call("GET", path, "{}", user)));
	}

	@Test
	void cryptTagChangeReEncryptsIntegrationSettingsOnColdStartOnly() throws Exception {
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		String apiKey = config.getGlobalConfigValue("ApiKey", "DesktopCentral");
		// The stored key and the cold-start flag are both shared with later tests, so the finally
		// block restores them.
		boolean cold = PersistenceInitializer.isColdStart();
		try {
			PersistenceInitializer.setColdStart(true);
			// On a cold start, changing the crypt tag from the current one to newtag re-encrypts
			// the stored key, so decrypting with newtag gives the plain key.
			new MSPEncryptionHandlerImpl().handleConfiguration(getCryptTag(), "newtag");
			String stored = config.getGlobalConfigValue("ApiKey", "DesktopCentral");
			assertEquals("dc-standin-key", decrypt(stored, "newtag"));
			// Outside a cold start, the reverse change must leave the stored value untouched.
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
		// Two additional fields give UDF_CHAR1 the alias Manager and UDF_CHAR10 the alias Region;
		// the finally block deletes every such row.
		insert("AccountAdditionalFields", "COLUMNNAME", "UDF_CHAR1", "ALIASNAME", "Manager");
		insert("AccountAdditionalFields", "COLUMNNAME", "UDF_CHAR10", "ALIASNAME", "Region");
		try {
			JSONObject tokens = ok(call("GET", "/AdminSettings.do?method=webhookTokens&module=request&text=" + URLEncoder.encode("{$AccountName}{$UDF_CHAR10}{$UDF_CHAR1}{$Subject}{$Other}", "UTF-8"), null, ADMIN));
			// The used list keeps the order of the text, tells UDF_CHAR10 apart from its prefix
			// UDF_CHAR1, and drops the unknown $Other.
			assertEquals(List.of("$AccountName", "$UDF_CHAR10", "$UDF_CHAR1", "$Subject"), tokens.getJSONArray("used").toList());
			JSONObject map = tokens.getJSONObject("tokens");
			// Each token maps to its label: the account name token to Account, a UDF column to its
			// alias and the subject to Subject.
			assertEquals(List.of("Account", "Region", "Subject"), List.of(map.get("$AccountName"), map.get("$UDF_CHAR10"), map.get("$Subject")));
			Long acc = newAccount("JobSheet"), wo = insert("WorkOrder", "TITLE", "Printer"), task = insert("TaskDetails", "TITLE", "Fix");
			insert("WorkOrderAccountMapping", "WORKORDERID", wo, "ACCOUNTID", acc);
			insert("TaskAccountMapping", "TASKID", task, "ACCOUNTID", acc);
			String name = AccountUtil.getInstance().getAccountName(acc);
			// A request's job sheet carries the account name and subject plus the UDF column under
			// its own name, while a task's job sheet puts the name under Account.
			JSONObject data = ok("POST", "/api/v3/requests/" + wo + "/_print_jobsheet", null, ADMIN).getJSONObject("jobsheet");
			assertEquals(List.of(name, "Printer"), List.of(data.get("AccountName"), data.get("Subject")));
			assertTrue(data.has("UDF_CHAR1"));
			assertEquals(name, ok("POST", "/api/v3/tasks/" + task + "/_print_jobsheet", null, ADMIN).getJSONObject("jobsheet").get("Account"));
		} finally {
			DataAccess.delete("AccountAdditionalFields", null);
		}
	}
}
