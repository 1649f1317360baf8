package com.calvodex.sdpod.v3api.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.workorder.util.MSPRequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.test.WebAppTestBase;
import java.util.*;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** Request links, AI data, request menus, actions and triggers of an account, v2 template and menu calls. */
class RequestActionsAndLinksTest extends WebAppTestBase {

	static long accA, accB, siteA, tA, tB, woA;

	@BeforeAll
	static void data() throws Exception {
		accA = newAccount("lA");
		accB = newAccount("lB");
		siteA = newSite(accA, "lsA");
		tA = map(insert("RequestTemplate_List", "TEMPLATENAME", "lt"), accA, "ReqtempAccountMapping", "TEMPLATEID");
		tB = map(insert("RequestTemplate_List", "TEMPLATENAME", "lt"), accB, "ReqtempAccountMapping", "TEMPLATEID");
		woA = request(tA, null);
	}

	/** The record, mapped to the account in the table when one is given. */
	static long map(long id, Long account, String table, String column) throws Exception {
		if (account != null) {
			insert(table, column, id, "ACCOUNTID", account);
		}
		return id;
	}

	static long request(long template, Long category) throws Exception {
		long wo = newWorkOrder("i8b", siteA, accA);
		sql("UPDATE WorkOrder SET TEMPLATEID = ? WHERE WORKORDERID = ?", template, wo);
		sql("INSERT INTO WorkOrderStates (WORKORDERID, CATEGORYID) VALUES (?, ?)", wo, category);
		return wo;
	}

	static String ids(Iterator<?> rows, String column) {
		StringBuilder sb = new StringBuilder("|");
		rows.forEachRemaining(r -> sb.append(r instanceof Row row ? row.get(column) : ((JSONObject) r).get(column)).append('|'));
		return sb.toString();
	}

	static String links(long user) throws Exception {
		return names(ok("GET", "/api/v3/requests/" + woA, null, "lk" + user + ":pw").getJSONObject("request").getJSONArray("links"));
	}

	@Test
	void requestLinksOfTechnicians() throws Exception {
		long tech = newUser("lk", true, accA), plan = insert("ServicePlan", "NAME", "p");
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 9), (?, 52)", tech, tech);
		sql("INSERT INTO WorkOrderBillingDetails (WORKORDERID, CONTRACTID) VALUES (?, ?)", woA, insert("AccountContract", "ACCOUNTID", accA, "SERVICEPLANID", plan));
		sql("UPDATE WorkOrderStates SET STATUSID = ? WHERE WORKORDERID = ?", insert("StatusDefinition", "STATUSNAME", "Hold", "ISPENDING", true), woA);
		assertEquals("|edit|associate_contract|set_billablility|change_account|", links(tech));
		sql("UPDATE ServicePlan SET PLANTYPE = 'Fixed Charge' WHERE SERVICEPLANID = ?", plan);
		sql("UPDATE WorkOrderStates SET STATUSID = NULL WHERE WORKORDERID = ?", woA);
		assertEquals("|edit|associate_contract|change_account|print_jobsheet|", links(tech));
		assertEquals("|edit|", links(newUser("lk", true, accA)));
	}

	@Test
	void aiDataLeavesOutAccountCategoriesAndTemplates() throws Exception {
		long global = insert("CategoryDefinition", "CATEGORYNAME", unique("c")), tGlobal = insert("RequestTemplate_List", "TEMPLATENAME", "lt");
		long own = map(insert("CategoryDefinition", "CATEGORYNAME", unique("c")), accA, "CategoryAccountMapping", "CATEGORYID");
		request(tGlobal, global);
		request(tA, own);
		String data = ids(ok("GET", "/api/v3/requests/_ai_dataset/CategoryPrediction", null, ADMIN).getJSONObject("ai_dataset").getJSONArray("CategoryDefinition").iterator(), "CATEGORYID");
		assertTrue(data.contains("|" + global + "|") && !data.contains("|" + own + "|"), data);
		data = ids(ok("GET", "/api/v3/requests/_ai_dataset/templateprediction", null, ADMIN).getJSONObject("ai_dataset").getJSONArray("RequestTemplate_List").iterator(), "TEMPLATEID");
		assertTrue(data.contains("|" + tGlobal + "|") && !data.contains("|" + tA + "|"), data);
	}

	static long menu(Long account, Long template, String type) throws Exception {
		long m = map(insert("MenuAction", "NAME", "m", "TYPE", type), account, "MenuActionAccountMapping", "MENUID");
		return template == null ? m : m + 0 * insert("MenuToTemplates", "MENUID", m, "TEMPLATEID", template);
	}

	@Test
	void requestMenusActionsAndTriggersOfTheAccount() throws Exception {
		long all = menu(null, null, "Custom"), ofA = menu(accA, tA, "Custom"), ofB = menu(accB, null, "Custom"), other = menu(null, tB, "Custom"), dc = menu(null, null, "DC");
		ServiceDeskUtil.setCurrentUser(4L);
		ActionExecutor executor = ActionExecutor.getExecutor("request");
		assertEquals("i8b", executor.invokeAction(woA, new JSONObject()).getJSONObject("request").getString("subject"));
		assertEquals(accA, AccountThreadLocal.getAccountId());
		String menus = ids(executor.getAllowedMenus(new HashMap<>(Map.of("request_id", woA))).getJSONArray("menus").iterator(), "id");
		assertTrue(menus.contains("|" + all + "|") && menus.contains("|" + ofA + "|"), menus);
		assertFalse(menus.matches(".*\\|(" + ofB + "|" + other + "|" + dc + ")\\|.*"), menus);
		String module = unique("Mod");
		long rule = insert("RuleDefinition", "NAME", "r", "MODULE", module), ruleA = map(insert("RuleDefinition", "NAME", "r", "MODULE", module), accA, "Rule_ActionsAccountMapping", "RULE_ID");
		map(insert("RuleDefinition", "NAME", "r", "MODULE", module), accB, "Rule_ActionsAccountMapping", "RULE_ID");
		MSPRequestActionExecutionUtil util = MSPRequestActionExecutionUtil.getInstance();
		assertEquals("|" + rule + "|" + ruleA + "|", ids(util.getActionTriggerDO(module, siteA).getRows("RuleDefinition"), "RULEID"));
		assertEquals(accA, util.getAutoActionEditObj(request(Map.of("action_id", "" + ruleA))).getJSONArray("accounts").getJSONObject(0).getLong("id"));
		ServiceDeskUtil.clearCurrentUser();
	}

	static JSONObject v2(String path, String json, int status) throws Exception {
		Reply reply = call("POST", "/sdpapi/v2/" + path, q("{'operation':" + json + "}"), ADMIN);
		assertEquals(status, reply.status, reply.body);
		return reply.json().getJSONObject("operation");
	}

	@Test
	void v2TemplateAndMenuCallsWithAccounts() throws Exception {
		String name = unique("v2t");
		v2("requesttemplate?OPERATION_NAME=ADD", "{'details':{'name':'" + name + "','select_allaccounts':false,'associated_accounts':[{'id':'" + accA + "'}]}}", 200);
		assertEquals("" + accA, one("SELECT ACCOUNTID FROM ReqtempAccountMapping NATURAL JOIN RequestTemplate_List WHERE TEMPLATENAME = '" + name + "'"));
		assertTrue(v2("requesttemplate?OPERATION_NAME=ADD", "{'details':{'name':'x','colour':'red'}}", 400).toString().contains("Unknown field: colour"));
		long m = v2("actionmenu?OPERATION_NAME=ADD", "{'details':{'name':'v2m','account':{'id':" + accA + "},'templates':[{'id':" + tA + "},{'id':" + tB + "}]}}", 200).getJSONObject("details").getLong("id");
		assertEquals("" + tA, one("SELECT LISTAGG(TEMPLATEID) FROM MenuToTemplates WHERE MENUID = " + m));
		map(m, accA, "MenuActionAccountMapping", "MENUID");
		JSONObject all = v2("actionmenu?OPERATION_NAME=GET_ALL", "{'list_info':{'row_count':5,'account_id':'" + accA + "','junk':1}}", 200);
		assertEquals(Set.of("row_count", "account_id"), all.getJSONObject("list_info").keySet());
		JSONObject mine = new JSONObject(Map.of("id", "" + m, "name", "v2m", "account", Map.of("id", accA, "name", "lA" + accA), "templates", List.of(Map.of("id", "" + tA, "name", "lt"))));
		assertTrue(all.getJSONArray("details").toList().stream().anyMatch(o -> mine.similar(new JSONObject((Map<?, ?>) o))), all.toString());
	}
}
