/*
 * Tests accounts, their advisories, sites, site IP mappings, domains and account custom fields
 * over /api/v3 through WebAppTestBase, checking both the replies and database rows read with one()
 * and written with sql(). Helpers build the fixtures: accountSite makes an account with one site,
 * user makes a login bound to given accounts and roles, err turns an ADMIN error into "code
 * field", and ids joins ids each followed by a space so expected lists read "1 2 ". Several tests
 * switch the licence edition with setEdition to MSP or SCP to check behaviour that depends on it.
 */
package com.calvodex.sdpod.v3api.account;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.licence.LicenseStandIn;
import com.calvodex.test.WebAppTestBase;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Accounts, their advisories and sites over /api/v3 (issue 4). */
class AccountsApiTest extends WebAppTestBase {

	/** A customer account with one site; returns {account, site}. */
	static long[] accountSite() throws Exception {
		// Account and site names are the prefix followed by the new id, which later assertions on
		// names such as "i4acc" plus the id rely on.
		long acc = newAccount("i4acc");
		return new long[]{acc, newSite(acc, "i4site")};
	}

	/** A user (technician when tech) of the accounts with the roles; returns login:password. */
	static String user(boolean tech, long[] accounts, String... roles) throws Exception {
		// Roles are granted by name through an insert-select, so an unknown role name adds
		// nothing; the login is "i4user" plus the id, with password "pw".
		long u = newUser("i4user", tech, accounts);
		for (String role : roles) {
			sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", u, role);
		}
		return "i4user" + u + ":pw";
	}

	static String err(String method, String path, String input) throws Exception {
		return error(call(method, path, input, ADMIN));
	}

	static String ids(String path, String input, String user, String key) throws Exception {
		return ids(call("GET", path, input, user).json().getJSONArray(key));
	}

	/**
	 * Each id is followed by a space, so an empty list gives "" and one id x gives "x ".
	 */
	static String ids(JSONArray list) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			ids.append(list.getJSONObject(i).get("id")).append(' ');
		}
		return ids.toString();
	}

	static final String ACC = "/api/v3/accounts";

	@Test
	void addingAnAccountCreatesItsSuperGroupAndNotifications() throws Exception {
		// Counts the notification rule mappings without an account whose content exists; every new
		// account or sub-account should receive that many of its own.
		String defaults = one("SELECT COUNT(*) FROM NotifyRulesAccountMapping m JOIN NotificationContent c ON c.NOTIFICATIONCONTENTID = m.NOTIFICATIONID WHERE m.ACCOUNTID IS NULL OR m.ACCOUNTID = 0");
		long acc = Long.parseLong(create("accounts", "account", "{\"name\": \"i4new" + id() + "\"}", ADMIN).getString("id"));
		assertEquals("1", one("SELECT COUNT(*) FROM UserGroupsAccMapping WHERE ISSUPERGROUP AND ACCOUNTID = " + acc));
		assertEquals(defaults, one("SELECT COUNT(*) FROM NotifyRulesAccountMapping WHERE ACCOUNTID = " + acc));
		// A sub-account gets the default notifications but no group mapping of its own.
		long sub = Long.parseLong(create("accounts/" + acc + "/subaccounts", "subaccount", "{\"name\": \"i4sub" + id() + "\"}", ADMIN).getString("id"));
		assertEquals("0", one("SELECT COUNT(*) FROM UserGroupsAccMapping WHERE ACCOUNTID = " + sub));
		assertEquals(defaults, one("SELECT COUNT(*) FROM NotifyRulesAccountMapping WHERE ACCOUNTID = " + sub));
		LicenseStandIn.setEdition(LicenseStandIn.SCP);
		// Under the SCP edition a new account gets its one group mapping but no notification
		// mappings.
		long scp = Long.parseLong(create("accounts", "account", "{\"name\": \"i4scp" + id() + "\"}", ADMIN).getString("id"));
		assertEquals("1", one("SELECT COUNT(*) FROM UserGroupsAccMapping WHERE ACCOUNTID = " + scp));
		assertEquals("0", one("SELECT COUNT(*) FROM NotifyRulesAccountMapping WHERE ACCOUNTID = " + scp));
	}

	@Test
	void accountValidation() throws Exception {
		String name = "\"name\": \"i4val" + id() + "\"";
		// A blank name counts as missing (4012); an unknown log_logo, a refused loginurl and a
		// domain given twice in one request each give 4001 on that field.
		assertEquals("4012 name", err("POST", ACC, "{\"account\": {\"description\": \"x\"}}"));
		assertEquals("4012 name", err("POST", ACC, "{\"account\": {\"name\": \" \"}}"));
		assertEquals("4001 log_logo", err("POST", ACC, "{\"account\": {" + name + ", \"log_logo\": \"Odd\"}}"));
		assertEquals("4001 loginurl", err("POST", ACC, "{\"account\": {" + name + ", \"loginurl\": \"sdpmsp\"}}"));
		String domain = "i4d" + id() + ".com";
		assertEquals("4001 domain_name", err("POST", ACC, "{\"account\": {" + name + ", \"domain_name\": [\"" + domain + "\", \"" + domain + "\"]}}"));
		JSONObject acc = create("accounts", "account", "{" + name + ", \"domain_name\": [\"" + domain + "\"]}", ADMIN);
		assertEquals("Default", acc.getString("log_logo"));
		assertEquals(domain, acc.getJSONArray("domain_name").getString(0));
		// Reusing the first account's domain for another account gives 4008, while adding a second
		// domain to the same account by PUT succeeds.
		assertEquals("4008 domain_name", err("POST", ACC, "{\"account\": {\"name\": \"i4val" + id() + "\", \"domain_name\": [\"" + domain + "\"]}}"));
		String path = "/api/v3/accounts/" + acc.getString("id");
		assertEquals(200, call("PUT", path, "{\"account\": {\"domain_name\": [\"" + domain + "\", \"x" + domain + "\"]}}", ADMIN).status);
		assertEquals("4001 inactive", err("PUT", path, "{\"account\": {\"inactive\": true}}"));
		// A bulk PUT by ids is refused with 4001, the message listing the fields that cannot be
		// set in bulk.
		assertEquals("4001 name | supportmailaddress | loginurl | domain_name | loginweburl",
				err("PUT", "/api/v3/accounts", "{\"ids\": [" + acc.getString("id") + "], \"account\": {\"name\": \"i4bulk" + id() + "\"}}"));
		// Once the account is inactive in the database, any edit is refused with 4007 and no
		// field.
		sql("UPDATE AccountDefinition SET ISACTIVE = FALSE WHERE ORG_ID = ?", Long.valueOf(acc.getString("id")));
		assertEquals("4007 null", err("PUT", path, "{\"account\": {\"description\": \"y\"}}"));
	}

	@Test
	void accountsAreThoseOfTheHelpdeskAndShowItsPortal() throws Exception {
		String path = ACC + "/" + account();
		// The portal reads "itdesk" in the starting edition and "it" under MSP; moving the
		// account's portal mapping to helpdesk 2 makes it a 404.
		assertEquals("itdesk", ok("GET", path, null, ADMIN).getJSONObject("account").getString("portal"));
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		assertEquals("it", ok("GET", path, null, ADMIN).getJSONObject("account").getString("portal"));
		sql("UPDATE PortalAccounts SET HELPDESKID = 2 WHERE ACCOUNTID = ?", Long.valueOf(path.substring(ACC.length() + 1)));
		assertEquals(404, call("GET", path, null, ADMIN).status);
	}

	@Test
	void accountFieldsShownByTheUsersRoles() throws Exception {
		long[] a = accountSite();
		sql("UPDATE SDOrganization SET DESCRIPTION = 'about' WHERE ORG_ID = ?", a[0]);
		sql("UPDATE AccountDefinition SET LOGINURL = 'i4login' WHERE ORG_ID = ?", a[0]);
		String path = "/api/v3/accounts/" + a[0];
		// ViewAccounts shows every field, including loginurl; ViewAccountInfo only description,
		// id, inactive and name; a non-technician without roles only id and name; a technician of
		// another account gets 404.
		JSONObject all = call("GET", path, null, user(true, new long[]{a[0]}, "ViewAccounts")).json().getJSONObject("account");
		assertEquals("i4login", all.getString("loginurl"));
		JSONObject conf = call("GET", path, null, user(true, new long[]{a[0]}, "ViewAccountInfo")).json().getJSONObject("account");
		assertEquals("[description, id, inactive, name]", new java.util.TreeSet<>(conf.keySet()).toString());
		JSONObject plain = call("GET", path, null, user(false, new long[]{a[0]})).json().getJSONObject("account");
		assertEquals("[id, name]", new java.util.TreeSet<>(plain.keySet()).toString());
		assertEquals(404, call("GET", path, null, user(true, new long[]{accountSite()[0]}, "ViewAccounts")).status);
	}

	@Test
	void advisoriesFollowTheEnabledAndShowToRequesterRules() throws Exception {
		long acc = accountSite()[0];
		String path = "/api/v3/accounts/" + acc + "/advisories";
		assertEquals("4012 advisory_message", err("POST", path, "{\"advisory\": {\"enabled\": true}}"));
		assertEquals("4001 advisory_message", err("POST", path, "{\"advisory\": {\"advisory_message\": \"  \"}}"));
		// substring(8) strips "/api/v3/" to give the path create expects.
		String shown = create(path.substring(8), "advisory", "{\"advisory_message\": \"all\", \"show_to_requester\": true}", ADMIN).getString("id");
		String techOnly = create(path.substring(8), "advisory", "{\"advisory_message\": \"techs\"}", ADMIN).getString("id");
		String disabled = create(path.substring(8), "advisory", "{\"advisory_message\": \"off\", \"enabled\": false}", ADMIN).getString("id");
		// ADMIN sees all three advisories in the order they were added.
		assertEquals(shown + " " + techOnly + " " + disabled + " ", ids(path, null, ADMIN, "advisories"));
		String tech = user(true, new long[]{acc});
		// A technician of the account sees only the enabled ones, without show_to_requester, and
		// gets 404 for the disabled one; a requester sees only the one shown to requesters; a
		// technician of another account gets 403.
		JSONArray techList = call("GET", path, null, tech).json().getJSONArray("advisories");
		assertEquals(shown + " " + techOnly + " ", ids(techList));
		assertFalse(techList.getJSONObject(0).has("show_to_requester"));
		assertEquals(404, call("GET", path + "/" + disabled, null, tech).status);
		assertEquals(shown + " ", ids(path, null, user(false, new long[]{acc}), "advisories"));
		assertEquals(403, call("GET", path, null, user(true, new long[]{accountSite()[0]})).status);
		sql("UPDATE AccountDefinition SET ISACTIVE = FALSE WHERE ORG_ID = ?", acc);
		// Deleting under an inactive account is refused with 4007, and the advisory row stays.
		assertEquals("4007 null", err("DELETE", path + "/" + shown, null));
		assertEquals("1", one("SELECT COUNT(*) FROM AccountAdvisory WHERE ADVISORYID = " + shown));
	}

	@Test
	void sitesAreScopedToTheUsersAccounts() throws Exception {
		long[] a = accountSite();
		// A second account's site is added that must not appear in the technician's list.
		accountSite();
		assertEquals(a[1] + " ", ids("/api/v3/sites", "{\"list_info\": {\"row_count\": 100}}", user(true, new long[]{a[0]}), "sites"));
	}

	@Test
	void referringAccountsOfASitePageSortAndSearch() throws Exception {
		long[] a = accountSite(), b = accountSite(), c = accountSite();
		// Maps the site of a to account b as well, so both accounts refer to it while c does not.
		sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", b[0], a[1]);
		String path = "/api/v3/sites/" + a[1] + "/_referring_accounts";
		assertEquals(a[0] + " " + b[0] + " ", ids(path, "{\"list_info\": {\"sort_field\": \"name\"}}", ADMIN, "referring_accounts"));
		// Sorted by id, start index 2 with one row gives the second referring account, b.
		assertEquals(b[0] + " ", ids(path, "{\"list_info\": {\"sort_field\": \"id\", \"start_index\": 2, \"row_count\": 1}}", ADMIN, "referring_accounts"));
		String search = "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"like\", \"value\": \"" + b[0] + "\"}}}";
		assertEquals(b[0] + " ", ids(path, search, ADMIN, "referring_accounts"));
		search = "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"like\", \"value\": \"" + c[0] + "\"}}}";
		assertEquals("", ids(path, search, ADMIN, "referring_accounts"));
		// Asking for referring accounts without a site id gives 4007.
		assertEquals("4007 null", err("GET", "/api/v3/sites/_referring_accounts", null));
	}

	@Test
	void anAccountAddedUnderMSPGetsItsDefaultSite() throws Exception {
		// Under MSP a given default_site is created with that name, stored as the account's
		// DEFAULTSITEID and mapped to the account; without one the site is named "Common Site"; a
		// blank name gives 4001.
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		JSONObject acc = create("accounts", "account", "{\"name\": \"i4msp" + id() + "\", \"default_site\": {\"name\": \"HQ\"}}", ADMIN);
		JSONObject site = acc.getJSONObject("default_site");
		assertEquals("HQ", site.getString("name"));
		assertEquals(site.getString("id"), one("SELECT DEFAULTSITEID FROM AccountDefinition WHERE ORG_ID = " + acc.getString("id")));
		assertEquals(acc.getString("id"), one("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = " + site.getString("id")));
		acc = create("accounts", "account", "{\"name\": \"i4msp" + id() + "\"}", ADMIN);
		assertEquals("Common Site", acc.getJSONObject("default_site").getString("name"));
		assertEquals("4001 default_site", err("POST", ACC, "{\"account\": {\"name\": \"i4msp" + id() + "\", \"default_site\": {\"name\": \" \"}}}"));
	}

	@Test
	void aRefusedAccountAddLeavesNoAccount() throws Exception {
		String name = "i4ref" + id();
		// The add is refused for a blank site name and, under MSP, for a non-boolean is_default;
		// in both cases no AccountDefinition row with the name remains.
		assertEquals("4001 default_site", err("POST", ACC, "{\"account\": {\"name\": \"" + name + "\", \"default_site\": {\"name\": \" \"}}}"));
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		assertEquals("4001 is_default", err("POST", ACC, "{\"account\": {\"name\": \"" + name + "\", \"default_site\": {\"name\": \"HQ\", \"is_default\": \"x\"}}}"));
		assertEquals("0", one("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_NAME = '" + name + "'"));
	}

	@Test
	void siteRules() throws Exception {
		long[] a = accountSite(), b = accountSite();
		// An SDAccountAdmin of account a may edit a's site (200) but not b's (403).
		String accountAdmin = user(true, new long[]{a[0]}, "SDAccountAdmin");
		assertEquals(200, call("PUT", "/api/v3/sites/" + a[1], "{\"site\": {\"description\": \"x\"}}", accountAdmin).status);
		assertEquals(403, call("PUT", "/api/v3/sites/" + b[1], "{\"site\": {\"description\": \"x\"}}", accountAdmin).status);
		// A PUT giving b's account still replies with a's account, so the site's account is kept.
		assertEquals(String.valueOf(a[0]), ok("PUT", "/api/v3/sites/" + a[1], "{'site': {'account': {'id': " + b[0] + "}}}", ADMIN).getJSONObject("site").getJSONObject("account").getString("id"));
		// Site names are unique per account: the same name gives 4008 under a but is accepted
		// under b.
		assertEquals("4008 name", err("POST", "/api/v3/sites", "{\"site\": {\"name\": \"i4site" + a[1] + "\", \"account\": {\"id\": " + a[0] + "}}}"));
		create("sites", "site", "{\"name\": \"i4site" + a[1] + "\", \"account\": {\"id\": " + b[0] + "}}", ADMIN);
		assertEquals("4012 account", err("POST", "/api/v3/sites", "{\"site\": {\"name\": \"i4x" + id() + "\"}}"));
		// An IP mapping whose site belongs to another account gives 4001 naming both the account
		// and site fields.
		assertEquals("4001 [\"account\",\"site\"]", error(call("POST", "/api/v3/site_ip_mappings",
				"{\"site_ip_mapping\": {\"account\": {\"id\": " + a[0] + "}, \"site\": {\"id\": " + b[1] + "}, \"from_ip\": \"10.0.0.1\"}}", ADMIN)));
		create("site_ip_mappings", "site_ip_mapping", "{\"account\": {\"id\": " + a[0] + "}, \"site\": {\"id\": " + a[1] + "}, \"from_ip\": \"10.0.0.1\"}", ADMIN);
	}

	@Test
	void siteNamesCarryTheirAccountForTheWebClientAtAllAccounts() throws Exception {
		long[] a = accountSite();
		// A raw connection sending X-Requested-With gets the site name prefixed by its account
		// name and a separator, while call() without that header gets the bare site name.
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/api/v3/sites/" + a[1]).openConnection();
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(ADMIN.getBytes(StandardCharsets.UTF_8)));
		con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		JSONObject site = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("site");
		assertEquals("i4acc" + a[0] + " \u00bb i4site" + a[1], site.getString("name"));
		assertEquals("i4site" + a[1], call("GET", "/api/v3/sites/" + a[1], null, ADMIN).json().getJSONObject("site").getString("name"));
	}

	@Test
	void siteLookupOfBusinessRulesCarriesTheAccount() throws Exception {
		long[] a = accountSite();
		String site = "i4acc" + a[0] + " \u00bb i4site" + a[1];
		// The allowed sites for business rule groups, searched by site name with accountId=0, and
		// the site of a newly added group both carry the account prefix.
		assertEquals("|" + site + "|", list("/api/v3/request_business_rule_groups/_allowed_values/site?accountId=0", "name", "i4site" + a[1], ADMIN));
		assertEquals(site, create("request_business_rule_groups", "request_business_rule_group", q("{'name':'" + unique("i4rules") + "','site':{'id':" + a[1] + "}}"), ADMIN).getJSONObject("site").getString("name"));
	}

	@Test
	void departmentsShowTheirSitesAccount() throws Exception {
		long[] a = accountSite();
		// Given account 1 but a site of account a, the department replies with a's account, and
		// its text joins account, site and department names.
		JSONObject dept = create("departments", "department", "{\"name\": \"i4dept\", \"site\": {\"id\": " + a[1] + "}, \"account\": {\"id\": 1}}", ADMIN);
		assertEquals(String.valueOf(a[0]), dept.getJSONObject("account").getString("id"));
		assertEquals("i4acc" + a[0] + " \u00bb i4site" + a[1] + " \u00bb i4dept", dept.getString("text"));
	}

	@Test
	void domainsAreScopedToTheAccounts() throws Exception {
		long[] a = accountSite(), b = accountSite();
		long own = id(), other = id(), none = id();
		// Domain own belongs to a, other to b and none to no account.
		sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, ACCOUNTID) VALUES (?, 'i4own', ?), (?, 'i4other', ?), (?, 'i4none', NULL)", own, a[0], other, b[0], none);
		sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (?, ?), (?, ?)", own, a[0], other, b[0]);
		String tech = user(true, new long[]{a[0]});
		String list = "{\"list_info\": {\"row_count\": 1000}}";
		// A technician of a sees only own; ADMIN filtered to b sees only other; the technician
		// asking for b gets 403; ADMIN unfiltered sees all three.
		assertEquals(own + " ", ids("/api/v3/domains", list, tech, "domains"));
		assertEquals(other + " ", ids("/api/v3/domains?accountId=" + b[0], list, ADMIN, "domains"));
		assertEquals(403, call("GET", "/api/v3/domains?accountId=" + b[0], list, tech).status);
		String all = ids("/api/v3/domains", list, ADMIN, "domains");
		assertTrue(all.contains(own + " ") && all.contains(other + " ") && all.contains(none + " "), all);
	}

	@Test
	void accountFieldsAddedWithoutHelpdesksAreGlobal() throws Exception {
		// An account field added without helpdesks is global; a technician without accounts or
		// roles is refused with 403.
		assertTrue(create("account_udf_fields", "account_udf_field", "{\"name\": \"i4udf" + id() + "\"}", ADMIN).getBoolean("global"));
		assertEquals(403, call("POST", "/api/v3/account_udf_fields", "{\"account_udf_field\": {\"name\": \"i4udf" + id() + "\"}}", user(true, new long[0])).status);
	}

	@Test
	void accountFieldOptionsAddedWithoutHelpdesksAreGlobal() throws Exception {
		String options = "/api/v3/account_udf_fields/" + createId("account_udf_fields", "account_udf_field", "{'name':'i4pick" + id() + "'}") + "/options", gold = "{\"account_udf_option\": {\"value\": \"Gold\"}}";
		// Field options follow the same rule: global when added by ADMIN, 403 for a technician
		// without accounts or roles.
		assertTrue(ok(call("POST", options, gold, ADMIN), "account_udf_option").getBoolean("global"));
		assertEquals(403, call("POST", options, gold, user(true, new long[0])).status);
	}
}
