package com.calvodex.sdpod.v3api.contract;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;
import com.calvodex.test.WebAppTestBase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Contracts of accounts A and B, account contracts and their service plans; the technician works in A only. */
class ContractsApiTest extends WebAppTestBase {

	static long accA, accB, tech, cA, cA2, cB;
	static String TECH;

	@BeforeAll
	static void data() throws Exception {
		accA = newAccount("i5acc");
		accB = newAccount("i5acc");
		tech = newUser("i5tech", true, accA);
		TECH = "i5tech" + tech + ":pw";
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 52)", tech);
		cA = contract(accA);
		cA2 = contract(accA);
		cB = contract(accB);
	}

	@AfterEach
	void reset() {
		ServiceDeskUtil.clearCurrentUser();
		MSPThreadLocal.set(null);
	}

	static long contract(long account) throws Exception {
		long id = id();
		sql("INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME, FROMDATE, TODATE) VALUES (?, ?, 1000, 2000)", id, "i5con" + id);
		sql("INSERT INTO ContractAccountMapping (CONTRACTID, ACCOUNTID) VALUES (?, ?)", id, account);
		return id;
	}

	static long asset(long account) throws Exception {
		long id = id();
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, CIID) VALUES (?, ?, ?)", id, "i5asset" + id, id());
		sql("INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (?, ?)", id, account);
		return id;
	}

	static long accountContract(long account, String plan) throws Exception {
		return Long.parseLong(createId("accountcontracts", "accountcontract", "{'contractname':'i5ac','account':{'id':" + account + "},'serviceplan':{'id':" + plan + "},'startdate':0,'enddate':0}"));
	}

	static Set<Long> ids(Reply reply, String plural) {
		Set<Long> ids = new HashSet<Long>();
		JSONArray list = reply.json().getJSONArray(plural);
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	static final String ALL = "{\"list_info\": {\"row_count\": 1000}}";

	static Reply post(String path, String contract, String user) throws Exception {
		return call("POST", path, "{\"contract\": " + contract + "}", user);
	}

	@Test
	void listAndLookupsKeepToTheUsersAccounts() throws Exception {
		Set<Long> mine = ids(call("GET", "/api/v3/contracts", ALL, TECH), "contracts");
		assertTrue(mine.contains(cA) && !mine.contains(cB));
		assertTrue(ids(call("GET", "/api/v3/contracts", ALL, ADMIN), "contracts").containsAll(Arrays.asList(cA, cB)));
		Set<Long> parents = ids(call("GET", "/api/v3/contracts/" + cA + "/_allowed_values/parent_contract", ALL, TECH), "contracts");
		assertTrue(parents.contains(cA2) && !parents.contains(cB));
	}

	@Test
	void operationsOnAnotherAccountsContractAreRefusedUnlessSDAdmin() throws Exception {
		assertEquals(403, call("PUT", "/api/v3/contracts/" + cB, "{\"contract\": {\"description\": \"x\"}}", TECH).status);
		long other = contract(accA);
		assertEquals(403, call("DELETE", "/api/v3/contracts", "{\"ids\": [" + other + ", " + cB + "]}", TECH).status);
		assertNotNull(MSPContractUtil.getInstance().getContractAccountID(other), "one contract of another account fails the whole bulk delete");
		assertEquals(200, call("PUT", "/api/v3/contracts/" + cB, "{\"contract\": {\"description\": \"x\"}}", ADMIN).status);
	}

	@Test
	void contractValidation() throws Exception {
		String acc = "\"account\": {\"id\": " + accA + "}";
		assertEquals("parent_contract", failedField(post("/api/v3/contracts", "{\"name\": \"c\", " + acc + ", \"parent_contract\": {\"id\": " + cB + "}}", TECH)));
		assertEquals("active_till", failedField(post("/api/v3/contracts", "{\"name\": \"c\", " + acc + ", \"active_from\": 5000, \"active_till\": 10}", TECH)));
		assertEquals("account", failedField(post("/api/v3/contracts", "{\"name\": \"c\"}", TECH)));
		long own = asset(accA), shared = asset(accB), foreign = asset(accB);
		ok("PUT", "/api/v3/assets/" + shared, "{'asset':{'shared_accounts':[{'id':" + accA + "}]}}", ADMIN);
		assertEquals("assets", failedField(post("/api/v3/contracts", "{\"name\": \"c\", " + acc + ", \"assets\": [{\"id\": " + foreign + "}]}", TECH)));
		Reply added = post("/api/v3/contracts", "{\"name\": \"child\", " + acc + ", \"parent_contract\": {\"id\": " + cA + "}, \"assets\": [{\"id\": " + own + "}, {\"id\": " + shared + "}]}", TECH);
		assertEquals(200, added.status, added.body);
		JSONObject child = added.json().getJSONObject("contract");
		assertEquals(accA, child.getJSONObject("account").getLong("id"));
		assertEquals(cA, child.getJSONObject("parent_contract").getLong("id"));
		assertEquals(2, child.getJSONArray("assets").length());
	}

	@Test
	void accountContractLookupsAndServicePlanOptions() throws Exception {
		String plan = createId("serviceplans", "serviceplan", "{'name':'i5plan','additional_options':'{\\'allowTechAddCharges\\': true}'}");
		long withPlan = accountContract(accA, plan), noPlan = id();
		sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID) VALUES (?, ?)", noPlan, accA);
		Reply lookup = call("GET", "/api/v3/accountcontracts/_allowed_values", ALL, ADMIN);
		Set<Long> offered = ids(lookup, "accountcontracts");
		assertTrue(offered.contains(withPlan) && !offered.contains(noPlan));
		Set<String> fields = new HashSet<String>(Arrays.asList("id", "contractname", "serviceplan", "roundoffvalue", "currency", "isactivecontract"));
		assertTrue(fields.containsAll(lookup.json().getJSONArray("accountcontracts").getJSONObject(0).keySet()));
		JSONObject sp = call("GET", "/api/v3/accountcontracts/" + withPlan, null, TECH).json().getJSONObject("accountcontract").getJSONObject("serviceplan");
		assertEquals(true, sp.get("allowTechAddCharges"));
		assertEquals(false, sp.get("allowTechOverwriteTime"));
	}

	@Test
	void contractAttachmentsFollowTheAccount() throws Exception {
		String plan = createId("serviceplans", "serviceplan", "{'name':'i5plan'}");
		assertEquals(200, call("GET", "/api/v3/accountcontracts/" + accountContract(accA, plan) + "/attachments", null, TECH).status);
		assertEquals(403, call("GET", "/api/v3/accountcontracts/" + accountContract(accB, plan) + "/attachments", null, TECH).status);
	}

	@Test
	void renewKeepsOrChecksTheAccount() throws Exception {
		assertEquals("account", failedField(post("/api/v3/contracts/" + cA2 + "/_renew", "{\"account\": {\"id\": " + accB + "}}", TECH)));
		Reply renewed = post("/api/v3/contracts/" + cA2 + "/_renew", "{\"name\": \"renewed\"}", TECH);
		assertEquals(200, renewed.status, renewed.body);
		JSONObject contract = renewed.json().getJSONObject("contract");
		assertEquals(accA, contract.getJSONObject("account").getLong("id"));
		assertEquals("2000", contract.getJSONObject("active_from").getString("value"));
		assertEquals("3000", contract.getJSONObject("active_till").getString("value"));
		ServiceDeskUtil.setCurrentUser(tech);
		assertEquals(Set.of(contract.getLong("id")), rows(MSPContractUtil.getInstance().getRenewdDetail(cA2)));
	}

	static Set<Long> rows(SelectQuery query) throws Exception {
		Set<Long> ids = new HashSet<Long>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("MaintenanceContract"); it.hasNext();) {
			ids.add(it.next().getLong("CONTRACTID"));
		}
		return ids;
	}

	@Test
	void parentAndChildQueriesKeepToTheUsersAccounts() throws Exception {
		long parent = contract(accA), childA = contract(accA), childB = contract(accB);
		sql("INSERT INTO SubContract (CHILDCONTRACTID, PARENTCONTRACTID) VALUES (?, ?), (?, ?)", childA, parent, childB, parent);
		ServiceDeskUtil.setCurrentUser(tech);
		assertEquals(Set.of(childA), rows(MSPContractUtil.getInstance().getChildDetail(parent)));
		Set<Long> parents = new HashSet<Long>();
		for (Iterator<Row> it = MSPContractUtil.getInstance().getParentContracts(null).getRows("MaintenanceContract"); it.hasNext();) {
			parents.add(it.next().getLong("CONTRACTID"));
		}
		assertTrue(parents.contains(parent) && !parents.contains(childA) && !parents.contains(cB));
		ServiceDeskUtil.setCurrentUser(4L);
		assertEquals(Set.of(childA, childB), rows(MSPContractUtil.getInstance().getChildDetail(parent)));
	}

	static String importRow(String name, String account, String organization) {
		HashMap<String, String> csv = new HashMap<String, String>(Map.of("Name", name));
		Map<String, String> params = new HashMap<String, String>(Map.of("contractName", "Name", "account_import", account == null ? "form" : "fromXLS", "account", "Acc"));
		if (account != null) {
			csv.put("Acc", account);
		} else {
			params.put("organization", organization);
		}
		try {
			MSPContractUtil.getInstance().addOrUpdateContract(csv, new ArrayList<String>(csv.keySet()), request(params), new ImportContractForm());
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	void importResolvesOrCreatesTheAccountAndRefusesOthers() throws Exception {
		ServiceDeskUtil.setCurrentUser(4L);
		String name = "i5imp" + id(), newAccount = "i5newacc" + id();
		assertNull(importRow(name, newAccount, null));
		Long created = AccountUtil.getInstance().getMSPAccountId(newAccount);
		assertNotNull(created);
		Long contractId = Long.valueOf(one("SELECT CONTRACTID FROM MaintenanceContract WHERE CONTRACTNAME = '" + name + "'"));
		assertEquals(created, MSPContractUtil.getInstance().getContractAccountID(contractId));
		ServiceDeskUtil.setCurrentUser(tech);
		assertEquals("You are not permitted to import contracts into this account.", importRow("x" + id(), "i5acc" + accB, null));
		assertEquals("The account does not exist and you are not permitted to add accounts.", importRow("x" + id(), "i5none" + id(), null));
		assertEquals("The contract already belongs to another account.", importRow("i5con" + cB, null, String.valueOf(accA)));
	}

	@Test
	void contractAssetsKeepToTheThreadAccount() throws Exception {
		long siteA = id(), atSiteA = id(), licenceA = id(), atSiteB = id(), selected = id();
		String name = "i5res" + siteA;
		sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", accA, siteA);
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?), (?, ?), (?, ?), (?, ?)", atSiteA, name, licenceA, name, atSiteB, name, selected, name);
		sql("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (?, ?)", selected, siteA);
		sql("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (?, ?), (?, ?)", atSiteA, siteA, atSiteB, id());
		sql("INSERT INTO SWLicenseAccountMapping (RESOURCEID, ACCOUNTID) VALUES (?, ?)", licenceA, accA);
		MSPThreadLocal.set(new HashMap<Object, Object>(Map.of("1", String.valueOf(accA), "14", true)));
		SelectQuery query = MSPContractUtil.getInstance().getContractAssets(null, null, name, null, new Long[]{selected});
		Set<Long> ids = new HashSet<Long>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("Resources"); it.hasNext();) {
			ids.add(it.next().getLong("RESOURCEID"));
		}
		assertEquals(Set.of(atSiteA, licenceA), ids);
	}
}
