package com.calvodex.sdpod.v3api.account;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.test.WebAppTestBase;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.sql.PreparedStatement;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Accounts, their advisories and sites over /api/v3 (issue 4). */
class AccountsApiTest extends WebAppTestBase {

	static long id() throws Exception {
		return Long.parseLong(DBUtilities.getInstance().getOneValue("SELECT NEXT VALUE FOR SDP_SEQ"));
	}

	static String one(String sql) throws Exception {
		return DBUtilities.getInstance().getOneValue(sql);
	}

	static void sql(String sql, Object... args) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	/** A customer account with one site; returns {account, site}. */
	static long[] account() throws Exception {
		boot();
		long acc = id(), site = id();
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?), (?, ?)", acc, "i4acc" + acc, site, "i4site" + site);
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", acc, "i4acc" + acc);
		sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", site);
		sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", acc, site);
		return new long[]{acc, site};
	}

	/** A user (technician when tech) of the accounts with the roles; returns login:password. */
	static String user(boolean tech, long[] accounts, String... roles) throws Exception {
		long u = id();
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", u, "i4user" + u);
		sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, PASSWORD) VALUES (?, ?, ?, 'pw')", u, u, "i4user" + u);
		sql("INSERT INTO SDUser (USERID, EMAILID) VALUES (?, ?)", u, "i4user" + u + "@localhost");
		if (tech) {
			sql("INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (?)", u);
		}
		for (long acc : accounts) {
			sql("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", u, acc);
		}
		for (String role : roles) {
			sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", u, role);
		}
		return "i4user" + u + ":pw";
	}

	/** The first message of a failed reply: "status_code field" (or fields). */
	static String error(Reply r) {
		JSONObject m = r.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		return m.get("status_code") + " " + m.opt(m.has("field") ? "field" : "fields");
	}

	static JSONObject add(String plural, String entity, String json, String user) throws Exception {
		Reply r = call("POST", "/api/v3/" + plural, "{\"" + entity + "\": " + json + "}", user);
		assertEquals(200, r.status, r.body);
		return r.json().getJSONObject(entity);
	}

	static String ids(JSONArray list) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			ids.append(list.getJSONObject(i).get("id")).append(' ');
		}
		return ids.toString();
	}

	@AfterEach
	void resetLicence() {
		LicenseStandIn.setEdition(null);
	}

	@Test
	void addingAnAccountCreatesItsSuperGroupAndNotifications() throws Exception {
		long acc = Long.parseLong(add("accounts", "account", "{\"name\": \"i4new" + id() + "\"}", ADMIN).getString("id"));
		assertEquals("1", one("SELECT COUNT(*) FROM UserGroupsAccMapping WHERE ISSUPERGROUP AND ACCOUNTID = " + acc));
		assertEquals("1", one("SELECT COUNT(*) FROM NotifyRulesAccountMapping WHERE ACCOUNTID = " + acc));
		long sub = Long.parseLong(add("accounts/" + acc + "/subaccounts", "subaccount", "{\"name\": \"i4sub" + id() + "\"}", ADMIN).getString("id"));
		assertEquals("0", one("SELECT COUNT(*) FROM UserGroupsAccMapping WHERE ACCOUNTID = " + sub));
		assertEquals("1", one("SELECT COUNT(*) FROM NotifyRulesAccountMapping WHERE ACCOUNTID = " + sub));
		LicenseStandIn.setEdition(LicenseStandIn.SCP);
		long scp = Long.parseLong(add("accounts", "account", "{\"name\": \"i4scp" + id() + "\"}", ADMIN).getString("id"));
		assertEquals("1", one("SELECT COUNT(*) FROM UserGroupsAccMapping WHERE ACCOUNTID = " + scp));
		assertEquals("0", one("SELECT COUNT(*) FROM NotifyRulesAccountMapping WHERE ACCOUNTID = " + scp));
	}

	@Test
	void accountValidation() throws Exception {
		String name = "\"name\": \"i4val" + id() + "\"";
		assertEquals("4012 name", error(call("POST", "/api/v3/accounts", "{\"account\": {\"description\": \"x\"}}", ADMIN)));
		assertEquals("4012 name", error(call("POST", "/api/v3/accounts", "{\"account\": {\"name\": \" \"}}", ADMIN)));
		assertEquals("4001 log_logo", error(call("POST", "/api/v3/accounts", "{\"account\": {" + name + ", \"log_logo\": \"Odd\"}}", ADMIN)));
		assertEquals("4001 loginurl", error(call("POST", "/api/v3/accounts", "{\"account\": {" + name + ", \"loginurl\": \"sdpmsp\"}}", ADMIN)));
		String domain = "i4d" + id() + ".com";
		assertEquals("4001 domain_name", error(call("POST", "/api/v3/accounts", "{\"account\": {" + name + ", \"domain_name\": [\"" + domain + "\", \"" + domain + "\"]}}", ADMIN)));
		JSONObject acc = add("accounts", "account", "{" + name + ", \"domain_name\": [\"" + domain + "\"]}", ADMIN);
		assertEquals("Default", acc.getString("log_logo"));
		assertEquals(domain, acc.getJSONArray("domain_name").getString(0));
		assertEquals("4008 domain_name", error(call("POST", "/api/v3/accounts", "{\"account\": {\"name\": \"i4val" + id() + "\", \"domain_name\": [\"" + domain + "\"]}}", ADMIN)));
		String path = "/api/v3/accounts/" + acc.getString("id");
		assertEquals(200, call("PUT", path, "{\"account\": {\"domain_name\": [\"" + domain + "\", \"x" + domain + "\"]}}", ADMIN).status);
		assertEquals("4001 inactive", error(call("PUT", path, "{\"account\": {\"inactive\": true}}", ADMIN)));
		assertEquals("4001 name | supportmailaddress | loginurl | domain_name | loginweburl",
				error(call("PUT", "/api/v3/accounts", "{\"ids\": [" + acc.getString("id") + "], \"account\": {\"name\": \"i4bulk" + id() + "\"}}", ADMIN)));
		sql("UPDATE AccountDefinition SET ISACTIVE = FALSE WHERE ORG_ID = ?", Long.valueOf(acc.getString("id")));
		Reply r = call("PUT", path, "{\"account\": {\"description\": \"y\"}}", ADMIN);
		assertEquals("4007 null", error(r));
		assertTrue(r.body.contains("inactive"), r.body);
	}

	@Test
	void accountFieldsShownByTheUsersRoles() throws Exception {
		long[] a = account();
		sql("UPDATE SDOrganization SET DESCRIPTION = 'about' WHERE ORG_ID = ?", a[0]);
		sql("UPDATE AccountDefinition SET LOGINURL = 'i4login' WHERE ORG_ID = ?", a[0]);
		String path = "/api/v3/accounts/" + a[0];
		JSONObject all = call("GET", path, null, user(true, new long[]{a[0]}, "ViewAccounts")).json().getJSONObject("account");
		assertEquals("i4login", all.getString("loginurl"));
		JSONObject conf = call("GET", path, null, user(true, new long[]{a[0]}, "ViewAccountInfo")).json().getJSONObject("account");
		assertEquals("[description, id, inactive, name]", new java.util.TreeSet<>(conf.keySet()).toString());
		JSONObject plain = call("GET", path, null, user(false, new long[]{a[0]})).json().getJSONObject("account");
		assertEquals("[id, name]", new java.util.TreeSet<>(plain.keySet()).toString());
		assertEquals(404, call("GET", path, null, user(true, new long[]{account()[0]}, "ViewAccounts")).status);
	}

	@Test
	void advisoriesFollowTheEnabledAndShowToRequesterRules() throws Exception {
		long acc = account()[0];
		String path = "/api/v3/accounts/" + acc + "/advisories";
		assertEquals("4012 advisory_message", error(call("POST", path, "{\"advisory\": {\"enabled\": true}}", ADMIN)));
		assertEquals("4001 advisory_message", error(call("POST", path, "{\"advisory\": {\"advisory_message\": \"  \"}}", ADMIN)));
		String shown = add(path.substring(8), "advisory", "{\"advisory_message\": \"all\", \"show_to_requester\": true}", ADMIN).getString("id");
		String techOnly = add(path.substring(8), "advisory", "{\"advisory_message\": \"techs\"}", ADMIN).getString("id");
		String disabled = add(path.substring(8), "advisory", "{\"advisory_message\": \"off\", \"enabled\": false}", ADMIN).getString("id");
		assertEquals(shown + " " + techOnly + " " + disabled + " ", ids(call("GET", path, null, ADMIN).json().getJSONArray("advisories")));
		String tech = user(true, new long[]{acc});
		JSONArray techList = call("GET", path, null, tech).json().getJSONArray("advisories");
		assertEquals(shown + " " + techOnly + " ", ids(techList));
		assertFalse(techList.getJSONObject(0).has("show_to_requester"));
		assertEquals(404, call("GET", path + "/" + disabled, null, tech).status);
		assertEquals(shown + " ", ids(call("GET", path, null, user(false, new long[]{acc})).json().getJSONArray("advisories")));
		assertEquals(403, call("GET", path, null, user(true, new long[]{account()[0]})).status);
		sql("UPDATE AccountDefinition SET ISACTIVE = FALSE WHERE ORG_ID = ?", acc);
		Reply r = call("DELETE", path + "/" + shown, null, ADMIN);
		assertEquals("4007 null", error(r));
		assertEquals("1", one("SELECT COUNT(*) FROM AccountAdvisory WHERE ADVISORYID = " + shown));
	}

	@Test
	void sitesAreScopedToTheUsersAccounts() throws Exception {
		long[] a = account(), b = account();
		String sites = ids(call("GET", "/api/v3/sites", "{\"list_info\": {\"row_count\": 100}}", user(true, new long[]{a[0]})).json().getJSONArray("sites"));
		assertEquals(a[1] + " ", sites);
		String all = ids(call("GET", "/api/v3/sites", "{\"list_info\": {\"row_count\": 1000}}", ADMIN).json().getJSONArray("sites"));
		assertTrue(all.contains(a[1] + " ") && all.contains(b[1] + " "), all);
	}

	@Test
	void referringAccountsOfASitePageSortAndSearch() throws Exception {
		long[] a = account(), b = account(), c = account();
		sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", b[0], a[1]);
		String path = "/api/v3/sites/" + a[1] + "/_referring_accounts";
		JSONArray list = call("GET", path, "{\"list_info\": {\"sort_field\": \"name\"}}", ADMIN).json().getJSONArray("referring_accounts");
		assertEquals(a[0] + " " + b[0] + " ", ids(list));
		assertEquals("i4acc" + a[0], list.getJSONObject(0).getString("name"));
		assertEquals(b[0] + " ", ids(call("GET", path, "{\"list_info\": {\"sort_field\": \"id\", \"start_index\": 2, \"row_count\": 1}}", ADMIN).json().getJSONArray("referring_accounts")));
		String search = "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"like\", \"value\": \"" + b[0] + "\"}}}";
		assertEquals(b[0] + " ", ids(call("GET", path, search, ADMIN).json().getJSONArray("referring_accounts")));
		search = "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"like\", \"value\": \"" + c[0] + "\"}}}";
		assertEquals("", ids(call("GET", path, search, ADMIN).json().getJSONArray("referring_accounts")));
		assertEquals("4007 null", error(call("GET", "/api/v3/sites/_referring_accounts", null, ADMIN)));
	}

	@Test
	void anAccountAddedUnderMSPGetsItsDefaultSite() throws Exception {
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		JSONObject acc = add("accounts", "account", "{\"name\": \"i4msp" + id() + "\", \"default_site\": {\"name\": \"HQ\"}}", ADMIN);
		JSONObject site = acc.getJSONObject("default_site");
		assertEquals("HQ", site.getString("name"));
		assertEquals(site.getString("id"), one("SELECT DEFAULTSITEID FROM AccountDefinition WHERE ORG_ID = " + acc.getString("id")));
		assertEquals(acc.getString("id"), one("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = " + site.getString("id")));
		acc = add("accounts", "account", "{\"name\": \"i4msp" + id() + "\"}", ADMIN);
		assertEquals("Common Site", acc.getJSONObject("default_site").getString("name"));
		assertEquals("4001 default_site", error(call("POST", "/api/v3/accounts", "{\"account\": {\"name\": \"i4msp" + id() + "\", \"default_site\": {\"name\": \" \"}}}", ADMIN)));
	}

	@Test
	void siteRules() throws Exception {
		long[] a = account(), b = account();
		String accountAdmin = user(true, new long[]{a[0]}, "SDAccountAdmin");
		assertEquals(200, call("PUT", "/api/v3/sites/" + a[1], "{\"site\": {\"description\": \"x\"}}", accountAdmin).status);
		assertEquals(403, call("PUT", "/api/v3/sites/" + b[1], "{\"site\": {\"description\": \"x\"}}", accountAdmin).status);
		assertEquals("4008 name", error(call("POST", "/api/v3/sites", "{\"site\": {\"name\": \"i4site" + a[1] + "\", \"account\": {\"id\": " + a[0] + "}}}", ADMIN)));
		add("sites", "site", "{\"name\": \"i4site" + a[1] + "\", \"account\": {\"id\": " + b[0] + "}}", ADMIN);
		assertEquals("4012 account", error(call("POST", "/api/v3/sites", "{\"site\": {\"name\": \"i4x" + id() + "\"}}", ADMIN)));
		assertEquals("4001 [\"account\",\"site\"]", error(call("POST", "/api/v3/site_ip_mappings",
				"{\"site_ip_mapping\": {\"account\": {\"id\": " + a[0] + "}, \"site\": {\"id\": " + b[1] + "}, \"from_ip\": \"10.0.0.1\"}}", ADMIN)));
		add("site_ip_mappings", "site_ip_mapping", "{\"account\": {\"id\": " + a[0] + "}, \"site\": {\"id\": " + a[1] + "}, \"from_ip\": \"10.0.0.1\"}", ADMIN);
	}

	@Test
	void siteNamesCarryTheirAccountForTheWebClientAtAllAccounts() throws Exception {
		long[] a = account();
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/api/v3/sites/" + a[1]).openConnection();
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(ADMIN.getBytes(StandardCharsets.UTF_8)));
		con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		JSONObject site = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("site");
		assertEquals("i4acc" + a[0] + " \u00bb i4site" + a[1], site.getString("name"));
		assertEquals("i4site" + a[1], call("GET", "/api/v3/sites/" + a[1], null, ADMIN).json().getJSONObject("site").getString("name"));
	}

	@Test
	void departmentsShowTheirSitesAccount() throws Exception {
		long[] a = account();
		JSONObject dept = add("departments", "department", "{\"name\": \"i4dept\", \"site\": {\"id\": " + a[1] + "}, \"account\": {\"id\": 1}}", ADMIN);
		assertEquals(String.valueOf(a[0]), dept.getJSONObject("account").getString("id"));
		assertEquals("i4acc" + a[0] + " \u00bb i4site" + a[1] + " \u00bb i4dept", dept.getString("text"));
	}

	@Test
	void domainsAreScopedToTheAccounts() throws Exception {
		long[] a = account(), b = account();
		long own = id(), other = id(), none = id();
		sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, ACCOUNTID) VALUES (?, 'i4own', ?), (?, 'i4other', ?), (?, 'i4none', NULL)", own, a[0], other, b[0], none);
		sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (?, ?), (?, ?)", own, a[0], other, b[0]);
		String tech = user(true, new long[]{a[0]});
		String list = "{\"list_info\": {\"row_count\": 1000}}";
		assertEquals(own + " ", ids(call("GET", "/api/v3/domains", list, tech).json().getJSONArray("domains")));
		assertEquals(other + " ", ids(call("GET", "/api/v3/domains?accountId=" + b[0], list, ADMIN).json().getJSONArray("domains")));
		assertEquals(403, call("GET", "/api/v3/domains?accountId=" + b[0], list, tech).status);
		String all = ids(call("GET", "/api/v3/domains", list, ADMIN).json().getJSONArray("domains"));
		assertTrue(all.contains(own + " ") && all.contains(other + " ") && all.contains(none + " "), all);
	}

	@Test
	void accountFieldsAddedWithoutHelpdesksAreGlobal() throws Exception {
		assertTrue(add("account_udf_fields", "account_udf_field", "{\"name\": \"i4udf" + id() + "\"}", ADMIN).getBoolean("global"));
		assertEquals(403, call("POST", "/api/v3/account_udf_fields", "{\"account_udf_field\": {\"name\": \"i4udf" + id() + "\"}}", user(true, new long[0])).status);
	}
}
