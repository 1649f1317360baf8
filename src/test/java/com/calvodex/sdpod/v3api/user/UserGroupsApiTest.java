/*
 * Tests of user groups, organisation roles, support group role associations and CMDB instances
 * over the v3 API. Small helpers create groups, sites and departments, and mapping reads
 * UserGroupsAccMapping directly to check that the group name is mirrored there. The tests check
 * validation, that listing and editing stay within the caller's accounts, that role history leaves
 * out its placeholders, and that names are shown as "Account » Site" and, under MSP, "Account »
 * Site » Department".
 */
package com.calvodex.sdpod.v3api.user;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.WebAppTestBase;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** User groups of accounts, organisation roles, role associations and CMDB instances over the v3 API. */
class UserGroupsApiTest extends WebAppTestBase {

	/**
	 * Leaving out criteria when it is null is how the validation test gets its "criteria" error;
	 * passing "[]" gives an empty but present list.
	 */
	static String group(String acc, String criteria) {
		return q("{'user_group':{'name':'" + unique("g") + "','account':{'id':" + acc + "}" + (criteria == null ? "" : ",'criteria':" + criteria) + "}}");
	}

	/**
	 * Creates a site under the account and returns its id.
	 */
	static String site(String acc, String name) throws Exception {
		return ok("POST", "/api/v3/accounts/" + acc + "/sites", "{'site':{'name':'" + name + "'}}", ADMIN).getJSONObject("site").getString("id");
	}

	static String department(String site, String name) throws Exception {
		return createId("departments", "department", "{'name':'" + name + "','site':{'id':" + site + "}}");
	}

	/**
	 * Reads one column of the UserGroupsAccMapping row whose USERGROUPID is the given group id.
	 */
	static Object mapping(String groupId, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), Long.valueOf(groupId), 0), column);
	}

	@Test
	void groupIsSavedWithItsAccountCriterionAndMappingName() throws Exception {
		String acc = account(), dept = department(site(acc, unique("s")), unique("d"));
		JSONObject added = ok("POST", "/api/v3/user_groups", group(acc, "[{'field':'department','condition':'is','values':['" + dept + "']}]"), ADMIN).getJSONObject("user_group");
		String id = added.getString("id");
		assertEquals(1, added.getJSONArray("criteria").length());
		// The name saved in the mapping table matches the group name and follows a rename.
		assertEquals(added.getString("name"), mapping(id, "USERGROUPNAME"));
		ok("PUT", "/api/v3/user_groups/" + id, "{'user_group':{'name':'renamed" + id + "'}}", ADMIN);
		assertEquals("renamed" + id, mapping(id, "USERGROUPNAME"));
		String announcement = createId("announcements", "announcement", "{'title':'t','user_groups':[{'id':" + id + "}]}");
		String accName = ok("GET", "/api/v3/accounts/" + acc, null, ADMIN).getJSONObject("account").getString("name");
		// The announcement's group is shown as "<account> » renamed<id>"; the result of list is
		// split on pipes, and index 1 is taken as its first entry.
		assertEquals(accName + " \u00bb renamed" + id, list("/api/v3/announcements/" + announcement + "/user_groups", null, null, ADMIN).split("\\|")[1]);
	}

	@Test
	void listedGroupShowsItsCriteriaAsItsGetDoes() throws Exception {
		String acc = account(), dept = department(site(acc, unique("s")), unique("d"));
		String id = ok("POST", "/api/v3/user_groups", group(acc, "[{'field':'department','condition':'is','values':['" + dept + "']}]"), ADMIN).getJSONObject("user_group").getString("id");
		// A group found through a search on id carries its one criterion, just as the single GET
		// does.
		JSONArray listed = ok("GET", "/api/v3/user_groups", "{'list_info':{'search_criteria':{'field':'id','condition':'is','value':'" + id + "'}}}", ADMIN).getJSONArray("user_groups");
		assertEquals(1, listed.getJSONObject(0).getJSONArray("criteria").length());
	}

	@Test
	void groupValidationNeedsAccountCriteriaAndDepartmentsOfTheAccount() throws Exception {
		String acc = account(), foreignDept = department(site(account(), unique("s")), unique("d"));
		// Checked in order: no account fails on "account", an account with no criteria fails on
		// "criteria", and a department of another account fails on "department".
		assertEquals("account", failedField(call("POST", "/api/v3/user_groups", q("{'user_group':{'name':'x','criteria':[]}}"), ADMIN)));
		assertEquals("criteria", failedField(call("POST", "/api/v3/user_groups", group(acc, null), ADMIN)));
		assertEquals("department", failedField(call("POST", "/api/v3/user_groups", group(acc, "[{'field':'department','condition':'is','value':" + foreignDept + "}]"), ADMIN)));
	}

	@Test
	void groupsAreListedForTheCallersAccountsAndChangedOnlyWithinThem() throws Exception {
		String mine = account(), other = account(), tech = technician("[{'id':5}]", mine);
		String myGroup = ok("POST", "/api/v3/user_groups", group(mine, "[]"), ADMIN).getJSONObject("user_group").getString("name");
		String otherGroup = ok("POST", "/api/v3/user_groups", group(other, "[]"), ADMIN).getJSONObject("user_group").getString("id");
		String seen = list("/api/v3/user_groups", null, null, tech);
		assertTrue(seen.contains(myGroup) && !seen.contains("|" + otherGroup + "|") && seen.contains(" - All Users"), seen);
		// The web client call runs as user 4, and the finally block clears that user so later code
		// does not run as user 4.
		ServiceDeskUtil.setCurrentUser(4L);
		try {
			Object[] shown = (Object[]) SDPAPIUtil.invokeAPICall("user_group", null, EntityOperation.GET, null, null, new ListInfo(new JSONObject().put("row_count", 100)),
					Map.of("fromWebClient", true), false, true, true, 4L, true, null, false).er.getData();
			seen = names(new JSONArray(shown));
		} finally {
			ServiceDeskUtil.clearCurrentUser();
		}
		// The list with fromWebClient set shows the group but none of the " - All Users" groups,
		// which the plain API list does show.
		assertTrue(seen.contains(myGroup) && !seen.contains(" - All Users"), seen);
		// The technician of account mine can neither move nor delete a group of another account.
		assertEquals(403, call("PUT", "/api/v3/user_groups/" + otherGroup, q("{'user_group':{'account':{'id':" + mine + "}}}"), tech).status);
		assertEquals(403, call("DELETE", "/api/v3/user_groups/" + otherGroup, null, tech).status);
	}

	@Test
	void orgRoleHistoryLeavesOutPointOfContactAndAccountManagers() throws Exception {
		String role = createId("org_roles", "org_role", "{'name':'" + unique("Head") + "'}");
		ok("PUT", "/api/v3/org_roles/" + role, "{'org_role':{'description':'changed'}}", ADMIN);
		// Role 1 is also edited, and its description contains the new role's id; the history must
		// name that role but must not show the $POINT_OF_CONTACT$ placeholder.
		ok("PUT", "/api/v3/org_roles/1", "{'org_role':{'description':'poc " + role + "'}}", ADMIN);
		String history = ok("GET", "/api/v3/org_roles/_history", null, ADMIN).getJSONArray("history").toString();
		assertTrue(history.contains("\"" + role + "\"") && !history.contains("$POINT_OF_CONTACT$"), history);
	}

	@Test
	void roleAssociationsAndInstancesNameTheAccountOfTheSite() throws Exception {
		String accName = unique("Acc"), siteName = unique("s"), deptName = unique("d");
		String site = site(createId("accounts", "account", "{'name':'" + accName + "'}"), siteName);
		String group = createId("support_groups", "support_group", "{'name':'sg','site':{'id':" + site + "}}");
		JSONObject association = ok("POST", "/api/v3/support_groups/" + group + "/support_group_role_associations",
				"{'support_group_role_association':{'role':{'id':1},'user':{'id':4}}}", ADMIN).getJSONObject("support_group_role_association");
		// The support group's site is named with its account first, as "<account> » <site>".
		assertEquals(accName + " \u00bb " + siteName, association.getJSONObject("support_group").getJSONObject("site").getString("name"));
		String ci = "/api/v3/cm_instances/" + createId("cm_instances", "cm_instance", "{'name':'ci','udf_department':{'id':" + department(site, deptName) + "}}");
		// In the default edition, the department field of the CMDB instance carries no text.
		assertFalse(ok("GET", ci, null, ADMIN).getJSONObject("cm_instance").getJSONObject("cm_fields").getJSONObject("udf_department").has("text"));
		// Under MSP the same field gets the text "<account> » <site> » <department>"; the edition
		// is cleared again in finally.
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		try {
			JSONObject department = ok("GET", ci, null, ADMIN).getJSONObject("cm_instance").getJSONObject("cm_fields").getJSONObject("udf_department");
			assertEquals(accName + " \u00bb " + siteName + " \u00bb " + deptName, department.getString("text"));
		} finally {
			LicenseStandIn.setEdition(null);
		}
	}
}
