/*
 * Tests request links, AI datasets, custom menus, custom triggers, technician auto-assign, and v2
 * template and menu calls, where account mappings decide what applies. Setup makes two accounts, a
 * site of A, one request template for each account mapped through ReqtempAccountMapping, and a
 * request woA of A on A's template. Tests add rows with insert and map, and reach the server
 * through the v3 and v2 APIs. Trigger runs are observed by attaching a java.util.logging handler
 * to the ActionExecutor logger around a single update.
 */
package com.calvodex.sdpod.v3api.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.test.WebAppTestBase;
import java.util.*;
import java.util.logging.*;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** Request links, AI data, request menus, triggers (of a request without a site too) and technician auto-assign of an account, v2 template and menu calls. */
class RequestActionsAndLinksTest extends WebAppTestBase {

	static long accA, accB, siteA, tA, tB, woA;

	@BeforeAll
	static void data() throws Exception {
		accA = newAccount("lA");
		accB = newAccount("lB");
		siteA = newSite(accA, "lsA");
		tA = map(insert("RequestTemplate_List", "TEMPLATENAME", "lt"), accA, "ReqtempAccountMapping", "TEMPLATEID");
		tB = map(insert("RequestTemplate_List", "TEMPLATENAME", "lt"), accB, "ReqtempAccountMapping", "TEMPLATEID");
		woA = request(tA);
	}

	/** The record, mapped to the account in the table when one is given. */
	static long map(long id, Long account, String table, String column) throws Exception {
		// A null account leaves the record with no mapping row, as the account-less menus below
		// use.
		if (account != null) {
			insert(table, column, id, "ACCOUNTID", account);
		}
		return id;
	}

	/**
	 * Sets the template and adds a WorkOrderStates row, whose status the links test later updates.
	 */
	static long request(long template) throws Exception {
		long wo = newWorkOrder("i8b", siteA, accA);
		sql("UPDATE WorkOrder SET TEMPLATEID = ? WHERE WORKORDERID = ?", template, wo);
		sql("INSERT INTO WorkOrderStates (WORKORDERID) VALUES (?)", wo);
		return wo;
	}

	/**
	 * Starts and ends with |, e.g. values 5 and 7 give "|5|7|"; a Row is read with get, anything
	 * else is cast to JSONObject.
	 */
	static String ids(Iterator<?> rows, String column) {
		StringBuilder sb = new StringBuilder("|");
		rows.forEachRemaining(r -> sb.append(r instanceof Row row ? row.get(column) : ((JSONObject) r).get(column)).append('|'));
		return sb.toString();
	}

	/**
	 * Reads woA as the user logged in as lk<id> and returns the names of its links.
	 */
	static String links(long user) throws Exception {
		return names(ok("GET", "/api/v3/requests/" + woA, null, "lk" + user + ":pw").getJSONObject("request").getJSONArray("links"));
	}

	@Test
	void requestLinksOfTechnicians() throws Exception {
		long tech = newUser("lk", true, accA), plan = insert("ServicePlan", "NAME", "p");
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 9), (?, 52)", tech, tech);
		// woA gets an account contract of A with a plain plan and a pending status, giving the
		// four links below.
		sql("INSERT INTO WorkOrderBillingDetails (WORKORDERID, CONTRACTID) VALUES (?, ?)", woA, insert("AccountContract", "ACCOUNTID", accA, "SERVICEPLANID", plan));
		sql("UPDATE WorkOrderStates SET STATUSID = ? WHERE WORKORDERID = ?", insert("StatusDefinition", "STATUSNAME", "Hold", "ISPENDING", true), woA);
		assertEquals("|edit|associate_contract|set_billablility|change_account|", links(tech));
		// With a Fixed Charge plan and no status, set_billablility drops out and print_jobsheet
		// appears.
		sql("UPDATE ServicePlan SET PLANTYPE = 'Fixed Charge' WHERE SERVICEPLANID = ?", plan);
		sql("UPDATE WorkOrderStates SET STATUSID = NULL WHERE WORKORDERID = ?", woA);
		assertEquals("|edit|associate_contract|change_account|print_jobsheet|", links(tech));
		// A fresh technician of A without the role rows sees only edit.
		assertEquals("|edit|", links(newUser("lk", true, accA)));
	}

	@Test
	void aiDataLeavesOutAccountCategoriesAndTemplates() throws Exception {
		String global = createId("categories", "category", "{'name':'" + unique("c") + "'}"), own = createId("categories", "category", "{'name':'" + unique("c") + "','accounts':[{'id':" + accA + "}]}");
		long tGlobal = insert("RequestTemplate_List", "TEMPLATENAME", "lt");
		// Requests on the global and on the account-bound category and template put both into use;
		// the datasets must still hold only the global ones.
		createId("requests", "request", "{'subject':'ai','site':{'id':" + siteA + "},'template':{'id':" + tGlobal + "},'category':{'id':" + global + "}}");
		createId("requests", "request", "{'subject':'ai','site':{'id':" + siteA + "},'template':{'id':" + tA + "},'category':{'id':" + own + "}}");
		String data = ids(ok("GET", "/api/v3/requests/_ai_dataset/CategoryPrediction", null, ADMIN).getJSONObject("ai_dataset").getJSONArray("CategoryDefinition").iterator(), "CATEGORYID");
		assertTrue(data.contains("|" + global + "|") && !data.contains("|" + own + "|"), data);
		data = ids(ok("GET", "/api/v3/requests/_ai_dataset/templateprediction", null, ADMIN).getJSONObject("ai_dataset").getJSONArray("RequestTemplate_List").iterator(), "TEMPLATEID");
		assertTrue(data.contains("|" + tGlobal + "|") && !data.contains("|" + tA + "|"), data);
	}

	static long menu(Long account, Long template, String type) throws Exception {
		long m = map(insert("MenuAction", "NAME", "m", "TYPE", type), account, "MenuActionAccountMapping", "MENUID");
		// The 0 * insert(...) term runs the link insert for its side effect and leaves m as the
		// result.
		return template == null ? m : m + 0 * insert("MenuToTemplates", "MENUID", m, "TEMPLATEID", template);
	}

	@Test
	void customMenusOfTheRequestsAccountRunWithItBound() throws Exception {
		long tM = map(insert("RequestTemplate_List", "TEMPLATENAME", "lm"), accA, "ReqtempAccountMapping", "TEMPLATEID"), rita = newUser("rq", false, accA);
		// Created by a requester of A on A's template, without naming an account.
		long wo = create("requests", "request", q("{'subject':'i8b','template':{'id':" + tM + "}}"), "rq" + rita + ":pw").getLong("id");
		long ofA = v2("actionmenu?OPERATION_NAME=ADD", "{'details':{'name':'mA','account':{'id':" + accA + "},'templates':[{'id':" + tM + "}]}}", 200).getJSONObject("details").getLong("id");
		// Besides ofA, added through v2, the candidates are a menu with no account, one of B, a
		// DC-type menu, and one on B's template.
		long all = menu(null, tM, "Custom"), ofB = menu(accB, tM, "Custom");
		menu(null, tM, "DC");
		menu(null, tB, "Custom");
		List<Object> links = ok("GET", "/api/v3/requests/" + wo, null, ADMIN).getJSONObject("request").getJSONArray("links").toList();
		// Only ofA and the account-less custom menu may appear among the menu links, in that
		// order.
		assertEquals("|" + ofA + "|" + all + "|", ids(links.stream().filter(l -> ((Map<?, ?>) l).containsKey("menu")).map(l -> new JSONObject((Map<?, ?>) ((Map<?, ?>) l).get("menu"))).iterator(), "id"));
		assertEquals("i8b", ok("POST", "/api/v3/requests/" + wo + "/_execute_menu/" + ofA, null, ADMIN).getJSONObject("result").getJSONObject("request").getString("subject"));
		// Running B's menu is refused with 403, and an unknown request id gives "4007 null".
		assertEquals(403, call("POST", "/api/v3/requests/" + wo + "/_execute_menu/" + ofB, null, ADMIN).status);
		assertEquals("4007 null", error(call("POST", "/api/v3/requests/" + id() + "/_execute_menu/" + ofA, null, ADMIN)));
	}

	static String trigger(String accounts) throws Exception {
		// The test expects a trigger given an empty accounts array to run for A's request.
		return create("custom_triggers", "custom_trigger", q("{'name':'" + unique("tr") + "','accounts':" + accounts + "}"), ADMIN).getString("id");
	}

	@Test
	void triggersOfTheAccountRunOnUpdateWithTheDifference() throws Exception {
		long wo = create("requests", "request", q("{'subject':'i8b','account':{'id':" + accA + "}}"), ADMIN).getLong("id");
		String ofA = trigger("[{'id':" + accA + "}]"), all = trigger("[]"), ofB = trigger("[{'id':" + accB + "}]");
		List<String> runs = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				// Messages about other requests keep their prefix and so do not start with {; the
				// filter below drops them.
				runs.add(r.getMessage().replaceFirst("^Action run on request " + wo + ": ", ""));
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The handler is attached only around the PUT, so only runs of that update are collected.
		Logger.getLogger(ActionExecutor.class.getName()).addHandler(handler);
		ok("PUT", "/api/v3/requests/" + wo, "{'request':{'subject':'i8c'}}", ADMIN);
		Logger.getLogger(ActionExecutor.class.getName()).removeHandler(handler);
		// Only A's trigger and the account-less one run, in that order; the first run's diff shows
		// the old TITLE i8b.
		assertEquals("|" + ofA + "|" + all + "|", ids(runs.stream().filter(r -> r.startsWith("{")).map(JSONObject::new).iterator(), "id"));
		assertEquals("i8b", new JSONObject(runs.get(0)).getJSONObject("diff").getJSONObject("TITLE").get("old"));
		JSONObject edit = ok("GET", "/api/v3/custom_triggers/_edit?action_id=" + ofA, null, ADMIN).getJSONObject("custom_trigger");
		assertEquals(accA, edit.getJSONArray("accounts").getJSONObject(0).getLong("id"));
		// An unknown action_id gives 4007, and a missing one gives 4012.
		assertEquals("4007 action_id", error(call("GET", "/api/v3/custom_triggers/_edit?action_id=" + id(), null, ADMIN)));
		assertEquals("4012 action_id", error(call("GET", "/api/v3/custom_triggers/_edit", null, ADMIN)));
		// Sites are listed as "name [ account name ]", e.g. lsA<siteA> [ lA<accA> ], and the roles
		// must not include SDGuest.
		assertTrue(edit.getJSONArray("sites").toList().contains("lsA" + siteA + " [ lA" + accA + " ]") && !names(edit.getJSONArray("roles")).contains("SDGuest"), edit.toString());
	}

	@Test
	void autoAssignRuleOfTheAccountAssignsTheTechnician() throws Exception {
		long techB = newUser("aa", true), techA = newUser("aa", true);
		// B's rule is made first, so getting techA shows that the account value decides, not the
		// order of the rules.
		createId("tech_auto_assign_rules", "tech_auto_assign_rule", "{'name':'r','rule':32,'value':" + accB + ",'technician':{'id':" + techB + "}}");
		createId("tech_auto_assign_rules", "tech_auto_assign_rule", "{'name':'r','rule':32,'value':" + accA + ",'technician':{'id':" + techA + "}}");
		JSONObject wo = create("requests", "request", q("{'subject':'aa','site':{'id':" + siteA + "},'account':{'id':" + accA + "}}"), ADMIN);
		assertEquals(techA, wo.getJSONObject("technician").getLong("id"));
		JSONObject account = ok("GET", "/api/v3/tech_auto_assign_rules/_metainfo", null, ADMIN).getJSONObject("metainfo").getJSONObject("conditions").getJSONObject("account");
		// The account condition maps each account id to its name, here lA<accA>.
		assertEquals("lA" + accA, account.getJSONObject("values").get("" + accA));
	}

	static JSONObject v2(String path, String json, int status) throws Exception {
		// Wraps the input in an operation member and posts it as ADMIN; the reply body is the
		// assert message, and the operation object is returned for error replies too.
		Reply reply = call("POST", "/sdpapi/v2/" + path, q("{'operation':" + json + "}"), ADMIN);
		assertEquals(status, reply.status, reply.body);
		return reply.json().getJSONObject("operation");
	}

	@Test
	void v2TemplateAndMenuCallsWithAccounts() throws Exception {
		String name = unique("v2t");
		v2("requesttemplate?OPERATION_NAME=ADD", "{'details':{'name':'" + name + "','select_allaccounts':false,'associated_accounts':[{'id':'" + accA + "'}]}}", 200);
		// With select_allaccounts false, the template keeps exactly one mapping row, the one for
		// A.
		assertEquals("" + accA, one("SELECT ACCOUNTID FROM ReqtempAccountMapping NATURAL JOIN RequestTemplate_List WHERE TEMPLATENAME = '" + name + "'"));
		assertTrue(v2("requesttemplate?OPERATION_NAME=ADD", "{'details':{'name':'x','colour':'red'}}", 400).toString().contains("Unknown field: colour"));
		long tV = map(insert("RequestTemplate_List", "TEMPLATENAME", "lt"), accA, "ReqtempAccountMapping", "TEMPLATEID");
		// B's template is dropped, so LISTAGG over the stored links yields only tV.
		long m = v2("actionmenu?OPERATION_NAME=ADD", "{'details':{'name':'v2m','account':{'id':" + accA + "},'templates':[{'id':" + tV + "},{'id':" + tB + "}]}}", 200).getJSONObject("details").getLong("id");
		assertEquals("" + tV, one("SELECT LISTAGG(TEMPLATEID) FROM MenuToTemplates WHERE MENUID = " + m));
		JSONObject all = v2("actionmenu?OPERATION_NAME=GET_ALL", "{'list_info':{'row_count':5,'account_id':'" + accA + "','junk':1}}", 200);
		// GET_ALL echoes only the known list_info keys, and junk is dropped.
		assertEquals(Set.of("row_count", "account_id"), all.getJSONObject("list_info").keySet());
		JSONObject mine = new JSONObject(Map.of("id", "" + m, "name", "v2m", "account", Map.of("id", accA, "name", "lA" + accA), "templates", List.of(Map.of("id", "" + tV, "name", "lt"))));
		// Some element must match this shape exactly, with the ids as strings except the account
		// id.
		assertTrue(all.getJSONArray("details").toList().stream().anyMatch(o -> mine.similar(new JSONObject((Map<?, ?>) o))), all.toString());
	}
}
