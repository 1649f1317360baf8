package com.calvodex.sdpod.v3api.user;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mail.MailStandIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.test.WebAppTestBase;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Users and technicians over the v3 API: convenience operations, filters, lookups and the work after a save. */
class UsersApiTest extends WebAppTestBase {

	private static final AtomicInteger SEQ = new AtomicInteger();

	static String unique(String prefix) {
		return prefix + System.nanoTime() % 100000000 + "_" + SEQ.incrementAndGet();
	}

	static JSONObject ok(Reply reply) {
		assertEquals(200, reply.status, reply.body);
		return reply.json();
	}

	static String add(String entity, String plural, String json) throws Exception {
		return ok(call("POST", "/api/v3/" + plural, "{\"" + entity + "\":" + json + "}", ADMIN)).getJSONObject(entity).getString("id");
	}

	static String account() throws Exception {
		return add("account", "accounts", "{\"name\":\"" + unique("Acc") + "\"}");
	}

	static String names(JSONArray records) {
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < records.length(); i++) {
			sb.append(records.getJSONObject(i).optString("name")).append('|');
		}
		return sb.toString();
	}

	static JSONArray list(String path, String field, String value, String user) throws Exception {
		String search = field == null ? "{}" : "{\"search_criteria\":[{\"field\":\"" + field + "\",\"condition\":\"is\",\"value\":\"" + value + "\"}]}";
		JSONObject reply = ok(call("GET", path, "{\"list_info\":{\"row_count\":100," + search.substring(1, search.length() - 1) + "}}", user));
		return reply.getJSONArray(reply.keySet().stream().filter(k -> !k.equals("list_info") && !k.equals("response_status")).findFirst().get());
	}

	@AfterEach
	void noLicence() {
		LicenseStandIn.setEdition(null);
	}

	@Test
	void approveSpamAndBlockChangeTheOrgUserStatus() throws Exception {
		String a = add("user", "users", "{\"name\":\"" + unique("ua") + "\",\"org_user_status\":\"UNAPPROVED\"}");
		String b = add("user", "users", "{\"name\":\"" + unique("ub") + "\",\"org_user_status\":\"UNAPPROVED\"}");
		assertEquals("SPAM", ok(call("PUT", "/api/v3/users/" + a + "/_move_to_spam", null, ADMIN)).getJSONArray("users").getJSONObject(0).getString("org_user_status"));
		assertEquals(2, ok(call("PUT", "/api/v3/users/_approve", "{\"ids\":[" + a + "," + b + "]}", ADMIN)).getJSONArray("users").length());
		Reply again = call("PUT", "/api/v3/users/" + a + "/_approve", null, ADMIN);
		assertEquals(400, again.status);
		assertEquals("org_user_status", again.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		assertEquals("BLOCKED", ok(call("PUT", "/api/v3/users/" + a + "/_block_user", null, ADMIN)).getJSONArray("users").getJSONObject(0).getString("org_user_status"));
		assertEquals("APPROVED", ok(call("PUT", "/api/v3/users/" + a + "/_block_user", "{\"block\":false}", ADMIN)).getJSONArray("users").getJSONObject(0).getString("org_user_status"));
		assertEquals(400, call("PUT", "/api/v3/users/4/_block_user", null, ADMIN).status);
		assertEquals(403, call("PUT", "/api/v3/users/" + b + "/_move_to_spam", null, GUEST).status);
	}

	@Test
	void operationTypeFiltersUnapprovedRegisteredAndTechnicianSuggestions() throws Exception {
		String customer = account();
		String unapproved = unique("un"), registered = unique("reg"), portal = unique("por");
		add("user", "users", "{\"name\":\"" + unapproved + "\",\"org_user_status\":\"UNAPPROVED\"}");
		add("user", "users", "{\"name\":\"" + registered + "\",\"login_name\":\"" + registered + "\",\"password\":\"p\"}");
		add("user", "users", "{\"name\":\"" + portal + "\",\"account\":{\"id\":" + customer + "}}");
		String unapprovedList = names(list("/api/v3/users", "operation_type", "Unappr", ADMIN));
		assertTrue(unapprovedList.contains(unapproved) && !unapprovedList.contains(registered), unapprovedList);
		String registeredList = names(list("/api/v3/users", "operation_type", "registered", ADMIN));
		assertTrue(registeredList.contains(registered) && !registeredList.contains(unapproved) && !registeredList.contains(portal), registeredList);
		String suggestions = names(list("/api/v3/users", "operation_type", "technician_suggestions", ADMIN));
		assertTrue(suggestions.contains(registered) && !suggestions.contains(portal) && !suggestions.contains("|administrator|"), suggestions);
	}

	@Test
	void roleLookupsLeaveOutTheRolesTheEditionKeepsForItself() throws Exception {
		String portalUser = add("user", "users", "{\"name\":\"" + unique("pu") + "\",\"account\":{\"id\":" + account() + "}}");
		assertTrue(MDHUsers.getInstance().isPortalRequester(Long.valueOf(portalUser)));
		String portalRoles = names(ok(call("GET", "/api/v3/users/" + portalUser + "/_allowed_values/associated_roles", null, ADMIN)).getJSONArray("roles"));
		assertTrue(portalRoles.contains("|ViewWorkLog|") && portalRoles.contains("|SDPointOfContact|") && !portalRoles.contains("|SDAdmin|"), portalRoles);
		String orgUser = add("user", "users", "{\"name\":\"" + unique("ou") + "\"}");
		assertTrue(names(ok(call("GET", "/api/v3/users/" + orgUser + "/_allowed_values/associated_roles", null, ADMIN)).getJSONArray("roles")).contains("|SDAdmin|"));
		assertEquals(400, call("PUT", "/api/v3/users/" + portalUser, "{\"user\":{\"associated_roles\":[{\"id\":1}]}}", ADMIN).status);
		String techRoles = names(ok(call("GET", "/api/v3/technicians/4/_allowed_values/associated_roles", null, ADMIN)).getJSONArray("roles"));
		assertTrue(techRoles.contains("|SDAccountAdmin|") && !techRoles.contains("|SDAccountManager|") && !techRoles.contains("|SDPointOfContact|"), techRoles);
		String siteAdmin = technician("[{\"id\":6}]", account());
		String siteAdminRoles = names(ok(call("GET", "/api/v3/technicians/4/_allowed_values/associated_roles", null, siteAdmin)).getJSONArray("roles"));
		assertFalse(siteAdminRoles.contains("|SDAccountAdmin|"), siteAdminRoles);
	}

	/** A technician with the roles, serving the account; returns its login:password. */
	static String technician(String roles, String accountId) throws Exception {
		String login = unique("tech");
		add("technician", "technicians", "{\"name\":\"" + login + "\",\"login_name\":\"" + login + "\",\"password\":\"pw\",\"associated_roles\":" + roles
				+ ",\"associated_accounts\":[{\"id\":" + accountId + "}]}");
		return login + ":pw";
	}

	@Test
	void accountDepartmentAndDomainLookupsFollowTheCallersAccounts() throws Exception {
		String mine = account(), other = account();
		String tech = technician("[{\"id\":5}]", mine);
		String techId = ok(call("GET", "/api/v3/technicians", "{\"list_info\":{\"search_criteria\":[{\"field\":\"login_name\",\"condition\":\"is\",\"value\":\"" + tech.split(":")[0] + "\"}]}}", ADMIN))
				.getJSONArray("technicians").getJSONObject(0).getString("id");
		JSONArray associated = ok(call("GET", "/api/v3/technicians/" + techId, null, ADMIN)).getJSONObject("technician").getJSONArray("associated_accounts");
		assertEquals(mine, associated.getJSONObject(0).getString("id"));
		String accounts = ok(call("GET", "/api/v3/technicians/" + techId + "/_allowed_values/associated_accounts", "{\"list_info\":{\"row_count\":100}}", tech)).getJSONArray("accounts").toString();
		assertTrue(accounts.contains("\"" + mine + "\"") && !accounts.contains("\"" + other + "\""), accounts);
		String site = ok(call("POST", "/api/v3/accounts/" + mine + "/sites", "{\"site\":{\"name\":\"" + unique("s") + "\"}}", ADMIN)).getJSONObject("site").getString("id");
		String dept = unique("d");
		add("department", "departments", "{\"name\":\"" + dept + "\",\"site\":{\"id\":" + site + "}}");
		assertTrue(names(ok(call("GET", "/api/v3/users/_allowed_values/department", "{\"list_info\":{\"row_count\":100}}", ADMIN)).getJSONArray("departments")).contains(dept));
		String minesDomain = unique("dm"), othersDomain = unique("do");
		add("domain", "domains", "{\"name\":\"" + minesDomain + "\",\"sharedaccount\":{\"id\":" + mine + "}}");
		add("domain", "domains", "{\"name\":\"" + othersDomain + "\",\"sharedaccount\":{\"id\":" + other + "}}");
		String domains = names(ok(call("GET", "/api/v3/users/_allowed_values/all_domain?accountId=" + mine, "{\"list_info\":{\"row_count\":100}}", ADMIN)).getJSONArray("domains"));
		assertTrue(domains.contains(minesDomain) && !domains.contains(othersDomain), domains);
	}

	@Test
	void technicianIsAssociatedToHelpdeskInstances() throws Exception {
		Row helpdesk = helpdesk();
		try {
			String id = helpdesk.get("ID").toString();
			JSONObject reply = ok(call("POST", "/api/v3/technicians/4/_associate_to_instance", "{\"instances\":[{\"id\":" + id + "}]}", ADMIN));
			assertTrue(reply.getJSONObject("technician").getJSONArray("instances").toString().contains("\"" + id + "\""));
			assertEquals(400, call("POST", "/api/v3/technicians/4/_associate_to_instance", "{\"instances\":[{\"id\":999999}]}", ADMIN).status);
			assertEquals(404, call("POST", "/api/v3/technicians/5/_associate_to_instance", "{\"instances\":[{\"id\":" + id + "}]}", ADMIN).status);
		} finally {
			DataAccessUtil.getInstance().delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("HelpDeskDetails", "ID"), helpdesk.get("ID"), 0));
		}
	}

	static Row helpdesk() throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("HelpDeskDetails");
		row.set("ID", DataAccessUtil.getInstance().get("HelpDeskDetails", null).size("HelpDeskDetails") + 100L + SEQ.incrementAndGet());
		row.set("NAME", unique("HD"));
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row;
	}

	@Test
	void unapprovedRequesterIsMailedToTheAdministratorsAndPortalUsersAreTyped() throws Exception {
		String name = unique("new");
		MailStandIn.sentMessages.clear();
		String id = add("user", "users", "{\"name\":\"" + name + "\",\"email_id\":\"n@x\",\"org_user_status\":\"UNAPPROVED\",\"account\":{\"id\":" + account() + "}}");
		assertTrue(MailStandIn.sentMessages.stream().anyMatch(m -> m[0].equals("administrator@localhost") && m[1].contains(name) && m[2].contains("n@x")));
		assertTrue(MDHUsers.getInstance().isPortalUser(Long.valueOf(id)));
		add("user", "users", "{\"name\":\"" + unique("l") + "\",\"email_id\":\"l@x\",\"login_name\":\"" + unique("l") + "\",\"password\":\"secret\"}");
		assertTrue(MailStandIn.sentMessages.stream().anyMatch(m -> m[0].equals("l@x") && m[2].contains("secret")));
	}

	@Test
	void loginNewlyEnabledUnderSCPWithHelpdesksGivesTheAccountSDAuthInEach() throws Exception {
		String acc = account();
		String id = add("user", "users", "{\"name\":\"" + unique("c") + "\",\"account\":{\"id\":" + acc + "}}");
		Row helpdesk = helpdesk();
		try {
			LicenseStandIn.setEdition(LicenseStandIn.SCP);
			ok(call("PUT", "/api/v3/users/" + id, "{\"user\":{\"login_name\":\"" + unique("c") + "\",\"password\":\"p\"}}", ADMIN));
			DataObject roles = DataAccessUtil.getInstance().get("HelpDeskAccountRole", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("HelpDeskAccountRole", "ACCOUNTID"), Long.valueOf(acc), 0));
			assertEquals(2, roles.size("HelpDeskAccountRole"));
		} finally {
			DataAccessUtil.getInstance().delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("HelpDeskDetails", "ID"), helpdesk.get("ID"), 0));
		}
	}
}
