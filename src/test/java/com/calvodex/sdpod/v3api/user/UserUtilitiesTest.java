package com.calvodex.sdpod.v3api.user;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.request.MSPShareAPIUtil;
import com.calvodex.servicedesk.usermerge.MSPUserMergeUtil;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;
import com.calvodex.test.WebAppTestBase;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The edition's user utilities: user merge list, shared users and reference ids. */
class UserUtilitiesTest extends WebAppTestBase {

	@Test
	void userMergeListHasTheAccountColumnAfterTheDepartment() throws Exception {
		String accName = unique("Acc"), name = unique("merge");
		createId("users", "user", "{'name':'" + name + "','account':{'id':" + createId("accounts", "account", "{'name':'" + accName + "'}") + "}}");
		JSONObject list = MSPUserMergeUtil.getInstance().getUserMergeList(name, false);
		assertEquals("[\"name\",\"department\",\"account\",\"email\"]", list.getJSONArray("keys").toString());
		assertEquals("Account", list.getJSONArray("headers").getString(2));
		assertEquals(accName, list.getJSONArray("users").getJSONObject(0).getString("account"));
		GlobalConfigUtil.getInstance().setGlobalConfigValue("Compliance", "GDPR", "true");
		try {
			assertEquals("-", MSPUserMergeUtil.getInstance().getUserMergeList(name, false).getJSONArray("users").getJSONObject(0).getString("account"));
		} finally {
			GlobalConfigUtil.getInstance().setGlobalConfigValue("Compliance", "GDPR", "false");
		}
	}

	@Test
	void sharedUserCarriesItsStatus() throws Exception {
		assertEquals("ACTIVE", MSPShareAPIUtil.getInstance().getUserJSON(4L).getString("status"));
	}

	@Test
	void referenceIdsAndSectionValuesOfBeans() {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
		bean.put("department", new JSONObject().put("id", "7")).put("account", new JSONObject().put("id", 0)).put("details", new JSONObject().put("blank", "  ").put("text", "x"));
		assertEquals(Long.valueOf(7), MSPAPIUtil.getReferEntityID(bean, "department"));
		assertNull(MSPAPIUtil.getReferEntityID(bean, "account"));
		MSPAPIUtil.setReferEntityID(bean, "all_domain", "domain", 9L);
		assertEquals(Long.valueOf(9), MSPAPIUtil.getReferEntityID(bean, "all_domain"));
		MSPAPIUtil.setReferEntityID(bean, "department", "department", null);
		assertTrue(bean.isNull("department"));
		assertNull(MSPAPIUtil.getSectionValue(bean, "details", "blank"));
		assertEquals("x", MSPAPIUtil.getSectionValue(bean, "details", "text"));
	}
}
