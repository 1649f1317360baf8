/*
 * Tests that contracts, account contracts, service plans and the CSV contract import keep a
 * technician of account A to A's records, while admins see all. @BeforeAll seeds two accounts, a
 * technician of A with one extra role row, and three contracts by SQL: two of A and one of B.
 * Tests add assets, plans and sub-contracts of their own. Most checks call the v3 API as TECH or
 * ADMIN and compare the id sets that ids() collects. The import test posts multipart data to the
 * import endpoint, then calls ContractUtil in process to check the thread-local account scope.
 */
package com.calvodex.sdpod.v3api.contract;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;
import com.calvodex.test.WebAppTestBase;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Contracts of accounts A and B, account contracts and their service plans; the technician works in A only. */
class ContractsApiTest extends WebAppTestBase {

	static long accA, accB, tech, cA, cA2, cB;
	static String TECH;

	@BeforeAll
	static void data() throws Exception {
		accA = newAccount("i5acc", "i5site");
		accB = newAccount("i5acc", "i5site");
		tech = newUser("i5tech", true, accA);
		// Login string for call, built from the same i5tech prefix and id that newUser is given.
		TECH = "i5tech" + tech + ":pw";
		sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (?, 52)", tech);
		cA = contract(accA);
		cA2 = contract(accA);
		cB = contract(accB);
	}

	/**
	 * Every seeded contract runs from 1000 to 2000; the renew test expects the renewal to run from
	 * 2000 to 3000, starting at the old end and keeping the 1000 length.
	 */
	static long contract(long account) throws Exception {
		long id = id();
		sql("INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME, FROMDATE, TODATE) VALUES (?, ?, 1000, 2000)", id, "i5con" + id);
		sql("INSERT INTO ContractAccountMapping (CONTRACTID, ACCOUNTID) VALUES (?, ?)", id, account);
		return id;
	}

	/**
	 * Gives the asset a fresh CI id, maps it to the account and places it at the account's lowest
	 * site id; MIN over no rows yields NULL, so an account without a site mapping gets a location
	 * row with a null site.
	 */
	static long asset(long account) throws Exception {
		long id = id();
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, CIID) VALUES (?, ?, ?)", id, "i5asset" + id, id());
		sql("INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (?, ?)", id, account);
		sql("INSERT INTO ResourceLocation (RESOURCEID, SITEID) SELECT ?, MIN(SITEID) FROM AccountSiteMapping WHERE ACCOUNTID = ?", id, account);
		return id;
	}

	/**
	 * Dates of 0 to 0 and the given plan; the id comes back as a string and is parsed to a long.
	 */
	static long accountContract(long account, String plan) throws Exception {
		return Long.parseLong(createId("accountcontracts", "accountcontract", "{'contractname':'i5ac','account':{'id':" + account + "},'serviceplan':{'id':" + plan + "},'startdate':0,'enddate':0}"));
	}

	/**
	 * Collects the id of each object in the named array into a set, so order is ignored and
	 * duplicates collapse; a missing array makes getJSONArray throw.
	 */
	static Set<Long> ids(Reply reply, String plural) {
		Set<Long> ids = new HashSet<Long>();
		JSONArray list = reply.json().getJSONArray(plural);
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	/**
	 * A row count of 1000 keeps all fixture rows within one reply.
	 */
	static final String ALL = "{\"list_info\": {\"row_count\": 1000}}";

	static Reply post(String path, String contract, String user) throws Exception {
		return call("POST", path, "{\"contract\": " + contract + "}", user);
	}

	@Test
	void listAndLookupsKeepToTheUsersAccounts() throws Exception {
		Set<Long> mine = ids(call("GET", "/api/v3/contracts", ALL, TECH), "contracts");
		assertTrue(mine.contains(cA) && !mine.contains(cB));
		assertTrue(ids(call("GET", "/api/v3/contracts", ALL, ADMIN), "contracts").containsAll(Arrays.asList(cA, cB)));
		// The parent lookup for cA as TECH must offer A's other contract cA2 and not B's.
		Set<Long> parents = ids(call("GET", "/api/v3/contracts/" + cA + "/_allowed_values/parent_contract", ALL, TECH), "contracts");
		assertTrue(parents.contains(cA2) && !parents.contains(cB));
	}

	@Test
	void operationsOnAnotherAccountsContractAreRefusedUnlessSDAdmin() throws Exception {
		assertEquals(403, call("PUT", "/api/v3/contracts/" + cB, "{\"contract\": {\"description\": \"x\"}}", TECH).status);
		long other = contract(accA);
		// other is a fresh contract of A, so only cB causes the 403, and the lookup after it shows
		// that other was not deleted either.
		assertEquals(403, call("DELETE", "/api/v3/contracts", "{\"ids\": [" + other + ", " + cB + "]}", TECH).status);
		assertNotNull(MSPContractUtil.getInstance().getContractAccountID(other), "one contract of another account fails the whole bulk delete");
		assertEquals(200, call("PUT", "/api/v3/contracts/" + cB, "{\"contract\": {\"description\": \"x\"}}", ADMIN).status);
	}

	@Test
	void contractValidation() throws Exception {
		String acc = "\"account\": {\"id\": " + accA + "}";
		assertEquals("parent_contract", failedField(post("/api/v3/contracts", "{\"name\": \"c\", " + acc + ", \"parent_contract\": {\"id\": " + cB + "}}", TECH)));
		// active_from 5000 after active_till 10 is refused on active_till.
		assertEquals("active_till", failedField(post("/api/v3/contracts", "{\"name\": \"c\", " + acc + ", \"active_from\": 5000, \"active_till\": 10}", TECH)));
		assertEquals("account", failedField(post("/api/v3/contracts", "{\"name\": \"c\"}", TECH)));
		long own = asset(accA), shared = asset(accB), foreign = asset(accB);
		// shared belongs to B but is shared with A by this update, so TECH may attach it, while
		// foreign, of B only, is refused.
		ok("PUT", "/api/v3/assets/" + shared, "{'asset':{'shared_accounts':[{'id':" + accA + "}]}}", ADMIN);
		assertEquals("assets", failedField(post("/api/v3/contracts", "{\"name\": \"c\", " + acc + ", \"assets\": [{\"id\": " + foreign + "}]}", TECH)));
		// The child must come back with account A, parent cA, and both the own and the shared
		// asset.
		Reply added = post("/api/v3/contracts", "{\"name\": \"child\", " + acc + ", \"parent_contract\": {\"id\": " + cA + "}, \"assets\": [{\"id\": " + own + "}, {\"id\": " + shared + "}]}", TECH);
		assertEquals(200, added.status, added.body);
		JSONObject child = added.json().getJSONObject("contract");
		assertEquals(accA, child.getJSONObject("account").getLong("id"));
		assertEquals(cA, child.getJSONObject("parent_contract").getLong("id"));
		assertEquals(2, child.getJSONArray("assets").length());
	}

	@Test
	void accountContractLookupsAndServicePlanOptions() throws Exception {
		String plan = createId("serviceplans", "serviceplan", "{'name':'i5plan','additional_options':{'allowTechAddCharges': true}}");
		// additional_options must be an object, and a plain string is refused on that field.
		assertEquals("additional_options", failedField(call("POST", "/api/v3/serviceplans", q("{'serviceplan':{'name':'i24','additional_options':'allow all'}}"), ADMIN)));
		long withPlan = accountContract(accA, plan), noPlan = id();
		// noPlan is inserted by SQL with no service plan; it must be left out of the allowed
		// values while withPlan is offered.
		sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID) VALUES (?, ?)", noPlan, accA);
		Reply lookup = call("GET", "/api/v3/accountcontracts/_allowed_values", ALL, ADMIN);
		Set<Long> offered = ids(lookup, "accountcontracts");
		assertTrue(offered.contains(withPlan) && !offered.contains(noPlan));
		Set<String> fields = new HashSet<String>(Arrays.asList("id", "contractname", "serviceplan", "roundoffvalue", "currency", "isactivecontract"));
		// The first entry may carry only these six keys: fewer keys pass, any extra key fails.
		assertTrue(fields.containsAll(lookup.json().getJSONArray("accountcontracts").getJSONObject(0).keySet()));
		JSONObject sp = call("GET", "/api/v3/accountcontracts/" + withPlan, null, TECH).json().getJSONObject("accountcontract").getJSONObject("serviceplan");
		// allowTechAddCharges was set true, and allowTechOverwriteTime, never given, must read
		// back as false.
		assertEquals(true, sp.get("allowTechAddCharges"));
		assertEquals(false, sp.get("allowTechOverwriteTime"));
	}

	@Test
	void servicePlanInUseIsNotDeleted() throws Exception {
		String plan = createId("serviceplans", "serviceplan", "{'name':'i5used'}");
		accountContract(accA, plan);
		// A plan still used by an account contract fails to delete with 400 and a message naming
		// the plan; listing account contracts must still work afterwards.
		assertTrue(failure(call("DELETE", "/api/v3/serviceplans/" + plan, null, ADMIN), 400).getString("message").contains("i5used"));
		assertEquals(200, call("GET", "/api/v3/accountcontracts", ALL, ADMIN).status);
	}

	@Test
	void contractAttachmentsFollowTheAccount() throws Exception {
		String plan = createId("serviceplans", "serviceplan", "{'name':'i5plan'}");
		assertEquals(200, call("GET", "/api/v3/accountcontracts/" + accountContract(accA, plan) + "/attachments", null, TECH).status);
		// The attachments of an account contract of B are refused for TECH, who works in A only.
		assertEquals(403, call("GET", "/api/v3/accountcontracts/" + accountContract(accB, plan) + "/attachments", null, TECH).status);
	}

	@Test
	void renewKeepsOrChecksTheAccount() throws Exception {
		// Renewing into another account is refused; without an account the renewal keeps A.
		assertEquals("account", failedField(post("/api/v3/contracts/" + cA2 + "/_renew", "{\"account\": {\"id\": " + accB + "}}", TECH)));
		Reply renewed = post("/api/v3/contracts/" + cA2 + "/_renew", "{\"name\": \"renewed\"}", TECH);
		assertEquals(200, renewed.status, renewed.body);
		JSONObject contract = renewed.json().getJSONObject("contract");
		assertEquals(accA, contract.getJSONObject("account").getLong("id"));
		assertEquals("2000", contract.getJSONObject("active_from").getString("value"));
		assertEquals("3000", contract.getJSONObject("active_till").getString("value"));
		// The renewals of cA2 must be exactly the one new contract.
		assertEquals(Set.of(contract.getLong("id")), ids(call("GET", "/api/v3/contracts/" + cA2 + "/_renewals", null, TECH), "contracts"));
	}

	@Test
	void subContractsAndParentsKeepToTheUsersAccounts() throws Exception {
		long parent = contract(accA), childA = contract(accA), childB = contract(accB);
		// One parent with a child of A and a child of B: TECH must see only childA, ADMIN both.
		sql("INSERT INTO SubContract (CHILDCONTRACTID, PARENTCONTRACTID) VALUES (?, ?), (?, ?)", childA, parent, childB, parent);
		assertEquals(Set.of(childA), ids(call("GET", "/api/v3/contracts/" + parent + "/_sub_contracts", null, TECH), "contracts"));
		assertEquals(Set.of(childA, childB), ids(call("GET", "/api/v3/contracts/" + parent + "/_sub_contracts", null, ADMIN), "contracts"));
		Set<Long> parents = ids(call("GET", "/api/v3/contracts/_allowed_values/parent_contract", ALL, TECH), "contracts");
		assertTrue(parents.contains(parent) && !parents.contains(childA) && !parents.contains(cB));
	}

	/** The reply of the contract import of the CSV text, with the mapping parameters (contractName is column Name, account column Acc). */
	static JSONObject importCsv(String csv, String params, String user) throws Exception {
		// Builds a one-part multipart body by hand with boundary b and the CSV as file c.csv, and
		// sends user:password as Basic auth; getInputStream throws on an error status, so only
		// successful replies are parsed.
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/ImportContract.do?contractName=Name&account=Acc&" + params).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		con.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c.csv\"\r\n\r\n" + csv + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * Joins every failure message with a trailing |, e.g. two failures give "m1|m2|"; an empty
	 * array gives "".
	 */
	static String failures(JSONObject reply) {
		StringBuilder sb = new StringBuilder();
		for (Object f : reply.getJSONArray("failures")) {
			sb.append(((JSONObject) f).getString("message")).append('|');
		}
		return sb.toString();
	}

	@Test
	void importResolvesOrCreatesTheAccountAndRefusesOthers() throws Exception {
		String name = "i5imp" + id(), newAccount = "i5newacc" + id();
		// An admin import in fromXLS mode, naming an account that does not exist yet, creates it;
		// the two queries check the contract is mapped to that new account.
		assertEquals(1, importCsv("Name,Acc\n\"" + name + "\"," + newAccount, "account_import=fromXLS", ADMIN).getInt("imported"));
		assertEquals(one("SELECT ORG_ID FROM AccountDefinition WHERE ORG_NAME = '" + newAccount + "'"),
				one("SELECT ACCOUNTID FROM ContractAccountMapping m JOIN MaintenanceContract c ON c.CONTRACTID = m.CONTRACTID WHERE CONTRACTNAME = '" + name + "'"));
		// As TECH, one row names account B and one names a missing account; each row fails with
		// its own message, in row order.
		assertEquals("You are not permitted to import contracts into this account.|The account does not exist and you are not permitted to add accounts.|",
				failures(importCsv("Name,Acc\nx" + id() + ",i5acc" + accB + "\nx" + id() + ",i5none" + id(), "account_import=fromXLS", TECH)));
		// In form mode the account comes from organization, here A, and a row naming B's existing
		// contract is refused.
		assertEquals("The contract already belongs to another account.|", failures(importCsv("Name\ni5con" + cB, "account_import=form&organization=" + accA, TECH)));
		HashMap<String, Object> scope = new HashMap<String, Object>(Map.of("1", "" + accB));
		MSPThreadLocal.set(scope);
		// Sets the thread-local scope with key 1 to B, then calls addOrUpdateContract in process
		// with empty input so that it throws; the scope must still hold B afterwards, and setting
		// null clears it for later tests on this thread.
		assertThrows(Exception.class, () -> ContractUtil.getInstance().addOrUpdateContract(new HashMap(), new ArrayList(), request(Map.of("account_import", "form")), new ImportContractForm()));
		assertEquals("" + accB, MSPThreadLocal.get().get("1"));
		MSPThreadLocal.set(null);
	}

	@Test
	void assetsOfferedLeaveOutTheContractsOwnAndOtherAccounts() throws Exception {
		long own = asset(accA), free = asset(accA), other = asset(accB);
		sql("INSERT INTO ContractAssets (CONTRACTID, RESOURCEID) VALUES (?, ?)", cA, own);
		for (String user : new String[] {TECH, ADMIN}) {
			// own is already on cA and other belongs to B, so only free may be offered, for TECH
			// and ADMIN alike.
			Set<Long> offered = ids(call("GET", "/api/v3/contracts/" + cA + "/_allowed_values/assets", ALL, user), "assets");
			assertTrue(offered.contains(free) && !offered.contains(own) && !offered.contains(other), offered.toString());
		}
	}
}
