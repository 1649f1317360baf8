/*
 * Tests of users and technicians over the v3 API: approve, spam and block operations,
 * operation_type filters, role and account lookups, helpdesk instance association, and the mails
 * and roles produced after a save. helpdesk inserts a HelpDeskDetails row directly, and the tests
 * that use it delete it again in finally.
 */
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
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** Users and technicians over the v3 API: convenience operations, filters, lookups and the work after a save. */
class UsersApiTest extends WebAppTestBase {

	/**
	 * Each call takes the next SEQ value, so every row gets its own ID above 5000; the row is
	 * returned so the caller can read its ID and later pass it to delete.
	 */
	static Row helpdesk() throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("HelpDeskDetails");
		row.set("ID", 5000L + SEQ.incrementAndGet());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row;
	}

	/**
	 * Removes the HelpDeskDetails row with the given row's ID.
	 */
	static void delete(Row helpdesk) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdesk.get("ID"), 0));
	}

	/**
	 * Sends a PUT as ADMIN and returns the org_user_status of the first user in the reply.
	 */
	static String status(String path, String input) throws Exception {
		return ok("PUT", "/api/v3/users/" + path, input, ADMIN).getJSONArray("users").getJSONObject(0).getString("org_user_status");
	}

	@Test
	void approveSpamAndBlockChangeTheOrgUserStatus() throws Exception {
		String a = createId("users", "user", "{'name':'ua','org_user_status':'UNAPPROVED'}"), b = createId("users", "user", "{'name':'ub','org_user_status':'UNAPPROVED'}");
		assertEquals("SPAM", status(a + "/_move_to_spam", null));
		// The bulk approve returns both users, including a, which was moved to spam just before;
		// approving a again on its own then fails on org_user_status.
		assertEquals(2, ok("PUT", "/api/v3/users/_approve", "{'ids':[" + a + "," + b + "]}", ADMIN).getJSONArray("users").length());
		assertEquals("org_user_status", failedField(call("PUT", "/api/v3/users/" + a + "/_approve", null, ADMIN)));
		assertEquals("BLOCKED", status(a + "/_block_user", null));
		// Blocking with block false returns the user to APPROVED; blocking user 4 gives 400, and a
		// guest may not mark users as spam.
		assertEquals("APPROVED", status(a + "/_block_user", "{'block':false}"));
		assertEquals(400, call("PUT", "/api/v3/users/4/_block_user", null, ADMIN).status);
		assertEquals(403, call("PUT", "/api/v3/users/" + b + "/_move_to_spam", null, GUEST).status);
	}

	@Test
	void operationTypeFiltersUnapprovedRegisteredAndTechnicianSuggestions() throws Exception {
		String unapproved = unique("un"), registered = unique("reg"), portal = unique("por");
		createId("users", "user", "{'name':'" + unapproved + "','org_user_status':'UNAPPROVED'}");
		createId("users", "user", "{'name':'" + registered + "','login_name':'" + registered + "','password':'p'}");
		createId("users", "user", "{'name':'" + portal + "','account':{'id':" + account() + "}}");
		// The partial value "Unappr" matches the unapproved user; "registered" matches only the
		// user with a login, and technician_suggestions leaves out both the portal user and
		// administrator.
		String found = list("/api/v3/users", "operation_type", "Unappr", ADMIN);
		assertTrue(found.contains(unapproved) && !found.contains(registered), found);
		found = list("/api/v3/users", "operation_type", "registered", ADMIN);
		assertTrue(found.contains(registered) && !found.contains(unapproved) && !found.contains(portal), found);
		found = list("/api/v3/users", "operation_type", "technician_suggestions", ADMIN);
		assertTrue(found.contains(registered) && !found.contains(portal) && !found.contains("|administrator|"), found);
		// An unknown operation_type value is refused on that field.
		assertEquals("operation_type", failedField(call("GET", "/api/v3/users", q("{'list_info':{'search_criteria':{'field':'operation_type','condition':'is','value':'xyz'}}}"), ADMIN)));
	}

	@Test
	void requesterIsGivenTheAccountManagerRole() throws Exception {
		String added = create("users", "user", q("{'name':'am','associated_roles':[{'name':'SDAccountManager'}]}"), ADMIN).getJSONArray("associated_roles").toString();
		assertTrue(added.contains("SDAccountManager"), added);
	}

	@Test
	void solutionOwnerLookupCarriesTheTechniciansAccounts() throws Exception {
		String acc = account();
		technician("[]", acc);
		// The owner lookup returns the technician with the accounts he belongs to.
		JSONArray owners = ok("GET", "/api/v3/solutions/_allowed_values/owner", "{'list_info':{'search_criteria':{'field':'id','condition':'is','value':'" + technicianId + "'}}}", ADMIN).getJSONArray("technicians");
		assertEquals(acc, owners.getJSONObject(0).getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
	}

	@Test
	void roleLookupsLeaveOutTheRolesTheEditionKeepsForItself() throws Exception {
		String portalUser = createId("users", "user", "{'name':'pu','account':{'id':" + account() + "}}");
		String roles = list("/api/v3/users/" + portalUser + "/_allowed_values/associated_roles", null, null, ADMIN);
		// A user with an account is offered ViewWorkLog and SDPointOfContact but not SDAdmin, and
		// a user without an account is offered SDAdmin.
		assertTrue(roles.contains("|ViewWorkLog|") && roles.contains("|SDPointOfContact|") && !roles.contains("|SDAdmin|"), roles);
		assertTrue(list("/api/v3/users/" + createId("users", "user", "{'name':'ou'}") + "/_allowed_values/associated_roles", null, null, ADMIN).contains("|SDAdmin|"));
		roles = list("/api/v3/technicians/4/_allowed_values/associated_roles", null, null, ADMIN);
		// Technician 4 is offered SDAccountAdmin but neither account role, and a technician with
		// role 6 asking about technician 4 is not offered SDAccountAdmin.
		assertTrue(roles.contains("|SDAccountAdmin|") && !roles.contains("|SDAccountManager|") && !roles.contains("|SDPointOfContact|"), roles);
		assertFalse(list("/api/v3/technicians/4/_allowed_values/associated_roles", null, null, technician("[{'id':6}]", account())).contains("|SDAccountAdmin|"));
	}

	@Test
	void accountDepartmentAndDomainLookupsFollowTheCallersAccounts() throws Exception {
		String mine = account(), other = account();
		String tech = technician("[{'id':5}]", mine), path = "/api/v3/technicians/" + technicianId;
		assertEquals(mine, ok("GET", path, null, ADMIN).getJSONObject("technician").getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
		// Asked by the technician, the account lookup lists his own account and not the other one.
		String accounts = ok("GET", path + "/_allowed_values/associated_accounts", "{'list_info':{'row_count':100}}", tech).toString();
		assertTrue(accounts.contains("\"" + mine + "\"") && !accounts.contains("\"" + other + "\""), accounts);
		String site = ok("POST", "/api/v3/accounts/" + mine + "/sites", "{'site':{'name':'" + unique("s") + "'}}", ADMIN).getJSONObject("site").getString("id");
		String dept = unique("d");
		createId("departments", "department", "{'name':'" + dept + "','site':{'id':" + site + "}}");
		assertTrue(list("/api/v3/users/_allowed_values/department", null, null, ADMIN).contains(dept));
		String minesDomain = unique("dm"), othersDomain = unique("do");
		createId("domains", "domain", "{'name':'" + minesDomain + "','sharedaccount':{'id':" + mine + "}}");
		createId("domains", "domain", "{'name':'" + othersDomain + "','sharedaccount':{'id':" + other + "}}");
		// The accountId query limits the domains to those shared with that account.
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
			// A list with an unknown instance id gives 400; the inserted helpdesk row is removed
			// in finally.
			assertEquals(400, call("POST", "/api/v3/technicians/4/_associate_to_instance", q("{'instances':[{'id':1}, {'id':999999}]}"), ADMIN).status);
		} finally {
			delete(helpdesk);
		}
	}

	@Test
	void addedUsersAreMailedAndTypedByTheirAccount() throws Exception {
		String name = unique("new");
		// The mail list is cleared first, so each match below comes from the users created here.
		MailStandIn.sentMessages.clear();
		String id = createId("users", "user", "{'name':'" + name + "','email_id':'n@x','org_user_status':'UNAPPROVED','account':{'id':" + account() + "}}");
		// A new unapproved user in an account produces a mail to administrator@localhost with the
		// user's name in the subject and the address in the body, and is stored as a portal user.
		assertTrue(MailStandIn.sentMessages.stream().anyMatch(m -> m[0].equals("administrator@localhost") && m[1].contains(name) && m[2].contains("n@x")));
		assertTrue(MDHUsers.getInstance().isPortalUser(Long.valueOf(id)));
		createId("users", "user", "{'name':'l','email_id':'l@x','login_name':'" + unique("l") + "','password':'secret'}");
		// A user created with a login gets a mail at its own address whose body contains the
		// password.
		assertTrue(MailStandIn.sentMessages.stream().anyMatch(m -> m[0].equals("l@x") && m[2].contains("secret")));
	}

	@Test
	void loginNewlyEnabledUnderSCPWithHelpdesksGivesTheAccountSDAuthInEach() throws Exception {
		String acc = account();
		String id = createId("users", "user", "{'name':'c','account':{'id':" + acc + "}}");
		Row helpdesk = helpdesk();
		try {
			LicenseStandIn.setEdition(LicenseStandIn.SCP);
			// Under SCP, with the inserted helpdesk present, giving the account's user a login
			// leaves two HelpDeskAccountRole rows for the account.
			ok("PUT", "/api/v3/users/" + id, "{'user':{'login_name':'" + unique("c") + "','password':'p'}}", ADMIN);
			assertEquals(2, DataAccessUtil.getInstance().get("HelpDeskAccountRole", new Criteria(Column.getColumn("HelpDeskAccountRole", "ACCOUNTID"), Long.valueOf(acc), 0)).size("HelpDeskAccountRole"));
		} finally {
			delete(helpdesk);
		}
	}
}
