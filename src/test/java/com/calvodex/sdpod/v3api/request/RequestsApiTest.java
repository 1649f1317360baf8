/*
 * Tests requests, their work logs, cost items, attachments and links to other modules across
 * accounts. The fixture holds two accounts, a site of accA, a service plan of one fixed unit that
 * blocks requests, one active contract per account, and a user with role 4. Requests are created
 * as ADMIN through request, with billing adding account and contract. Results are checked by
 * reading them back as different logins, or by querying AccountContract directly. Contracts whose
 * units a test consumes are created inside that test, so shared contracts keep their balance.
 */
package com.calvodex.sdpod.v3api.request;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.transformer.MSPAttachmentTransformer;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.test.WebAppTestBase;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests, work logs, cost items and attachments of accounts A and B; contracts on an hourly plan of one hour that blocks requests. */
class RequestsApiTest extends WebAppTestBase {

	static long accA, accB, siteA, plan, contractA, contractB, accManager;

	@BeforeAll
	static void data() throws Exception {
		accA = newAccount("i7acc");
		accB = newAccount("i7acc");
		siteA = newSite(accA, "i7site");
		// With one fixed unit and block_request true, a single billable hour uses up the plan,
		// which the strike test relies on.
		plan = Long.parseLong(createId("serviceplans", "serviceplan", "{'name':'" + unique("i7plan") + "','fixed_units':1,'block_request':true}"));
		contractA = contract(accA, true);
		contractB = contract(accB, true);
		// This user logs in as "i7am" plus the id with password "pw"; role 4 is added next with
		// raw SQL.
		accManager = newUser("i7am", true);
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 4)", accManager);
	}

	static long contract(long account, boolean active) throws Exception {
		// Each call makes a contract with a unique name; the caller chooses the active flag, and
		// an inactive one is treated as expired in the strike test.
		return Long.parseLong(createId("accountcontracts", "accountcontract", "{'contractname':'" + unique("i7con") + "','account':{'id':" + account + "},'serviceplan':{'id':" + plan + "},'isactivecontract':" + active + ",'startdate':0,'enddate':0}"));
	}

	static long request(String fields) throws Exception {
		// fields is appended after the subject, so it must be empty or start with ", ".
		return ok(call("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"printer\"" + fields + "}}", ADMIN)).getJSONObject("request").getLong("id");
	}

	/**
	 * listInfo is sent as the body of the GET and may be null.
	 */
	static JSONObject getRequest(long id, String user, String listInfo) throws Exception {
		return ok(call("GET", "/api/v3/requests/" + id, listInfo, user)).getJSONObject("request");
	}

	/**
	 * fields follows the same leading-comma rule as request.
	 */
	static long worklog(long request, String fields) throws Exception {
		return ok(call("POST", "/api/v3/requests/" + request + "/worklogs", "{\"worklog\": {\"description\": \"work\"" + fields + "}}", ADMIN)).getJSONObject("worklog").getLong("id");
	}

	static JSONObject getWorklog(long request, long worklog, String user) throws Exception {
		return ok(call("GET", "/api/v3/requests/" + request + "/worklogs/" + worklog, null, user)).getJSONObject("worklog");
	}

	static String billing(long account, long contract) {
		return ", \"account\": {\"id\": " + account + "}, \"accountcontract\": {\"id\": " + contract + "}";
	}

	/**
	 * is_contract_consumed is only returned when it is named in fields_required.
	 */
	static boolean struck(long request) throws Exception {
		return getRequest(request, ADMIN, "{\"list_info\": {\"fields_required\": [\"is_contract_consumed\"]}}").getBoolean("is_contract_consumed");
	}

	@Test
	void requestAddTakesTheSiteAccountAndChecksSiteAndContract() throws Exception {
		// Given only siteA, the request takes accA from the site and has no contract to apply.
		JSONObject wo = getRequest(request(", \"site\": {\"id\": " + siteA + "}"), ADMIN, null);
		assertEquals(accA, wo.getJSONObject("account").getLong("id"));
		assertFalse(wo.getBoolean("is_request_contract_applicable"));
		String add = "{\"request\": {\"subject\": \"x\", \"account\": {\"id\": " + accB + "}, ";
		// accB with accA's site fails on "site", and accB with accA's contract fails on
		// "accountcontract".
		assertEquals("site", failedField(call("POST", "/api/v3/requests", add + "\"site\": {\"id\": " + siteA + "}}}", ADMIN)));
		assertEquals("accountcontract", failedField(call("POST", "/api/v3/requests", add + "\"accountcontract\": {\"id\": " + contractA + "}}}", ADMIN)));
		long inactive = newAccount("i7acc");
		sql("UPDATE AccountDefinition SET ISACTIVE = FALSE WHERE ORG_ID = ?", inactive);
		Reply failed = call("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"x\", \"account\": {\"id\": " + inactive + "}}}", ADMIN);
		// An account with ISACTIVE false is refused with status 4007 on "account".
		assertTrue(failed.body.contains("{\"status_code\":4007,\"field\":\"account\""), failed.body);
	}

	@Test
	void requestAccountChangeNeedsChangeAccountAndDropsTheContract() throws Exception {
		long wo = request(billing(accA, contractA));
		assertTrue(getRequest(wo, ADMIN, null).getBoolean("is_request_contract_applicable"));
		String move = "{\"request\": {\"account\": {\"id\": " + accB + "}";
		// Changing the account is refused unless change_account is true; once moved, the request
		// loses its contract.
		assertEquals("account", failedField(call("PUT", "/api/v3/requests/" + wo, move + "}}", ADMIN)));
		JSONObject moved = ok(call("PUT", "/api/v3/requests/" + wo, move + ", \"change_account\": true}}", ADMIN)).getJSONObject("request");
		assertEquals(accB, moved.getJSONObject("account").getLong("id"));
		assertTrue(moved.isNull("accountcontract"));
	}

	@Test
	void requestGetHidesBillingFromNonTechnicians() throws Exception {
		long wo = request(billing(accA, contractA) + ", \"is_billable\": true");
		assertTrue(getRequest(wo, ADMIN, null).has("accountcontract"));
		// GUEST still sees the subject but none of the billing fields.
		JSONObject seen = getRequest(wo, GUEST, null);
		assertTrue(seen.has("subject"));
		assertFalse(seen.has("accountcontract") || seen.has("is_billable") || seen.has("is_request_contract_applicable"), seen.toString());
	}

	@Test
	void strikeOffWhenTheBlockingPlanIsUsedUpOrTheContractExpired() throws Exception {
		// A request without a contract is not struck.
		assertFalse(struck(request("")));
		// A fresh contract has no units used, so it starts out not struck.
		long wo = request(billing(accA, contract(accA, true)));
		assertFalse(struck(wo));
		// One billable hour uses up the one fixed unit, so the request becomes struck.
		worklog(wo, ", \"is_billable\": true, \"time_spent\": {\"hours\": \"1\", \"minutes\": \"0\"}");
		assertTrue(struck(wo));
		long expired = request(billing(accA, contract(accA, false)));
		assertTrue(struck(expired));
		// Switching this setting off stops expired contracts from striking requests; finally
		// restores "true" for other tests.
		GlobalConfigUtil.getInstance().setGlobalConfigValue("StrikeExpired", "StrikeBillingRequests", "false");
		try {
			assertFalse(struck(expired));
		} finally {
			GlobalConfigUtil.getInstance().setGlobalConfigValue("StrikeExpired", "StrikeBillingRequests", "true");
		}
	}

	@Test
	void worklogWritesMoveConsumedUnitsAndRequestTotals() throws Exception {
		long contract = contract(accA, true);
		long wo = request(billing(accA, contract));
		String consumed = "SELECT CONSUMEDUNITS FROM AccountContract WHERE CONTRACTID = " + contract;
		// 2 hours 30 minutes become 2.5 consumed units, billable time shows minutes "30", and
		// total_cost becomes 50.
		long wl = worklog(wo, ", \"is_billable\": true, \"total_cost\": 50, \"time_spent\": {\"hours\": \"2\", \"minutes\": \"30\"}");
		assertEquals(2.5, Double.parseDouble(one(consumed)));
		JSONObject totals = getRequest(wo, ADMIN, null);
		assertEquals("30", totals.getJSONObject("billable_time").getString("minutes"));
		assertEquals(50.0, totals.getDouble("total_cost"));
		// Making the log non-billable returns the units (2.5 to 0) and zeroes billable hours,
		// while time_spent stays at 2 hours.
		ok(call("PUT", "/api/v3/requests/" + wo + "/worklogs/" + wl, "{\"worklog\": {\"is_billable\": false}}", ADMIN));
		assertEquals(0.0, Double.parseDouble(one(consumed)));
		totals = getRequest(wo, ADMIN, null);
		assertEquals("0", totals.getJSONObject("billable_time").getString("hours"));
		assertEquals("2", totals.getJSONObject("time_spent").getString("hours"));
		// Deleting the log also removes its time and cost from the request totals.
		ok(call("DELETE", "/api/v3/requests/" + wo + "/worklogs/" + wl, null, ADMIN));
		totals = getRequest(wo, ADMIN, null);
		assertEquals("0", totals.getJSONObject("time_spent").getString("hours"));
		assertEquals(0.0, totals.getDouble("total_cost"));
	}

	@Test
	void aBillableWorklogKeepsTheRequestsContractAndGivesItsUnitsBackOnDelete() throws Exception {
		long contract = contract(accA, true), wo = request(billing(accA, contract));
		long wl = worklog(wo, ", \"is_billable\": true, \"time_spent\": {\"hours\": \"1\", \"minutes\": \"0\"}");
		// The billable log takes the request's contract; deleting it returns the hour, leaving 0
		// consumed.
		assertEquals(contract, getWorklog(wo, wl, ADMIN).getJSONObject("accountcontract").getLong("id"));
		ok(call("DELETE", "/api/v3/requests/" + wo + "/worklogs/" + wl, null, ADMIN));
		assertEquals(0.0, Double.parseDouble(one("SELECT CONSUMEDUNITS FROM AccountContract WHERE CONTRACTID = " + contract)));
	}

	@Test
	void worklogGetHidesContractFieldsAndKeepsAccountManagerFields() throws Exception {
		long plain = request("");
		JSONObject wl = getWorklog(plain, worklog(plain, ", \"owner_cost\": 10"), ADMIN);
		// On a request without a contract, the log has neither contract nor billing_status.
		assertFalse(wl.has("accountcontract") || wl.has("billing_status"), wl.toString());
		long wo = request(billing(accA, contractA));
		long id = worklog(wo, ", \"owner_cost\": 10");
		assertTrue(getWorklog(wo, id, ADMIN).has("billing_status"));
		// The role-4 user sees time and request but none of the cost fields or billing_status.
		JSONObject managed = getWorklog(wo, id, "i7am" + accManager + ":pw");
		assertTrue(managed.has("time_spent") && managed.has("request"), managed.toString());
		assertFalse(managed.has("owner_cost") || managed.has("total_cost") || managed.has("billing_status"), managed.toString());
	}

	@Test
	void costItemsMoveChargeTotalsAndRecordRequestHistoryForTechniciansOnly() throws Exception {
		long wo = request("");
		long wl = worklog(wo, "");
		String items = "/api/v3/requests/" + wo + "/worklogs/" + wl + "/add_cost_items";
		String item = "{\"add_cost_item\": {\"price\": 5.0, \"quantity\": 4}}";
		// GUEST gets 403 before any item exists.
		assertEquals(403, call("POST", items, item, GUEST).status);
		long id = ok(call("POST", items, item, ADMIN)).getJSONObject("add_cost_item").getLong("id");
		// Price 5.0 times quantity 4 gives other_cost 20.0.
		assertEquals(20.0, getWorklog(wo, wl, ADMIN).getDouble("other_cost"));
		ok(call("PUT", items + "/" + id, "{\"add_cost_item\": {\"price\": 12.5, \"quantity\": 3}}", ADMIN));
		JSONObject charged = getWorklog(wo, wl, ADMIN);
		// The update replaces the charge rather than adding to it: 12.5 × 3 = 37.5, and total_cost
		// matches because the log has no other cost.
		assertEquals(37.5, charged.getDouble("other_cost"));
		assertEquals(37.5, charged.getDouble("total_cost"));
		ok(call("DELETE", items + "/" + id, null, ADMIN));
		assertEquals(0.0, getWorklog(wo, wl, ADMIN).getDouble("total_cost"));
		// The request history must record the add, the update and the delete.
		String history = ok(call("GET", "/api/v3/requests/" + wo + "/_history", null, ADMIN)).toString();
		assertTrue(history.contains("add_cost_item_add") && history.contains("add_cost_item_update") && history.contains("add_cost_item_delete"), history);
	}

	@Test
	void accountAttachmentsAreGlobalUnderScpAndVisibilityOnlyWhereTheModuleHasIt() throws Exception {
		String path = "/api/v3/accounts/" + accA + "/attachments";
		String att = "{\"attachment\": {\"name\": \"contract.pdf\", \"visibility_status\": \"restricted\"}}";
		JSONObject plain = ok(call("POST", path, att, ADMIN)).getJSONObject("attachment");
		// Under the default edition an account attachment is not global and keeps its visibility.
		assertFalse(plain.getBoolean("is_global"));
		assertEquals("restricted", plain.getString("visibility_status"));
		// The SCP edition makes the new attachment global; finally resets the edition.
		LicenseStandIn.setEdition(LicenseStandIn.SCP);
		long global;
		try {
			global = ok(call("POST", path, att, ADMIN)).getJSONObject("attachment").getLong("id");
		} finally {
			LicenseStandIn.setEdition(null);
		}
		assertTrue(ok(call("GET", path + "/" + global, null, ADMIN)).getJSONObject("attachment").getBoolean("is_global"));
		long wo = request("");
		// Once linked to a request, the global attachment is listed without visibility_status.
		ok(call("POST", "/api/v3/requests/" + wo + "/attachments", "{\"attachments\": [{\"id\": " + global + "}]}", ADMIN));
		JSONObject onRequest = ok(call("GET", "/api/v3/requests/" + wo + "/attachments", null, ADMIN)).getJSONArray("attachments").getJSONObject(0);
		assertFalse(onRequest.has("visibility_status"), onRequest.toString());
		// The transformer is run directly on a bean with the request-attachments navigation, to
		// show the field is dropped there and not only in the API call.
		EntityBeanObject outsideTheApi = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
		outsideTheApi.put("visibility_status", "public");
		new MSPAttachmentTransformer(Entity.getByName("attachment")).transformEntityJSON(outsideTheApi, null, null, APIFrameworkUtil.getNavigationInfo("/requests/" + wo + "/attachments"));
		assertFalse(outsideTheApi.has("visibility_status"));
	}

	@Test
	void workLogListActionMarksBillableBilledAndDeletes() throws Exception {
		long wo = request(billing(accA, contractA));
		long a = worklog(wo, ""), b = worklog(wo, "");
		// checkbox holds both log ids, comma-separated, and the action name is appended per call.
		String action = "/WorkLogListView.do?checkbox=" + a + "," + b + "&action=";
		// Marking as Billed fails with status -1 while the logs are not billable.
		Reply reply = call("POST", action + "Billed", null, ADMIN);
		assertTrue(reply.body.contains("<status>-1</status>"), reply.body);
		reply = call("POST", action + "Billable", null, ADMIN);
		assertTrue(reply.body.contains("<status>200</status>") && reply.body.contains("marked as billable"), reply.body);
		assertTrue(getWorklog(wo, a, ADMIN).getBoolean("is_billable"));
		// Once the logs are billable, Billed succeeds and billing_status becomes 2.
		assertTrue(call("POST", action + "Billed", null, ADMIN).body.contains("<status>200</status>"));
		assertEquals(2, getWorklog(wo, b, ADMIN).getLong("billing_status"));
		ok(call("PUT", "/api/v3/requests/" + wo + "/worklogs/" + b, "{\"worklog\": {\"is_billable\": false}}", ADMIN));
		// Clearing is_billable moves billing_status back to 1.
		assertEquals(1, getWorklog(wo, b, ADMIN).getLong("billing_status"));
		long gone = request(billing(accA, contractA)), ofGone = worklog(gone, "");
		// The request is deleted by SQL, so its log's Billable action must fail with -1.
		sql("DELETE FROM WorkOrder WHERE WORKORDERID = ?", gone);
		assertTrue(call("POST", "/WorkLogListView.do?action=Billable&checkbox=" + ofGone, null, ADMIN).body.contains("<status>-1</status>"));
		assertTrue(call("POST", action + "delete", null, ADMIN).body.contains("<status>200</status>"));
		// The delete action removes both logs, so log a returns 404.
		assertEquals(404, call("GET", "/api/v3/requests/" + wo + "/worklogs/" + a, null, ADMIN).status);
	}

	@Test
	void requestOfARequesterTakesTheirAccountByDefault() throws Exception {
		long requester = newUser("i7req", false, accB);
		// With no account given, a requester's request takes the requester's account, here accB.
		assertEquals(accB, ok(call("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"mouse\"}}", "i7req" + requester + ":pw")).getJSONObject("request").getJSONObject("account").getLong("id"));
	}

	@Test
	void associationsOnlyWithinTheRequestAccountOrTheMspOrganisation() throws Exception {
		long wo = request(", \"account\": {\"id\": " + accA + "}"), mspWo = request(", \"account\": {\"id\": 1}");
		// id() supplies ids for rows written by raw SQL, and the project is mapped to accB.
		long projectB = id(), changeB = id(), problemMsp = id();
		sql("INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (?, 'p')", projectB);
		sql("INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (?, ?)", projectB, accB);
		sql("INSERT INTO ChangeDetails (CHANGEID, SITEID) VALUES (?, ?)", changeB, newSite(accB, "i7site"));
		sql("INSERT INTO Problem (PROBLEMID, SITEID) VALUES (?, 2)", problemMsp);
		String link = "{\"projects\": [{\"id\": " + projectB + "}]}";
		// accA's request cannot link accB's project, failing on "ACCOUNT", while mspWo can.
		assertEquals("ACCOUNT", failedField(call("POST", "/api/v3/requests/" + wo + "/projects", link, ADMIN)));
		ok(call("POST", "/api/v3/requests/" + mspWo + "/projects", link, ADMIN));
		String problems = "/api/v3/requests/" + wo + "/problems", problem = "{\"problems\": [{\"id\": " + problemMsp + "}]}";
		// With ShowMSPProblems false the problem link fails on "ACCOUNT"; finally restores "true",
		// after which the same link succeeds.
		GlobalConfigUtil.getInstance().setGlobalConfigValue("ShowMSPProblems", "PortalSettings", "false");
		try {
			assertEquals("ACCOUNT", failedField(call("POST", problems, problem, ADMIN)));
		} finally {
			GlobalConfigUtil.getInstance().setGlobalConfigValue("ShowMSPProblems", "PortalSettings", "true");
		}
		ok(call("POST", problems, problem, ADMIN));
		// Ids with no matching row fail with 4001 and the module name.
		assertEquals("4001 problems", error(call("POST", problems, "{\"problems\": [{\"id\": " + id() + "}]}", ADMIN)));
		assertEquals("4001 changes", error(call("POST", "/api/v3/requests/" + wo + "/changes", "{\"changes\": [{\"id\": " + id() + "}]}", ADMIN)));
		// The change sits at an accB site, so linking it to accA's request fails on "ACCOUNT".
		assertEquals("ACCOUNT", failedField(call("POST", "/api/v3/requests/" + wo + "/changes", "{\"changes\": [{\"id\": " + changeB + "}]}", ADMIN)));
		// A trashed request refuses new links with field "request".
		sql("UPDATE WorkOrder SET IS_TRASHED = TRUE WHERE WORKORDERID = ?", mspWo);
		assertEquals("request", failedField(call("POST", "/api/v3/requests/" + mspWo + "/projects", link, ADMIN)));
	}
}
