/*
 * Tests account scoping for assets, items, purchase orders, approval levels, links between
 * requests and purchase orders, and CI updates. data runs once for the class and fills the static
 * fields every test reads: two accounts with their sites, technicians, requesters, one purchase
 * order each and a work order. Tests add rows of their own but must leave these as they are. asset
 * creates through the API, ids reduces a list reply to the asked ids it contains, and refused
 * checks a 400 with its code and field.
 */
package com.calvodex.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.test.WebAppTestBase;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Accounts A (sites siteA, siteA2) and B (siteB); tech (ModifyPurchase) and req (department of siteA) in A, techB and reqB in B. */
class AssetsAndPurchaseTest extends WebAppTestBase {

	/**
	 * Set once by data before any test runs; later tests read but do not replace them.
	 */
	static long accA, accB, siteA, siteA2, siteB, poA, poB, woA, tech, techB, req, reqB;
	static String TECH;

	@BeforeAll
	static void data() throws Exception {
		accA = newAccount("i12acc");
		// Both accounts share one prefix; the CI test relies on each name being the prefix
		// followed by the account id.
		accB = newAccount("i12acc");
		siteA = newSite(accA, "i12site");
		siteA2 = newSite(accA, "i12site");
		siteB = newSite(accB, "i12site");
		tech = newUser("i12u", true, accA);
		TECH = "i12u" + tech + ":pw";
		// Role 122 goes to tech only, so techB, req and reqB lack it.
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 122)", tech);
		techB = newUser("i12u", true, accB);
		req = newUser("i12u", false, accA);
		reqB = newUser("i12u", false, accB);
		// The department sits in siteA, so req belongs to siteA through its department.
		long dept = id();
		sql("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (?, 'd', ?)", dept, siteA);
		sql("UPDATE SDUser SET DEPTID = ? WHERE USERID = ?", dept, req);
		poA = po(accA);
		poB = po(accB);
		woA = newWorkOrder("printer", siteA, accA);
	}

	static long po(long account) throws Exception {
		long id = id();
		// The order is named po<id> and mapped to one account, so each call gives a new order.
		sql("INSERT INTO PurchaseOrder (PURCHASEORDERID, NAME) VALUES (?, ?)", id, "po" + id);
		sql("INSERT INTO POAccMapping (PURCHASEORDERID, ACCOUNTID) VALUES (?, ?)", id, account);
		return id;
	}

	/** An asset added over the API; more fields (' for ") after the given ones. */
	static long asset(long account, long site, long type, boolean disposed, String... more) throws Exception {
		// more is appended right after disposed, so each extra must begin with a comma.
		return Long.parseLong(createId("assets", "asset", "{'name':'a','account':{'id':" + account + "},'site':{'id':" + site + "},'type':{'id':" + type + "},'disposed':" + disposed + String.join("", more) + "}"));
	}

	static void refused(Reply reply, int code, String field) {
		JSONObject message = failure(reply, 400);
		assertEquals(code, message.getInt("status_code"), reply.body);
		assertEquals(field, message.getString("field"));
	}

	/** The ids of a list reply, of those asked about. */
	static Set<Long> ids(Reply reply, String list, long... asked) {
		// Only asked ids are kept, so records made by other tests don't change the set, and a
		// missing id means it was not listed.
		Set<Long> found = new HashSet<Long>();
		JSONArray records = ok(reply).getJSONArray(list);
		for (int i = 0; i < records.length(); i++) {
			for (long id : asked) {
				if (records.getJSONObject(i).getLong("id") == id) {
					found.add(id);
				}
			}
		}
		return found;
	}

	/**
	 * Asks for up to 1000 rows so the asked records fall on the first page; the string leaves
	 * list_info open, and callers close it with the braces they append.
	 */
	static final String ROWS = "\"list_info\": {\"row_count\": 1000";

	@Test
	void assetChoicesOfARequestFollowItsAccountSiteAndRequester() throws Exception {
		String sharedWithA = ",'shared_accounts':[{'id':" + accA + "}]";
		// Seven assets: own and otherSite are in A at different sites, shared and sharedSoftware
		// are in B and shared with A (the latter of type 3), owned is in B but assigned to req,
		// foreign is in B, and disposed is in A.
		long own = asset(accA, siteA, 1, false), otherSite = asset(accA, siteA2, 1, false), shared = asset(accB, siteB, 1, false, sharedWithA);
		long sharedSoftware = asset(accB, siteB, 3, false, sharedWithA), owned = asset(accB, siteB, 1, false, ",'user':{'id':" + req + "}"), foreign = asset(accB, siteB, 1, false), disposed = asset(accA, siteA, 1, true);
		long[] all = {own, otherSite, shared, sharedSoftware, owned, foreign, disposed};
		String path = "/api/v3/requests/_allowed_values/assets";
		// the account comes from the site; a technician's choice is not limited to a site; the same for scheduled requests
		assertEquals(Set.of(own, otherSite, shared), ids(call("GET", path, "{\"request\": {\"site\": {\"id\": " + siteA + "}}, " + ROWS + "}}", ADMIN), "assets", all));
		assertEquals(Set.of(own, otherSite, shared), ids(call("GET", "/api/v3/request_maintenances/_allowed_values/assets", "{\"request_maintenance\": {\"site\": {\"id\": " + siteA + "}}, " + ROWS + "}}", ADMIN), "assets", all));
		// the requester (a search on user.id) limits the account's assets to the requester's site and adds the requester's own
		String byRequester = "{\"request\": {\"site\": {\"id\": " + siteA + "}}, " + ROWS + ", \"search_criteria\": [{\"field\": \"user.id\", \"condition\": \"is\", \"value\": \"" + req + "\"}]}}";
		// With req as requester, otherSite drops out because req's department is in siteA, and
		// owned joins although it is in B.
		assertEquals(Set.of(own, shared, owned), ids(call("GET", path, byRequester, ADMIN), "assets", all));
		assertEquals(Set.of(own, shared, owned), ids(call("GET", path, byRequester.replace("\"" + req + "\"", "" + req), ADMIN), "assets", all));
		// Role 4 on req brings otherSite back; the finally block removes the role so later tests
		// see req as before.
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 4)", req);
		try {
			assertEquals(Set.of(own, otherSite, shared, owned), ids(call("GET", path, byRequester, ADMIN), "assets", all));
		} finally {
			sql("DELETE FROM AaaUserRole WHERE USER_ID = ? AND ROLE_ID = 4", req);
		}
		// the stored request's account and site on update, checked when assets are given
		refused(call("PUT", "/api/v3/requests/" + woA, "{\"request\": {\"assets\": [{\"id\": " + foreign + "}]}}", ADMIN), 4001, "assets");
		ok(call("PUT", "/api/v3/requests/" + woA, "{\"request\": {\"assets\": [{\"id\": " + shared + "}]}}", ADMIN));
	}

	@Test
	void assetSitesAreTheUsersUnlessAccountManager() throws Exception {
		String path = "/api/v3/assets/_allowed_values/site";
		// tech sees only A's two sites; with role 4 added it also sees siteB, and the role is
		// removed again in finally.
		assertEquals(Set.of(siteA, siteA2), ids(call("GET", path, "{" + ROWS + "}}", TECH), "sites", siteA, siteA2, siteB));
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 4)", tech);
		try {
			assertEquals(Set.of(siteA, siteA2, siteB), ids(call("GET", path, "{" + ROWS + "}}", TECH), "sites", siteA, siteA2, siteB));
		} finally {
			sql("DELETE FROM AaaUserRole WHERE USER_ID = ? AND ROLE_ID = 4", tech);
		}
	}

	@Test
	void itemChoicesAreThoseOfNoAccountOrOfTheUsersAccount() throws Exception {
		long own = id(), other = id(), global = id();
		// own is mapped to A, other to B, and global to no account.
		sql("INSERT INTO ItemDefinition (ITEMID, NAME) VALUES (?, 'own'), (?, 'other'), (?, 'global')", own, other, global);
		sql("INSERT INTO ItemAccountMapping (ITEMID, ACCOUNTID) VALUES (?, ?), (?, ?)", own, accA, other, accB);
		String path = "/api/v3/requests/_allowed_values/item";
		// tech gets its account's item plus global; tech asking for accB gets only global, while
		// the admin asking for accB gets B's item and global.
		assertEquals(Set.of(own, global), ids(call("GET", path, "{" + ROWS + "}}", TECH), "items", own, other, global));
		assertEquals(Set.of(global), ids(call("GET", path + "?accountId=" + accB, "{" + ROWS + "}}", TECH), "items", own, other, global));
		assertEquals(Set.of(other, global), ids(call("GET", path + "?accountId=" + accB, "{" + ROWS + "}}", ADMIN), "items", own, other, global));
	}

	@Test
	void purchaseOrdersAreListedAndAddedWithinTheUsersAccounts() throws Exception {
		// tech lists only A's order and the admin lists both; tech is refused with 403 when adding
		// an order for B.
		assertEquals(Set.of(poA), ids(call("GET", "/api/v3/purchase_orders", "{" + ROWS + "}}", TECH), "purchase_orders", poA, poB));
		assertEquals(Set.of(poA, poB), ids(call("GET", "/api/v3/purchase_orders", "{" + ROWS + "}}", ADMIN), "purchase_orders", poA, poB));
		assertEquals(403, call("POST", "/api/v3/purchase_orders", "{\"purchase_order\": {\"name\": \"p\", \"account\": {\"id\": " + accB + "}}}", TECH).status);
		// requested_by given by the name i12u<req> resolves to req's id, and the new order is
		// mapped to A.
		JSONObject added = ok(call("POST", "/api/v3/purchase_orders", "{\"purchase_order\": {\"name\": \"p\", \"account\": {\"id\": " + accA + "}, \"requested_by\": {\"name\": \"i12u" + req + "\"}}}", TECH))
				.getJSONObject("purchase_order");
		assertEquals(String.valueOf(req), added.getJSONObject("requested_by").get("id").toString());
		assertEquals(String.valueOf(accA), one("SELECT ACCOUNTID FROM POAccMapping WHERE PURCHASEORDERID = " + added.get("id")));
	}

	@Test
	void purchaseOrderValidationNeedsAnAccountAndARequesterOfIt() throws Exception {
		String path = "/api/v3/purchase_orders";
		// A missing account gives 4012; a requester of B for A's order, an unknown name, and on
		// update a requester of B on A's order each give 4001 on requested_by.
		refused(call("POST", path, "{\"purchase_order\": {\"name\": \"p\"}}", ADMIN), 4012, "account");
		refused(call("POST", path, "{\"purchase_order\": {\"name\": \"p\", \"account\": {\"id\": " + accA + "}, \"requested_by\": {\"id\": " + reqB + "}}}", ADMIN), 4001, "requested_by");
		refused(call("POST", path, "{\"purchase_order\": {\"name\": \"p\", \"account\": {\"id\": " + accA + "}, \"requested_by\": {\"name\": \"nobody-i12\"}}}", ADMIN), 4001, "requested_by");
		refused(call("PUT", path + "/" + poA, "{\"purchase_order\": {\"requested_by\": {\"id\": " + reqB + "}}}", ADMIN), 4001, "requested_by");
	}

	@Test
	void approversOfAPurchaseOrderBelongToItsAccount() throws Exception {
		String levels = "/api/v3/purchase_orders/" + poA + "/purchase_approval_levels";
		long level = ok(call("POST", levels, "{\"purchase_approval_level\": {\"level\": 1}}", TECH)).getJSONObject("purchase_approval_level").getLong("id");
		// A second level 1 on the same order is refused on level.
		refused(call("POST", levels, "{\"purchase_approval_level\": {\"level\": 1}}", TECH), 4001, "level");
		String approvals = levels + "/" + level + "/purchase_approvals";
		// Approvers from B, technician or requester, are refused; A's tech and req are accepted,
		// and adding req a second time is refused.
		refused(call("POST", approvals, "{\"purchase_approval\": {\"approver\": {\"id\": " + techB + "}}}", TECH), 4001, "approver");
		refused(call("POST", approvals, "{\"purchase_approval\": {\"approver\": {\"id\": " + reqB + "}}}", TECH), 4001, "approver");
		ok(call("POST", approvals, "{\"purchase_approval\": {\"approver\": {\"id\": " + tech + "}}}", TECH));
		ok(call("POST", approvals, "{\"purchase_approval\": {\"approver\": {\"id\": " + req + "}}}", TECH));
		refused(call("POST", approvals, "{\"purchase_approval\": {\"approver\": {\"id\": " + req + "}}}", TECH), 4001, "approver");
		// any approver for a purchase order of the MSP organisation
		long mspPO = po(1);
		String mspLevels = "/api/v3/purchase_orders/" + mspPO + "/purchase_approval_levels";
		long mspLevel = ok(call("POST", mspLevels, "{\"purchase_approval_level\": {\"level\": 1}}", ADMIN)).getJSONObject("purchase_approval_level").getLong("id");
		// techB belongs to B yet is accepted as approver here, unlike on A's order.
		ok(call("POST", mspLevels + "/" + mspLevel + "/purchase_approvals", "{\"purchase_approval\": {\"approver\": {\"id\": " + techB + "}}}", ADMIN));
	}

	@Test
	void childrenOfAnotherAccountsPurchaseOrderAreNotListed() throws Exception {
		// tech gets 404, not 403, for the levels of B's order.
		assertEquals(404, call("GET", "/api/v3/purchase_orders/" + poB + "/purchase_approval_levels", null, TECH).status);
		String level = "{\"purchase_approval_level\": {\"level\": 2}}", path = "/api/v3/purchase_approval_levels";
		// path.substring(7) drops "/api/v3", so the nested path becomes
		// /api/v3/purchase_orders/<poA>/purchase_approval_levels.
		long levelA = ok(call("POST", "/api/v3/purchase_orders/" + poA + path.substring(7), level, ADMIN)).getJSONObject("purchase_approval_level").getLong("id");
		long levelB = ok(call("POST", "/api/v3/purchase_orders/" + poB + path.substring(7), level, ADMIN)).getJSONObject("purchase_approval_level").getLong("id");
		// The flat list for tech holds only A's level, and B's level fetched by id is 404.
		assertEquals(Set.of(levelA), ids(call("GET", path, "{" + ROWS + "}}", TECH), "purchase_approval_levels", levelA, levelB));
		assertEquals(404, call("GET", path + "/" + levelB, null, TECH).status);
	}

	/**
	 * LIST is in the page when the listing is allowed and DENIED when it is refused.
	 */
	static final String LIST = "Requests of the purchase order", DENIED = "Not authorised";

	static boolean linked(long wo, long po) throws Exception {
		// one returns the count as a string, so linked compares it with "1".
		return one("SELECT COUNT(*) FROM WorkOrderToPurchaseOrder WHERE WORKORDERID = " + wo + " AND PURCHASEORDERID = " + po).equals("1");
	}

	@Test
	void requestsOfAPurchaseOrderAreListedOnlyForItsAccount() throws Exception {
		// As tech, A's order lists while B's is denied under either parameter name.
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poA, null, TECH).body.contains(LIST));
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poB, null, TECH).body.contains(DENIED));
		assertTrue(call("GET", "/WOToPOAssociationList.do?purchaseOrderID=" + poB, null, TECH).body.contains(DENIED));
		// the form's poid is preferred over the parameter; SDAdmin sees every account
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poA + "&purchaseOrderID=" + poB, null, TECH).body.contains(LIST));
		assertTrue(call("GET", "/WOToPOAssociationList.do?poid=" + poB, null, ADMIN).body.contains(LIST));
	}

	@Test
	void requestsAndPurchaseOrdersAreAssociatedAndDetachedWithinTheUsersAccounts() throws Exception {
		String path = "/WorkOrderToPurchaseOrder.do?operation=";
		// tech links woA to poA; a detach whose checkboxes include B's order is denied as a whole,
		// so the link to A stays.
		assertTrue(call("GET", path + "associate_requests&purchaseOrderID=" + poA + "&checkbox=" + woA, null, TECH).body.contains(LIST));
		assertTrue(linked(woA, poA));
		assertTrue(call("GET", path + "detach_po&woID=" + woA + "&checkbox=" + poA + "&checkbox=" + poB, null, TECH).body.contains(DENIED));
		assertTrue(linked(woA, poA));
		// Detaching from the order side removes the link; linking woA to B's order is denied to
		// tech but carried out for the admin.
		call("GET", path + "detach_requests&purchaseOrderID=" + poA + "&checkbox=" + woA, null, TECH);
		assertFalse(linked(woA, poA));
		assertTrue(call("GET", path + "associate_po&woID=" + woA + "&checkbox=" + poB, null, TECH).body.contains(DENIED));
		call("GET", path + "associate_po&woID=" + woA + "&checkbox=" + poB, null, ADMIN);
		assertTrue(linked(woA, poB));
	}

	static String ciUpdate(String criteria, String user) throws Exception {
		// Builds an XML API update that sets Description to moved on the CIs matching the
		// criteria, URL-encoded into INPUT_DATA.
		String xml = "<API version=\"1.0\"><citype><criterias>" + criteria + "</criterias><newvalue><record><parameter><name>Description</name><value>moved</value></parameter></record></newvalue></citype></API>";
		return call("POST", "/api/cmdb/ci?OPERATION_NAME=update&INPUT_DATA=" + URLEncoder.encode(xml, "UTF-8"), null, user).body;
	}

	static String param(String name, String value) {
		// Each criterion ends with an AND operator, so criteria can be joined by plain
		// concatenation.
		return "<criteria><parameter><name compOperator=\"IS\">" + name + "</name><value>" + value + "</value></parameter></criteria><reloperator>AND</reloperator>";
	}

	@Test
	void ciUpdateThroughTheXmlApiNeedsTheCiUpdateRolesAndAccountAndSiteInItsCriteria() throws Exception {
		long ciA = id(), ciB = id();
		// Both CIs are named ws-1, one in A at siteA and one in B at siteB, so the name alone
		// matches both.
		sql("INSERT INTO CI (CIID, CINAME, ACCOUNTID, SITEID) VALUES (?, 'ws-1', ?, ?), (?, 'ws-1', ?, ?)", ciA, accA, siteA, ciB, accB, siteB);
		String account = param("Account", "i12acc" + accA), site = param("Site", "i12site" + siteA);
		// Criteria lacking Site or lacking Account are refused with status 3020, and a guest
		// giving both is refused with 4002.
		String refused = ciUpdate(param("CI Name", "ws-1") + account, ADMIN);
		assertTrue(refused.contains("<statuscode>3020</statuscode>"), refused);
		assertTrue(ciUpdate(param("CI Name", "ws-1") + site, ADMIN).contains("<statuscode>3020</statuscode>"));
		String refusedToGuest = ciUpdate(param("CI Name", "ws-1") + account + site, GUEST);
		assertTrue(refusedToGuest.contains("<statuscode>4002</statuscode>"), refusedToGuest);
		// With name, account and site the update reaches only ciA, and ciB keeps a null
		// description.
		String done = ciUpdate(param("CI Name", "ws-1") + account + site, ADMIN);
		assertTrue(done.contains("<statuscode>200</statuscode>") && done.contains("1 CI(s) updated"), done);
		assertEquals("moved", one("SELECT DESCRIPTION FROM CI WHERE CIID = " + ciA));
		assertNull(one("SELECT DESCRIPTION FROM CI WHERE CIID = " + ciB));
	}
}
