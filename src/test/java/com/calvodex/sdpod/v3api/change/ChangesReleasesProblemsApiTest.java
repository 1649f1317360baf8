/*
 * Tests, through the v3 REST API plus direct SQL seeding, that changes, releases, problems,
 * problem worklogs and CI relationships keep to one account. A single @BeforeAll fills static
 * fields that every test shares: two accounts with one site each, a requester of each, two
 * technician-flagged users of A, and CIs of A, B and account id 1. Each test then builds its own
 * changes, problems, requests and templates on top of that data. Most calls go as ADMIN, and the
 * refusals are checked by the input field that failedField returns.
 */
package com.calvodex.sdpod.v3api.change;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.test.WebAppTestBase;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Changes, releases, problems and CI relationships of accounts A and B (a site each); users of A and B, a technician and an account manager of A. */
class ChangesReleasesProblemsApiTest extends WebAppTestBase {

	/**
	 * Assigned only in data(), so tests may add rows but must not change these ids.
	 */
	static long accA, accB, siteA, siteB, reqA, reqB, techA, amA, ciA, ciB, ciM;

	@BeforeAll
	static void data() throws Exception {
		// Both accounts get the same name prefix; the allowed-values check in
		// releaseTemplatesServeAllOrSomeAccounts expects the stored name to be that prefix
		// followed by the account id.
		accA = newAccount("i10acc");
		accB = newAccount("i10acc");
		siteA = newSite(accA, "i10site");
		siteB = newSite(accB, "i10site");
		// All users get prefix u so that as() can log in as u<id>; the flag is true only for techA
		// and amA.
		reqA = newUser("u", false, accA);
		reqB = newUser("u", false, accB);
		techA = newUser("u", true, accA);
		amA = newUser("u", true, accA);
		// This extra role row is the only difference between amA and techA.
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 4)", amA);
		ciA = ci(accA);
		ciB = ci(accB);
		// ciM is given account id 1, which is neither A nor B; the CI-relationship test expects a
		// link from A's CI to it to succeed while a link to B's CI is refused.
		ciM = ci(1L);
	}

	static long ci(long account) throws Exception {
		long id = id();
		sql("INSERT INTO CI (CIID, CINAME, ACCOUNTID) VALUES (?, 'ci', ?)", id, account);
		return id;
	}

	/**
	 * Seeds a request by SQL so that requests of any account, and trashed ones, can exist for the
	 * problem-linking checks.
	 */
	static long request(long account, boolean trashed) throws Exception {
		long id = id();
		sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, IS_TRASHED) VALUES (?, 'wo', ?)", id, trashed);
		sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (?, ?)", id, account);
		return id;
	}

	static String as(long user) {
		return "u" + user + ":pw";
	}
	/**
	 * Every post runs as ADMIN, so a refusal reflects the account rule under test.
	 */
	static Reply post(String path, String input) throws Exception {
		return call("POST", "/api/v3/" + path, input, ADMIN);
	}

	/**
	 * Returns the new change id as a string, ready to splice into paths and JSON.
	 */
	static String change(long account, long site) throws Exception {
		return createId("changes", "change", "{\"title\": \"c\", \"account\": {\"id\": " + account + "}, \"site\": {\"id\": " + site + "}}");
	}

	static String problem(long site) throws Exception {
		return createId("problems", "problem", "{\"title\": \"p\", \"site\": {\"id\": " + site + "}}");
	}

	/**
	 * more must start with a comma, e.g. ", \"site\": {\"id\": 7}" yields {"change": {"title":
	 * "c", "account": {"id": <accA>}, "site": {"id": 7}}}.
	 */
	static String changeWith(String more) {
		return "{\"change\": {\"title\": \"c\", \"account\": {\"id\": " + accA + "}" + more + "}}";
	}

	@Test
	void changeTakesAccountSiteAndUsersOfThatAccount() throws Exception {
		// No site is given, yet A's only site must be filled in; the requester is named as u<id>
		// and must resolve to reqA.
		JSONObject change = ok(post("changes", changeWith(", \"change_requester\": {\"name\": \"u" + reqA + "\"}, \"change_manager\": {\"id\": " + techA + "}, \"assets\": [{\"id\": " + ciA + "}]"))).getJSONObject("change");
		assertEquals(siteA, change.getJSONObject("site").getLong("id"));
		assertEquals(reqA, change.getJSONObject("change_requester").getLong("id"));
		// Each post below breaks one rule and must be refused on that field: B's site, B's
		// requester, a non-technician of A as manager, or B's CI, which is reported under
		// configuration_items.
		assertEquals("site", failedField(post("changes", changeWith(", \"site\": {\"id\": " + siteB + "}"))));
		assertEquals("change_requester", failedField(post("changes", changeWith(", \"change_requester\": {\"id\": " + reqB + "}"))));
		assertEquals("change_manager", failedField(post("changes", changeWith(", \"change_manager\": {\"id\": " + reqA + "}"))));
		assertEquals("configuration_items", failedField(post("changes", changeWith(", \"assets\": [{\"id\": " + ciB + "}]"))));
		String category = createId("categories", "category", "{\"name\": \"cat" + id() + "\", \"accounts\": [{\"id\": " + accB + "}]}");
		assertEquals("category", failedField(post("changes", changeWith(", \"category\": {\"id\": " + category + "}"))));
		// Given only B's site and no account, the change must take B as its account.
		JSONObject bySite = ok(post("changes", "{\"change\": {\"title\": \"c\", \"site\": {\"id\": " + siteB + "}}}")).getJSONObject("change");
		assertEquals(accB, bySite.getJSONObject("account").getLong("id"));
		// With neither account nor site, the change lands on site id 2.
		assertEquals(2, ok(post("changes", "{\"change\": {\"title\": \"c\"}}")).getJSONObject("change").getJSONObject("site").getLong("id"));
	}

	@Test
	void changeRoleUserMustBelongToTheChangeAccount() throws Exception {
		String change = change(accA, siteA);
		String role = "cab" + id();
		// The refusal names the role, not a field, so the role gets a unique name to match
		// against.
		String roleId = createId("change_roles", "change_role", "{\"name\": \"" + role + "\"}");
		String input = "{\"change_to_change_role\": {\"role\": {\"id\": " + roleId + "}, \"user\": {\"id\": %d}}}";
		assertEquals(role, failedField(post("changes/" + change + "/roles", String.format(input, reqB))));
		ok(post("changes/" + change + "/roles", String.format(input, reqA)));
	}

	@Test
	void changeApproversComeFromTheChangeAccount() throws Exception {
		String change = change(accA, siteA);
		// Checks for quoted names, so that "u12" cannot match inside "u123".
		String approvers = ok(call("GET", "/api/v3/changes/" + change + "/approvals/_allowed_values/approver", "{\"list_info\": {\"row_count\": 100}}", ADMIN)).toString();
		assertTrue(approvers.contains("\"u" + reqA + "\""), approvers);
		assertFalse(approvers.contains("\"u" + reqB + "\""), approvers);
		assertEquals("approver", failedField(post("changes/" + change + "/approvals", "{\"change_approval\": {\"approver\": {\"id\": " + reqB + "}}}")));
	}

	@Test
	void releaseTemplatesServeAllOrSomeAccounts() throws Exception {
		// One suffix n ties the three template names together, so the list check ignores templates
		// made by other tests.
		long n = id();
		String forA = createId("release_templates", "release_template", "{\"name\": \"rtA" + n + "\", \"associated_accounts\": [{\"id\": " + accA + "}]}");
		String forB = createId("release_templates", "release_template", "{\"name\": \"rtB" + n + "\", \"associated_accounts\": [{\"id\": " + accB + "}]}");
		JSONObject all = ok(post("release_templates", "{\"release_template\": {\"name\": \"rtAll" + n + "\", \"all_accounts\": true, \"associated_accounts\": [{\"id\": " + accB + "}]}}"));
		assertTrue(all.getJSONObject("release_template").getBoolean("all_accounts"));
		// The list scoped by list_info.account_id to A must hold A's template and the all-accounts
		// one, but not B's.
		String list = ok(call("GET", "/api/v3/release_templates", "{\"list_info\": {\"row_count\": 100, \"account_id\": " + accA + "}}", ADMIN)).toString();
		assertTrue(list.contains("rtA" + n) && list.contains("rtAll" + n) && !list.contains("rtB" + n), list);
		assertEquals("is_default", failedField(call("PUT", "/api/v3/release_templates/" + forA, "{\"release_template\": {\"is_default\": true}}", ADMIN)));
		assertFalse(ok(call("GET", "/api/v3/release_templates/" + forA, null, as(techA))).getJSONObject("release_template").getBoolean("all_accounts"));
		// techA, a user of A, can read A's template but gets 403 on B's, and the account lookup
		// searched by A's name must return only that one name.
		assertEquals(403, call("GET", "/api/v3/release_templates/" + forB, null, as(techA)).status);
		assertTrue(list("/api/v3/release_templates/_allowed_values/associated_accounts", "name", "i10acc" + accA, as(techA)).equals("|i10acc" + accA + "|"));
	}

	@Test
	void releaseKeepsTemplateSiteAndAssetsToItsAccount() throws Exception {
		// Template, site and asset all belong to B while the release is for A, so each post below
		// is refused on the field that carries B's data.
		String template = createId("release_templates", "release_template", "{\"name\": \"rt" + id() + "\", \"associated_accounts\": [{\"id\": " + accB + "}]}");
		long asset = id();
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?)", asset, "as" + asset);
		sql("INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (?, ?)", asset, accB);
		String release = "{\"release\": {\"title\": \"r\", \"account\": {\"id\": " + accA + "}%s}}";
		assertEquals("template", failedField(post("releases", String.format(release, ", \"template\": {\"id\": " + template + "}"))));
		assertEquals("site", failedField(post("releases", String.format(release, ", \"site\": {\"id\": " + siteB + "}"))));
		assertEquals("assets", failedField(post("releases", String.format(release, ", \"assets\": [{\"id\": " + asset + "}]"))));
		long id = ok(post("releases", String.format(release, ", \"site\": {\"id\": " + siteA + "}"))).getJSONObject("release").getLong("id");
		String a = change(accA, siteA), b = change(accB, siteB);
		// Both changes are searched by id, but only A's may come back, as exactly [{"id":"<a>"}].
		String search = "{\"list_info\": {\"search_criteria\": {\"field\": \"id\", \"condition\": \"is\", \"value\": [" + a + ", " + b + "]}}}";
		assertEquals("[{\"id\":\"" + a + "\"}]", ok(call("GET", "/api/v3/releases/" + id + "/changes/_allowed_values", search, ADMIN)).getJSONArray("changes").toString());
		assertEquals(400, post("releases/" + id + "/changes", "{\"changes\": [{\"id\": " + b + "}]}").status);
		ok(post("releases/" + id + "/changes", "{\"changes\": [{\"id\": " + a + "}]}"));
	}

	@Test
	void problemLinksStayWithinTheAccount() throws Exception {
		// problemMSP is made on site id 2; unlike problemA, it must accept a change and a request
		// of B.
		String problemA = problem(siteA), problemMSP = problem(2);
		assertEquals(403, post("problems/" + problemA + "/changes", "{\"changes\": [{\"id\": " + change(accB, siteB) + "}]}").status);
		ok(post("problems/" + problemA + "/changes", "{\"changes\": [{\"id\": " + change(accA, siteA) + "}]}"));
		ok(post("problems/" + problemMSP + "/changes", "{\"changes\": [{\"id\": " + change(accB, siteB) + "}]}"));
		assertEquals(403, post("problems/" + problemA + "/requests", "{\"requests\": [{\"id\": " + request(accB, false) + "}]}").status);
		// A trashed request of A is refused as well, so a matching account alone is not enough.
		assertEquals(403, post("problems/" + problemA + "/requests", "{\"requests\": [{\"id\": " + request(accA, true) + "}]}").status);
		ok(post("problems/" + problemA + "/requests", "{\"requests\": [{\"id\": " + request(accA, false) + "}]}"));
		ok(post("problems/" + problemMSP + "/requests", "{\"requests\": [{\"id\": " + request(accB, false) + "}]}"));
		// With ShowMSPProblems off, the site-2 problem must also refuse B's request; the finally
		// sets the value back to true whatever the assert does.
		GlobalConfigUtil.getInstance().setGlobalConfigValue("ShowMSPProblems", "PortalSettings", "false");
		try {
			assertEquals(403, post("problems/" + problemMSP + "/requests", "{\"requests\": [{\"id\": " + request(accB, false) + "}]}").status);
		} finally {
			GlobalConfigUtil.getInstance().setGlobalConfigValue("ShowMSPProblems", "PortalSettings", "true");
		}
	}

	@Test
	void accountManagerWorksOnWorklogsOfTheirAccountsProblems() throws Exception {
		String path = "/api/v3/problems/" + problem(siteA) + "/worklogs";
		// amA may add and list worklogs of A's problem; the list holds only this one worklog
		// because the problem is new.
		long worklog = ok(call("POST", path, "{\"problem_worklog\": {\"description\": \"w\"}}", as(amA))).getJSONObject("problem_worklog").getLong("id");
		assertEquals(1, ok(call("GET", path, null, as(amA))).getJSONArray("worklogs").length());
		// Adding is allowed but deleting is not, and GUEST or a problem of B's site gets 403.
		assertEquals(403, call("DELETE", path + "/" + worklog, null, as(amA)).status);
		assertEquals(403, call("GET", path, null, GUEST).status);
		assertEquals(403, call("GET", "/api/v3/problems/" + problem(siteB) + "/worklogs", null, as(amA)).status);
	}

	@Test
	void ciRelationshipsByAdminsAcrossAccountsOnlyWithTheMSP() throws Exception {
		String input = "{\"ci_relationship\": {\"parent_ci\": {\"id\": " + ciA + "}, \"child_ci\": {\"id\": %d}}}";
		Reply guest = call("POST", "/api/v3/ci_relationships", String.format(input, ciM), GUEST);
		// The guest reply must carry 4002 in its first message; the body is printed if the assert
		// fails.
		assertEquals(4002, guest.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), guest.body);
		assertEquals(400, post("ci_relationships", String.format(input, ciB)).status);
		long none = id();
		sql("INSERT INTO CI (CIID, CINAME) VALUES (?, 'ci')", none);
		// The replace swaps only the parent id, giving a parent CI with no ACCOUNTID and A's CI as
		// child; it is refused like the link from A to B.
		assertEquals(400, post("ci_relationships", String.format(input.replace("" + ciA, "" + none), ciA)).status);
		ok(post("ci_relationships", String.format(input, ciM)));
	}
}
