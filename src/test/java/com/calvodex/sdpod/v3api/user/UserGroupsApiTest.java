package com.calvodex.sdpod.v3api.user;

import static com.calvodex.sdpod.v3api.user.UsersApiTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.WebAppTestBase;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** User groups of accounts, organisation roles and support-group role associations over the v3 API. */
class UserGroupsApiTest extends WebAppTestBase {

	static String group(String accountId, String criteria) {
		return "{\"user_group\":{\"name\":\"" + unique("g") + "\",\"account\":{\"id\":" + accountId + "}" + (criteria == null ? "" : ",\"criteria\":" + criteria) + "}}";
	}

	static String departmentOf(String accountId) throws Exception {
		String site = ok(call("POST", "/api/v3/accounts/" + accountId + "/sites", "{\"site\":{\"name\":\"" + unique("s") + "\"}}", ADMIN)).getJSONObject("site").getString("id");
		return add("department", "departments", "{\"name\":\"" + unique("d") + "\",\"site\":{\"id\":" + site + "}}");
	}

	static Object mapping(String groupId, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), Long.valueOf(groupId), 0), column);
	}

	@Test
	void groupIsSavedWithItsAccountCriterionAndMappingName() throws Exception {
		String acc = account(), dept = departmentOf(acc);
		JSONObject added = ok(call("POST", "/api/v3/user_groups", group(acc, "[{\"field\":\"department\",\"condition\":\"is\",\"values\":[\"" + dept + "\"]}]"), ADMIN)).getJSONObject("user_group");
		String id = added.getString("id");
		assertEquals(1, added.getJSONArray("criteria").length());
		assertEquals(added.getString("name"), mapping(id, "USERGROUPNAME"));
		ok(call("PUT", "/api/v3/user_groups/" + id, "{\"user_group\":{\"name\":\"renamed" + id + "\"}}", ADMIN));
		assertEquals("renamed" + id, mapping(id, "USERGROUPNAME"));
		String user = add("user", "users", "{\"name\":\"" + unique("m") + "\",\"account\":{\"id\":" + acc + "},\"department\":{\"id\":" + dept + "}}");
		assertTrue(MSPUserGroupUtil.getInstance().getUserGroupsForUser(Long.valueOf(user)).contains(Long.valueOf(id)));
		assertFalse(MSPUserGroupUtil.getInstance().getUserGroupsForUser(4L).contains(Long.valueOf(id)));
		JSONObject superGroup = new JSONObject().put("name", unique("sg")).put("account", new JSONObject().put("id", acc));
		superGroup = (JSONObject) SDPAPIUtil.invokeAPICall("user_group", null, EntityOperation.ADD, superGroup, null, null, Map.of("isSuperGroup", true), true, false, true, 4L, true, null, false).er.getData();
		assertEquals(Boolean.TRUE, mapping(superGroup.getString("id"), "ISSUPERGROUP"));
	}

	@Test
	void groupValidationNeedsAccountCriteriaAndDepartmentsOfTheAccount() throws Exception {
		String acc = account(), foreignDept = departmentOf(account());
		Reply noAccount = call("POST", "/api/v3/user_groups", "{\"user_group\":{\"name\":\"x\",\"criteria\":[]}}", ADMIN);
		assertEquals("account", noAccount.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		Reply noCriteria = call("POST", "/api/v3/user_groups", group(acc, null), ADMIN);
		assertEquals(4012, noCriteria.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		Reply foreign = call("POST", "/api/v3/user_groups", group(acc, "[{\"field\":\"department\",\"condition\":\"is\",\"value\":" + foreignDept + "}]"), ADMIN);
		assertEquals("department", foreign.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
	}

	@Test
	void groupsAreListedForTheCallersAccountsAndChangedOnlyWithinThem() throws Exception {
		String mine = account(), other = account();
		String tech = technician("[{\"id\":5}]", mine);
		String myGroup = ok(call("POST", "/api/v3/user_groups", group(mine, "[]"), ADMIN)).getJSONObject("user_group").getString("name");
		String otherGroup = ok(call("POST", "/api/v3/user_groups", group(other, "[]"), ADMIN)).getJSONObject("user_group").getString("id");
		String seen = names(list("/api/v3/user_groups", null, null, tech));
		assertTrue(seen.contains(myGroup) && !seen.contains("|" + otherGroup + "|") && seen.contains(" - All Users"), seen);
		ServiceDeskUtil.setCurrentUser(4L);
		Object[] webClient;
		try {
			webClient = (Object[]) SDPAPIUtil.invokeAPICall("user_group", null, EntityOperation.GET, null, null, new ListInfo(new JSONObject().put("row_count", 100)),
					Map.of("fromWebClient", true), false, true, true, 4L, true, null, false).er.getData();
		} finally {
			ServiceDeskUtil.clearCurrentUser();
		}
		String shown = names(new JSONArray(webClient));
		assertTrue(shown.contains(myGroup) && !shown.contains(" - All Users"), shown);
		assertEquals(403, call("PUT", "/api/v3/user_groups/" + otherGroup, "{\"user_group\":{\"account\":{\"id\":" + mine + "}}}", tech).status);
		assertEquals(403, call("DELETE", "/api/v3/user_groups/" + otherGroup, null, tech).status);
	}

	@Test
	void orgRoleHistoryLeavesOutPointOfContactAndAccountManagers() throws Exception {
		String role = add("org_role", "org_roles", "{\"name\":\"" + unique("Head") + "\",\"associated_entity\":\"department\"}");
		ok(call("PUT", "/api/v3/org_roles/" + role, "{\"org_role\":{\"description\":\"changed\"}}", ADMIN));
		ok(call("PUT", "/api/v3/org_roles/1", "{\"org_role\":{\"description\":\"poc " + role + "\"}}", ADMIN));
		JSONArray history = ok(call("GET", "/api/v3/org_roles/_history", null, ADMIN)).getJSONArray("history");
		assertTrue(history.toString().contains("\"" + role + "\""));
		assertFalse(history.toString().contains("$POINT_OF_CONTACT$"), history.toString());
	}

	@Test
	void roleAssociationShowsTheSupportGroupSiteWithItsAccount() throws Exception {
		String accName = unique("Acc");
		String acc = add("account", "accounts", "{\"name\":\"" + accName + "\"}");
		String siteName = unique("s");
		String site = ok(call("POST", "/api/v3/accounts/" + acc + "/sites", "{\"site\":{\"name\":\"" + siteName + "\"}}", ADMIN)).getJSONObject("site").getString("id");
		String sg = add("support_group", "support_groups", "{\"name\":\"" + unique("sg") + "\",\"site\":{\"id\":" + site + "}}");
		JSONObject assoc = ok(call("POST", "/api/v3/support_groups/" + sg + "/support_group_role_associations", "{\"support_group_role_association\":{\"role\":{\"id\":1},\"user\":{\"id\":4}}}", ADMIN))
				.getJSONObject("support_group_role_association");
		assertEquals(accName + " \u00bb " + siteName, assoc.getJSONObject("support_group").getJSONObject("site").getString("name"));
	}

	@Test
	void instanceDepartmentTextNamesAccountAndSiteUnderTheMSPLicence() throws Exception {
		String accName = unique("Acc"), siteName = unique("s"), deptName = unique("d");
		String acc = add("account", "accounts", "{\"name\":\"" + accName + "\"}");
		String site = ok(call("POST", "/api/v3/accounts/" + acc + "/sites", "{\"site\":{\"name\":\"" + siteName + "\"}}", ADMIN)).getJSONObject("site").getString("id");
		String dept = add("department", "departments", "{\"name\":\"" + deptName + "\",\"site\":{\"id\":" + site + "}}");
		String ci = add("cm_instance", "cm_instances", "{\"name\":\"" + unique("ci") + "\",\"udf_department\":{\"id\":" + dept + "}}");
		assertFalse(ok(call("GET", "/api/v3/cm_instances/" + ci, null, ADMIN)).getJSONObject("cm_instance").getJSONObject("cm_fields").getJSONObject("udf_department").has("text"));
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		try {
			JSONObject department = ok(call("GET", "/api/v3/cm_instances/" + ci, null, ADMIN)).getJSONObject("cm_instance").getJSONObject("cm_fields").getJSONObject("udf_department");
			assertEquals(accName + " \u00bb " + siteName + " \u00bb " + deptName, department.getString("text"));
		} finally {
			LicenseStandIn.setEdition(null);
		}
	}
}
