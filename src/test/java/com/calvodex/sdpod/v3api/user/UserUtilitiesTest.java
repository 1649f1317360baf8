/*
 * Tests of the v3 user merge list, the users a request is shared with, and the MSPAPIUtil helpers
 * that read and write reference ids and section values on entity beans.
 */
package com.calvodex.sdpod.v3api.user;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;
import com.calvodex.test.WebAppTestBase;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The edition's user utilities: user merge list, shared users and reference ids. */
class UserUtilitiesTest extends WebAppTestBase {

	@Test
	void userMergeListHasTheAccountColumnAfterTheDepartment() throws Exception {
		String accName = unique("Acc"), name = unique("merge");
		createId("users", "user", "{'name':'" + name + "','account':{'id':" + createId("accounts", "account", "{'name':'" + accName + "'}") + "}}");
		String path = "/api/v3/users/_merge_list/" + name;
		assertEquals(403, call("GET", path, null, GUEST).status);
		JSONObject list = ok("GET", path, null, ADMIN).getJSONObject("merge_list");
		assertEquals("[\"name\",\"department\",\"account\",\"email\"]", list.getJSONArray("keys").toString());
		assertEquals("Account", list.getJSONArray("headers").getString(2));
		assertEquals(accName, list.getJSONArray("users").getJSONObject(0).getString("account"));
		// With GDPR compliance on, the account is shown as "-"; the setting is switched back off
		// in finally.
		GlobalConfigUtil.getInstance().setGlobalConfigValue("Compliance", "GDPR", "true");
		try {
			assertEquals("-", ok("GET", path, null, ADMIN).getJSONObject("merge_list").getJSONArray("users").getJSONObject(0).getString("account"));
		} finally {
			GlobalConfigUtil.getInstance().setGlobalConfigValue("Compliance", "GDPR", "false");
		}
	}

	@Test
	void requestIsSharedWithTheUsersOfItsAccountWithTheirStatus() throws Exception {
		String acc = account(), user = createId("users", "user", "{'name':'ph','account':{'id':" + acc + "}}");
		String wo = createId("requests", "request", "{'subject':'share','account':{'id':" + acc + "}}");
		// The first shared user is the account's user, returned with status ACTIVE.
		JSONObject shared = ok("GET", "/api/v3/requests/" + wo + "/_share_users", null, ADMIN).getJSONArray("users").getJSONObject(0);
		assertEquals(List.of(user, "ACTIVE"), List.of(shared.get("id").toString(), shared.getString("status")));
	}

	@Test
	void referenceIdsAndSectionValuesOfBeans() {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
		bean.put("department", new JSONObject().put("id", "7")).put("account", new JSONObject().put("id", 0)).put("details", new JSONObject().put("blank", "  ").put("text", "x"));
		// The id "7" given as a string is read back as Long 7, while an id of 0 is read as null.
		assertEquals(Long.valueOf(7), MSPAPIUtil.getReferEntityID(bean, "department"));
		assertNull(MSPAPIUtil.getReferEntityID(bean, "account"));
		// setReferEntityID stores 9 under all_domain, and it reads back as 9; a null id leaves the
		// field as JSON null.
		MSPAPIUtil.setReferEntityID(bean, "all_domain", "domain", 9L);
		assertEquals(Long.valueOf(9), MSPAPIUtil.getReferEntityID(bean, "all_domain"));
		MSPAPIUtil.setReferEntityID(bean, "department", "department", null);
		assertTrue(bean.isNull("department"));
		// A section value made only of spaces reads as null, and "x" reads back as "x".
		assertNull(MSPAPIUtil.getSectionValue(bean, "details", "blank"));
		assertEquals("x", MSPAPIUtil.getSectionValue(bean, "details", "text"));
	}
}
