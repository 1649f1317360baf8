/*
 * Tests SAML through SamlAction.do, SDAuthHandler and SamlResponseServlet. config adds a service
 * provider configuration and saves an enabled identity provider whose entity id is idp<id>. The
 * other tests rely on that naming, together with the SP entity id urn:servicedesk:sp:<id>: a
 * response is accepted only when its issuer is idp<id>. saml calls as the admin and returns the
 * reply's JSON.
 */
package com.calvodex.servicedesk.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.handler.SDAuthHandler;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.test.WebAppTestBase;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SamlTest extends WebAppTestBase {

	private static JSONObject saml(String method, String query) throws Exception {
		Reply reply = call(method, "/SamlAction.do?" + query, null, ADMIN);
		// Any status but 200 fails the test, showing the body.
		assertEquals(200, reply.status, reply.body);
		return reply.json();
	}

	/** A configuration with an enabled identity provider "idp<id>", saved with the further parameters. */
	private static long config(String name, String... params) throws Exception {
		// addSP returns the new configuration id, which names the identity provider and is sent
		// back as id to saveIdP.
		JSONObject added = saml("POST", "method=addSP&name=" + name);
		assertEquals("success", added.getString("status"));
		long id = added.getLong("id");
		// params are appended as they are, so each must begin with & and be URL-encoded by the
		// caller.
		saml("POST", "method=saveIdP&enabled=true&entityId=idp" + id + "&id=" + id + String.join("", params));
		return id;
	}

	@Test
	void adminsAddValidateExcludeAndDeleteConfigurations() throws Exception {
		// Guests are refused both reading exclusions and deleting a configuration.
		assertEquals(403, call("GET", "/SamlAction.do?method=excludeAccounts", null, GUEST).status);
		assertEquals(403, call("POST", "/SamlAction.do?method=delete&id=1", null, GUEST).status);
		Long mapped = newAccount("Mapped"), excluded = newAccount("Excluded"), free = newAccount("Free");
		// Main maps no account, while Other maps the account mapped.
		long sp = config("Main"), other = config("Other", "&accounts=" + URLEncoder.encode("[" + mapped + "]", "UTF-8"));
		// Excluding free and then excluded leaves only excluded listed, so each save replaces the
		// whole exclusion set.
		saml("POST", "method=excludeAccounts&accounts=[" + free + "]");
		assertEquals("success", saml("POST", "method=excludeAccounts&accounts=[" + excluded + "]").getString("status"));
		JSONArray exclusions = saml("GET", "method=excludeAccounts").getJSONArray("accounts");
		assertEquals(1, exclusions.length());
		assertEquals((long) excluded, exclusions.getJSONObject(0).getLong("id"));
		String defaults = saml("GET", "method=getDefaultAccounts").getJSONArray("accounts").toString();
		// Default accounts are those neither excluded nor mapped to a configuration, so free
		// appears and the other two do not.
		assertTrue(defaults.contains("\"id\":" + free) && !defaults.contains("\"id\":" + excluded) && !defaults.contains("\"id\":" + mapped), defaults);
		// Of four accounts checked against Main, three are reported, one of them naming
		// configuration Other.
		JSONArray invalid = saml("POST", "method=validateAccounts&id=" + sp + "&accounts=" + URLEncoder.encode("[" + mapped + "," + excluded + "," + free + ",-5]", "UTF-8")).getJSONArray("result");
		assertEquals(3, invalid.length());
		assertTrue(invalid.toString().contains("SAML configuration Other"));
		// Delete without an id fails; deleting Other also removes its account mappings.
		assertEquals("failure", saml("POST", "method=delete").getString("status"));
		assertEquals("success", saml("POST", "method=delete&id=" + other).getString("status"));
		assertEquals(List.of(), MSPSamlUtil.getInstance().getAccountsForSP(other));
		assertTrue(saml("GET", "method=isGlobalSAMLEnabled").getBoolean("SamlStatus"));
		// addSP with no name and with a 251 character name both give 500, and the row count of
		// SAMLSP shows the second left nothing behind.
		assertEquals(500, call("POST", "/SamlAction.do?method=addSP", null, ADMIN).status);
		String configurations = one("SELECT COUNT(*) FROM SAMLSP");
		assertEquals(500, call("POST", "/SamlAction.do?method=addSP&name=" + "n".repeat(251), null, ADMIN).status);
		assertEquals(configurations, one("SELECT COUNT(*) FROM SAMLSP"));
	}

	@Test
	void settingsFollowTheMappingIdOrTheUsersAccount() throws Exception {
		Long acc = newAccount("Saml"), user = insert("AaaUser", "FIRST_NAME", "saml");
		// Mapping the user to the account lets the lookup without an id go through the current
		// user's account.
		insert("RequesterAccountMapping", "USERID", user, "ACCOUNTID", acc);
		long sp = config("ByAccount", "&default=true&accounts=" + URLEncoder.encode("[" + acc + "]", "UTF-8"));
		// default=true makes this configuration the one reported as default_id.
		assertEquals(sp, saml("GET", "method=getDefaultAccounts").getLong("default_id"));
		SDAuthHandler handler = SDAuthHandler.getInstance();
		// With an id, both the identity provider settings and the SP settings come from that
		// configuration; id -1 throws.
		assertEquals("idp" + sp, handler.getSamlSettings(request(Map.of("id", "" + sp))).getEntityId());
		assertEquals("urn:servicedesk:sp:" + sp, handler.getSPSettings(request(Map.of("id", "" + sp))).getProperty("entityId"));
		assertThrows(Exception.class, () -> handler.getSPSettings(request(Map.of("id", "-1"))));
		// With no id, the handler falls back to the current user's account, which maps to sp; the
		// finally block clears the user.
		ServiceDeskUtil.setCurrentUser(user);
		try {
			assertEquals("idp" + sp, handler.getSamlSettings(request(Map.of())).getEntityId());
		} finally {
			ServiceDeskUtil.clearCurrentUser();
		}
	}

	@Test
	void samlResponseFindsTheUserAndCreatesNoDomain() throws Exception {
		long sp = config("Response");
		// %s is the issuer; the audience and a domain attribute carry the sp id, so the domain
		// name is unique to this run.
		String xml = "<Response><Issuer>%s</Issuer><Assertion><NameID>guest</NameID><Audience>urn:servicedesk:sp:" + sp
				+ "</Audience><Attribute Name=\"domain\"><AttributeValue>saml" + sp + ".local</AttributeValue></Attribute></Assertion></Response>";
		String path = "/SamlResponseServlet?id=" + sp + "&SAMLResponse=";
		// The XML is Base64 then URL-encoded into SAMLResponse; NameID guest signs in as guest
		// with no roles.
		Reply reply = call("POST", path + URLEncoder.encode(Base64.getEncoder().encodeToString(String.format(xml, "idp" + sp).getBytes()), "UTF-8"), null, null);
		assertEquals("guest", reply.json().getString("login_name"));
		assertEquals(0, reply.json().getJSONArray("roles").length());
		// The domain attribute names a domain that does not exist, and sign-in must neither link
		// one nor create it.
		assertTrue(reply.json().isNull("domain_id"));
		assertNull(DBUtilities.getInstance().getTheFirstRow("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), "saml" + sp + ".local", 0)));
		// An issuer other than idp<id> is refused with 401.
		assertEquals(401, call("POST", path + URLEncoder.encode(Base64.getEncoder().encodeToString(String.format(xml, "evil").getBytes()), "UTF-8"), null, null).status);
	}
}
