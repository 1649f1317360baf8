package com.calvodex.sdpod.v3api.user;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

	static String unique(String prefix) {
		return prefix + SEQ.incrementAndGet();
	}

	/** JSON written with ' for ". */
	static String q(String json) {
		return json.replace('\'', '"');
	}

	static JSONObject ok(String method, String path, String json, String user) throws Exception {
		Reply reply = call(method, path, json == null ? null : q(json), user);
		assertEquals(200, reply.status, reply.body);
		return reply.json();
	}

	static String add(String entity, String plural, String json) throws Exception {
		return ok("POST", "/api/v3/" + plural, "{'" + entity + "':" + json + "}", ADMIN).getJSONObject(entity).getString("id");
	}

	static String account() throws Exception {
		return add("account", "accounts", "{'name':'" + unique("Acc") + "'}");
	}

	static String names(JSONArray records) {
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < records.length(); i++) {
			sb.append(records.getJSONObject(i).optString("name")).append('|');
		}
		return sb.toString();
	}

	/** The names of the records of a list or lookup (100 at most), searched by field is value when given. */
	static String list(String path, String field, String value, String user) throws Exception {
		String search = field == null ? "" : ",'search_criteria':[{'field':'" + field + "','condition':'is','value':'" + value + "'}]";
		JSONObject reply = ok("GET", path, "{'list_info':{'row_count':100" + search + "}}", user);
		return names(reply.getJSONArray(reply.keySet().stream().filter(k -> !k.equals("list_info") && !k.equals("response_status")).findFirst().get()));
	}

	static String failedField(Reply reply) {
		return reply.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field");
	}

	static String technicianId;

	/** A technician with the roles serving the account (its id in technicianId); its login:password. */
	static String technician(String roles, String accountId) throws Exception {
		String login = unique("tech");
		technicianId = add("technician", "technicians", "{'name':'t','login_name':'" + login + "','password':'pw','associated_roles':" + roles + ",'associated_accounts':[{'id':" + accountId + "}]}");
		return login + ":pw";
	}

	static Row helpdesk() throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("HelpDeskDetails");
		row.set("ID", 5000L + SEQ.incrementAndGet());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row;
	}

	static void delete(Row helpdesk) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdesk.get("ID"), 0));
	}

	@AfterEach
	void noLicence() {
		LicenseStandIn.setEdition(null);
	}

	static String status(String path, String input) throws Exception {
		return ok("PUT", "/api/v3/users/" + path, input, ADMIN).getJSONArray("users").getJSONObject(0).getString("org_user_status");
	}

	@Test
	void approveSpamAndBlockChangeTheOrgUserStatus() throws Exception {
		String a = add("user", "users", "{'name':'ua','org_user_status':'UNAPPROVED'}"), b = add("user", "users", "{'name':'ub','org_user_status':'UNAPPROVED'}");
		assertEquals("SPAM", status(a + "/_move_to_spam", null));
		assertEquals(2, ok("PUT", "/api/v3/users/_approve", "{'ids':[" + a + "," + b + "]}", ADMIN).getJSONArray("users").length());
		assertEquals("org_user_status", failedField(call("PUT", "/api/v3/users/" + a + "/_approve", null, ADMIN)));
		assertEquals("BLOCKED", status(a + "/_block_user", null));
		assertEquals("APPROVED", status(a + "/_block_user", "{'block':false}"));
		assertEquals(400, call("PUT", "/api/v3/users/4/_block_user", null, ADMIN).status);
		assertEquals(403, call("PUT", "/api/v3/users/" + b + "/_move_to_spam", null, GUEST).status);
	}

	@Test
	void operationTypeFiltersUnapprovedRegisteredAndTechnicianSuggestions() throws Exception {
		String unapproved = unique("un"), registered = unique("reg"), portal = unique("por");
		add("user", "users", "{'name':'" + unapproved + "','org_user_status':'UNAPPROVED'}");
		add("user", "users", "{'name':'" + registered + "','login_name':'" + registered + "','password':'p'}");
		add("user", "users", "{'name':'" + portal + "','account':{'id':" + account() + "}}");
		String found = list("/api/v3/users", "operation_type", "Unappr", ADMIN);
		assertTrue(found.contains(unapproved) && !found.contains(registered), found);
		found = list("/api/v3/users", "operation_type", "registered", ADMIN);
		assertTrue(found.contains(registered) && !found.contains(unapproved) && !found.contains(portal), found);
		found = list("/api/v3/users", "operation_type", "technician_suggestions", ADMIN);
		assertTrue(found.contains(registered) && !found.contains(portal) && !found.contains("|administrator|"), found);
	}

	@Test
	void roleLookupsLeaveOutTheRolesTheEditionKeepsForItself() throws Exception {
		String portalUser = add("user", "users", "{'name':'pu','account':{'id':" + account() + "}}");
		String roles = list("/api/v3/users/" + portalUser + "/_allowed_values/associated_roles", null, null, ADMIN);
		assertTrue(roles.contains("|ViewWorkLog|") && roles.contains("|SDPointOfContact|") && !roles.contains("|SDAdmin|"), roles);
		assertTrue(list("/api/v3/users/" + add("user", "users", "{'name':'ou'}") + "/_allowed_values/associated_roles", null, null, ADMIN).contains("|SDAdmin|"));
		roles = list("/api/v3/technicians/4/_allowed_values/associated_roles", null, null, ADMIN);
		assertTrue(roles.contains("|SDAccountAdmin|") && !roles.contains("|SDAccountManager|") && !roles.contains("|SDPointOfContact|"), roles);
		assertFalse(list("/api/v3/technicians/4/_allowed_values/associated_roles", null, null, technician("[{'id':6}]", account())).contains("|SDAccountAdmin|"));
	}

	@Test
	void accountDepartmentAndDomainLookupsFollowTheCallersAccounts() throws Exception {
		String mine = account(), other = account();
		String tech = technician("[{'id':5}]", mine), path = "/api/v3/technicians/" + technicianId;
		assertEquals(mine, ok("GET", path, null, ADMIN).getJSONObject("technician").getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
		String accounts = ok("GET", path + "/_allowed_values/associated_accounts", "{'list_info':{'row_count':100}}", tech).toString();
		assertTrue(accounts.contains("\"" + mine + "\"") && !accounts.contains("\"" + other + "\""), accounts);
		String site = ok("POST", "/api/v3/accounts/" + mine + "/sites", "{'site':{'name':'" + unique("s") + "'}}", ADMIN).getJSONObject("site").getString("id");
		String dept = unique("d");
		add("department", "departments", "{'name':'" + dept + "','site':{'id':" + site + "}}");
		assertTrue(list("/api/v3/users/_allowed_values/department", null, null, ADMIN).contains(dept));
		String minesDomain = unique("dm"), othersDomain = unique("do");
		add("domain", "domains", "{'name':'" + minesDomain + "','sharedaccount':{'id':" + mine + "}}");
		add("domain", "domains", "{'name':'" + othersDomain + "','sharedaccount':{'id':" + other + "}}");
		String domains = list("/api/v3/users/_allowed_values/all_domain?accountId=" + mine, null, null, ADMIN);
		assertTrue(domains.contains(minesDomain) && !domains.contains(othersDomain), domains);
	}

	@Test
	void technicianIsAssociatedToHelpdeskInstances() throws Exception {
		Row helpdesk = helpdesk();
		String instance = "{'instances':[{'id':" + helpdesk.get("ID") + "}]}";
		try {
			JSONArray instances = ok("POST", "/api/v3/technicians/4/_associate_to_instance", instance, ADMIN).getJSONObject("technician").getJSONArray("instances");
			assertTrue(instances.toString().contains("\"" + helpdesk.get("ID") + "\""));
			assertEquals(400, call("POST", "/api/v3/technicians/4/_associate_to_instance", q("{'instances':[{'id':1}, {'id':999999}]}"), ADMIN).status);
		} finally {
			delete(helpdesk);
		}
	}

	@Test
	void addedUsersAreMailedAndTypedByTheirAccount() throws Exception {
		String name = unique("new");
		MailStandIn.sentMessages.clear();
		String id = add("user", "users", "{'name':'" + name + "','email_id':'n@x','org_user_status':'UNAPPROVED','account':{'id':" + account() + "}}");
		assertTrue(MailStandIn.sentMessages.stream().anyMatch(m -> m[0].equals("administrator@localhost") && m[1].contains(name) && m[2].contains("n@x")));
		assertTrue(MDHUsers.getInstance().isPortalUser(Long.valueOf(id)));
		add("user", "users", "{'name':'l','email_id':'l@x','login_name':'" + unique("l") + "','password':'secret'}");
		assertTrue(MailStandIn.sentMessages.stream().anyMatch(m -> m[0].equals("l@x") && m[2].contains("secret")));
	}

	@Test
	void loginNewlyEnabledUnderSCPWithHelpdesksGivesTheAccountSDAuthInEach() throws Exception {
		String acc = account();
		String id = add("user", "users", "{'name':'c','account':{'id':" + acc + "}}");
		Row helpdesk = helpdesk();
		try {
			LicenseStandIn.setEdition(LicenseStandIn.SCP);
			ok("PUT", "/api/v3/users/" + id, "{'user':{'login_name':'" + unique("c") + "','password':'p'}}", ADMIN);
			assertEquals(2, DataAccessUtil.getInstance().get("HelpDeskAccountRole", new Criteria(Column.getColumn("HelpDeskAccountRole", "ACCOUNTID"), Long.valueOf(acc), 0)).size("HelpDeskAccountRole"));
		} finally {
			delete(helpdesk);
		}
	}
}
