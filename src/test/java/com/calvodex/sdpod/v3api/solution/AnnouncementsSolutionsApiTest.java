/*
 * Tests of announcements, solutions, solution comments, topic groups, notification rules and
 * templates through the v3 API, each creating its own accounts and records as ADMIN and then
 * reading them back as other users or editions. The helpers wrap a body in an object keyed by the
 * entity name, send it to the pluralised path and unwrap the reply. Lists of records are reduced
 * to pipe-delimited id strings by ids and probed with has. Tests that depend on edition call
 * setEdition first, and some read the database state directly through MSPDeskUtil and
 * MSPUserGroupUtil.
 */
package com.calvodex.sdpod.v3api.solution;

import static com.calvodex.licence.LicenseStandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mail.MailStandIn;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.WebAppTestBase;
import java.util.ArrayList;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Announcements, solutions, comments, topic groups, notification rules and templates (v3 API). */
class AnnouncementsSolutionsApiTest extends WebAppTestBase {

	/**
	 * The path is the entity name plus "s", so send("PUT", "solution", "12", "{...}") goes to
	 * /api/v3/solutions/12 with body {"solution":{...}}, always as ADMIN; a null id targets the
	 * collection, and globalImageTemplateIsCopied passes a query string in the id slot.
	 */
	static Reply send(String method, String entity, String id, String json) throws Exception {
		return call(method, "/api/v3/" + entity + "s" + (id == null ? "" : "/" + id), "{\"" + entity + "\":" + json + "}", ADMIN);
	}

	/**
	 * Unwraps the created record from the reply under the same key the body was wrapped in.
	 */
	static JSONObject post(String entity, String json) throws Exception {
		return ok(send("POST", entity, null, json), entity);
	}

	static JSONObject get(String path, String user) throws Exception {
		return ok(call("GET", "/api/v3/" + path, null, user));
	}

	/**
	 * Asks for up to 50 rows in descending order and reads the array named by the last path
	 * segment: the regex drops everything up to the last slash, so
	 * "announcements/_allowed_values/user_groups" reads "user_groups".
	 */
	static String newest(String path, String user) throws Exception {
		return ids(ok(call("GET", "/api/v3/" + path, "{\"list_info\":{\"row_count\":50,\"sort_order\":\"desc\"}}", user)).getJSONArray(path.replaceAll(".*/", "")));
	}

	static String id(String entity, String json) throws Exception {
		return post(entity, json).getString("id");
	}

	static JSONObject announcement(String id, String user) throws Exception {
		return get("announcements/" + id, user).getJSONObject("announcement");
	}

	static JSONObject put(String entity, String id, String json) throws Exception {
		return ok(send("PUT", entity, id, json), entity);
	}

	/**
	 * Creates a user group with a unique name and empty criteria in the given account, and returns
	 * its id.
	 */
	static String group(String acc) throws Exception {
		return id("user_group", "{\"name\":\"" + unique("g") + "\",\"account\":{\"id\":" + acc + "},\"criteria\":[]}");
	}

	/**
	 * Returns an object left open so callers can append more fields and the closing brace;
	 * titled("3", "4") gives {"title":"x","associated_accounts":[{"id":3},{"id":4}].
	 */
	static String titled(String... ids) {
		return "{\"title\":\"x\",\"associated_accounts\":[{\"id\":" + String.join("},{\"id\":", ids) + "}]";
	}

	/**
	 * The pipes on both sides keep id 12 from matching inside "|112|"; this relies on the format
	 * built by ids.
	 */
	static boolean has(String ids, Object id) {
		return ids.contains("|" + id + "|");
	}

	/**
	 * Each id is followed by a pipe after a leading one, so [{id:3},{id:7}] becomes "|3|7|" and an
	 * empty array becomes "|".
	 */
	static String ids(JSONArray records) {
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < records.length(); i++) {
			sb.append(records.getJSONObject(i).get("id")).append('|');
		}
		return sb.toString();
	}

	/**
	 * Posts a body that is expected to fail and returns the error message object for the caller to
	 * inspect.
	 */
	static JSONObject refused(String entity, String json) throws Exception {
		return message(send("POST", entity, null, json));
	}

	static String superOf(String acc) throws Exception {
		return MSPUserGroupUtil.getInstance().getSuperGroup(Long.valueOf(acc)).toString();
	}

	/**
	 * Checks whether the record is associated to all accounts, with the module id looked up from
	 * its name.
	 */
	static boolean global(String id, String module) throws Exception {
		return MSPDeskUtil.getInstance().isAssociatedToAllAcc(Long.valueOf(id), MSPDeskUtil.getInstance().getMSPModuleId(module));
	}

	@Test
	void announcementsOfTheTechniciansAccounts() throws Exception {
		// The technician has role id 5 and belongs only to account a, so the announcement of a and
		// b should be listed for him, but the one of b alone should not.
		String a = account(), b = account(), tech = technician("[{'id':5}]", a);
		String both = id("announcement", titled(a, b) + "}"), onlyB = id("announcement", titled(b) + "}");
		String seen = newest("announcements", tech);
		assertTrue(has(seen, both) && !has(seen, onlyB), seen);
		// The listing is checked in the default edition; reading a single record by id is only
		// checked under MSP, where the b-only announcement gives 404.
		setEdition(MSP);
		get("announcements/" + both, tech);
		assertEquals(404, call("GET", "/api/v3/announcements/" + onlyB, null, tech).status);
	}

	@Test
	void announcementFieldsByRole() throws Exception {
		String a = account(), b = account(), tech = technician("[{'id':5}]", a);
		String id = id("announcement", titled(a, b) + "}");
		// The technician sees only the accounts he shares with the announcement, and only the "All
		// Users" group of account a, named "<account> » <account> - All Users".
		JSONObject mine = announcement(id, tech);
		assertEquals("|" + a + "|", ids(mine.getJSONArray("associated_accounts")));
		JSONObject group = mine.getJSONArray("user_groups").getJSONObject(0);
		String acc = group.getJSONObject("account").getString("name");
		assertEquals(1, mine.getJSONArray("user_groups").length());
		assertEquals(acc + " » " + acc + " - All Users", group.getString("name"));
		assertEquals(Set.of("id", "name"), mine.getJSONObject("created_by").keySet());
		// A requester gets no account list and an empty group list, while ADMIN gets both groups
		// and a fuller created_by.
		JSONObject requester = announcement(id, GUEST);
		assertFalse(requester.has("associated_accounts"));
		assertTrue(requester.getJSONArray("user_groups").isEmpty());
		JSONObject admin = announcement(id, ADMIN);
		assertEquals(2, admin.getJSONArray("user_groups").length());
		assertTrue(admin.getJSONObject("created_by").keySet().size() > 2);
	}

	@Test
	void announcementSuperGroupsAndGlobalFlag() throws Exception {
		String a = account(), b = account(), ga = group(a);
		// The announcement is made global with group ga of account a; the saved groups should hold
		// ga and the super group of b, while a, which already has ga, gets no super group.
		JSONObject added = post("announcement", titled(a, b) + ",\"is_global\":true,\"user_groups\":[{\"id\":" + ga + "}]}");
		String id = added.getString("id"), groups = ids(added.getJSONArray("user_groups"));
		assertTrue(has(groups, ga) && has(groups, superOf(b)) && !has(groups, superOf(a)), groups);
		assertTrue(global(id, "Announcement"));
		put("announcement", id, "{\"is_global\":false}");
		assertFalse(global(id, "Announcement"));
		put("announcement", id, "{\"is_global\":true}");
		// The record is made global again before deleting it, so the final assertion shows that
		// deletion also removes the all-accounts association.
		ok(call("DELETE", "/api/v3/announcements/" + id, null, ADMIN));
		assertFalse(global(id, "Announcement"));
		// The allowed values for user_groups offer ga but not the super group of a.
		String offered = newest("announcements/_allowed_values/user_groups", ADMIN);
		assertTrue(has(offered, ga) && !has(offered, superOf(a)), offered);
	}

	@Test
	void solutionGroupsAndOwnersOfItsAccounts() throws Exception {
		String a = account(), b = account(), gb = group(b);
		technician("[{'id':5}]", a);
		String owner = technicianId;
		// A solution with no accounts is refused with status_code 4000.
		assertEquals(4000, refused("solution", "{\"title\":\"x\"}").getInt("status_code"));
		// A group of account b is refused for a solution in account a only, and the technician of
		// a is refused as owner of a solution in b only.
		assertEquals("user_group_mapping", refused("solution", titled(a) + ",\"user_group_mapping\":[{\"id\":" + gb + "}]}").getString("field"));
		assertEquals("owner", refused("solution", titled(b) + ",\"owner\":[{\"id\":" + owner + "}]}").getString("field"));
		JSONObject added = post("solution", titled(a, b) + ",\"user_group_mapping\":[{\"id\":" + gb + "}],\"owner\":[{\"id\":" + owner + "}]}");
		assertEquals("|" + gb + "|", ids(added.getJSONArray("user_group_mapping")));
		// an account change alone keeps the solution's owners and chosen groups to its new accounts
		assertEquals("owner", failedField(send("PUT", "solution", added.getString("id"), "{\"associated_accounts\":[{\"id\":" + b + "}]}")));
		// Adding a third account keeps the chosen group gb in user_group_mapping.
		String kept = ids(put("solution", added.getString("id"), titled(a, b, account()) + "}").getJSONArray("user_group_mapping"));
		assertTrue(has(kept, gb), kept);
	}

	@Test
	void globalSolution() throws Exception {
		String a = account();
		// A global solution needs no accounts and is saved without user_group_mapping.
		JSONObject added = post("solution", "{\"title\":\"x\",\"is_global\":true}");
		String id = added.getString("id");
		assertTrue(added.getBoolean("is_global"));
		assertFalse(added.has("user_group_mapping"));
		assertFalse(put("solution", id, titled(a) + ",\"is_global\":false}").getBoolean("is_global"));
		put("solution", id, "{\"is_global\":true}");
		// It is made global again before deleting it, so the check shows that deletion clears the
		// all-accounts association.
		ok(call("DELETE", "/api/v3/solutions/" + id, null, ADMIN));
		assertFalse(global(id, "Solution"));
	}

	@Test
	void commentsNeedPermissionOnTheSolution() throws Exception {
		String a = account(), b = account(), tech = technician("[{'id':5}]", a);
		String mine = id("solution", titled(a) + "}"), other = id("solution", titled(b) + "}");
		// Under MSP, reading comments requires access to the solution's account: 403 for the
		// technician on the solution of account b, while ADMIN can read it.
		setEdition(MSP);
		get("solutions/" + mine + "/comments", tech);
		assertEquals(403, call("GET", "/api/v3/solutions/" + other + "/comments", null, tech).status);
		get("solutions/" + other + "/comments", ADMIN);
	}

	@Test
	void commentMailsTheOwnersWithTheSolutionsAccount() throws Exception {
		String a = account(), sol = id("solution", titled(a) + ",\"owner\":[{\"id\":4}]}");
		ok(call("POST", "/api/v3/solutions/" + sol + "/comments", "{\"solution_comment\":{\"comment\":\"Done\"}}", ADMIN));
		// The last sent mail is compared as [recipient, subject, body], where the body is the
		// comment followed by the solution's account name in parentheses, read from
		// AccountDefinition.
		String[] mail = {"administrator@localhost", "New comment by administrator", "Done (" + one("SELECT ORG_NAME FROM AccountDefinition WHERE ORG_ID = " + a) + ")"};
		assertArrayEquals(mail, MailStandIn.sentMessages.get(MailStandIn.sentMessages.size() - 1));
	}

	@Test
	void templateVariablesOfferTheAccountsWithoutTheSitesUnderScp() throws Exception {
		// ${account.description} is offered in the default edition, and under SCP ${site.name} is
		// not offered.
		assertTrue(get("notification_templates/_metainfo", ADMIN).getJSONObject("metainfo").getJSONObject("dollar_variables").has("${account.description}"));
		setEdition(SCP);
		assertFalse(get("notification_templates/_metainfo", ADMIN).getJSONObject("metainfo").getJSONObject("dollar_variables").has("${site.name}"));
	}

	@Test
	void topicGroups() throws Exception {
		String a = account();
		setEdition(SCP);
		String topic = id("topic", "{\"name\":\"" + unique("tp") + "\"}");
		String group = id("topic_group", "{\"name\":\"" + unique("tg") + "\",\"topics\":[{\"id\":" + topic + "}]}");
		String sol = id("solution", titled(a) + ",\"topic\":{\"id\":" + topic + "}}");
		// A solution with a topic lists exactly the topic group that contains that topic.
		assertEquals("|" + group + "|", ids(get("solutions/" + sol + "/topic_groups", ADMIN).getJSONArray("topic_groups")));
		// The plain API list includes the default topic group with id -1, but the same list
		// fetched through SDPAPIUtil as user 4 does not.
		assertTrue(has(ids(get("topic_groups", ADMIN).getJSONArray("topic_groups")), -1));
		Object[] web = (Object[]) SDPAPIUtil.invokeListAPICall("topic_group", null, "/topic_groups", 4L, false, true).er.getData();
		assertFalse(has(ids(new JSONArray(web)), -1));
		// Renaming the default group -1 is refused with code 4007 and a message that names the
		// default topic group.
		String refused = message(send("PUT", "topic_group", "-1", "{\"name\":\"x\"}")).toString();
		assertTrue(refused.contains("4007") && refused.contains("default topic group"), refused);
		// With the edition cleared, the topic_groups endpoint answers 403.
		setEdition(null);
		assertEquals(403, call("GET", "/api/v3/topic_groups", null, ADMIN).status);
	}

	@Test
	void ruleHistoryShowsItsAccount() throws Exception {
		String a = account(), b = account();
		setEdition(MSP);
		// Under MSP, a rule named ReqCreatedNotification records its account in history entry 0
		// and fills the NOTIF_ACCOUNT_MAPPING cache; after the move to account b, entry 1 shows b.
		String rule = id("request_notification_rule", "{\"name\":\"ReqCreatedNotification\",\"account\":{\"id\":" + a + "}}");
		assertEquals(a, history(rule, 0).getJSONObject("account").get("id").toString());
		assertNotNull(MSPCacheUtil.getFromCache("NOTIF_ACCOUNT_MAPPING", new ArrayList<String>(), true));
		put("request_notification_rule", rule, "{\"account\":{\"id\":" + b + "}}");
		assertEquals(b, history(rule, 1).getJSONObject("account").get("id").toString());
		// A rule with any other name has no account in its history.
		String other = id("request_notification_rule", "{\"name\":\"" + unique("Other") + "\",\"account\":{\"id\":" + a + "}}");
		assertFalse(history(other, 0).has("account"));
	}

	@Test
	void templatesOfTheRequestsAccount() throws Exception {
		// The request is created in a new account; in the default edition more than one
		// ReqCreatedNotification template matches, and under MSP only one does.
		String path = "notification_templates?module=request&notifyType=ReqCreatedNotification&woID=" + newWorkOrder("t", 0, Long.parseLong(account()));
		String byType = "{'list_info':{'search_criteria':[{'field':'notification_type','condition':'is','value':'ReqCreatedNotification'}]}}";
		assertTrue(ok("GET", "/api/v3/" + path, byType, ADMIN).getJSONArray("notification_templates").length() > 1);
		setEdition(MSP);
		assertEquals(1, ok("GET", "/api/v3/" + path, byType, ADMIN).getJSONArray("notification_templates").length());
	}

	/**
	 * Returns the i-th history entry of a request notification rule, read as ADMIN.
	 */
	static JSONObject history(String rule, int i) throws Exception {
		return get("request_notification_rules/" + rule + "/_history", ADMIN).getJSONArray("history").getJSONObject(i);
	}

	@Test
	void globalImageTemplateIsCopied() throws Exception {
		String type = unique("Img");
		post("request_notification_rule", "{\"name\":\"" + type + "\",\"image_supported\":true}");
		String template = "{\"module\":\"request\",\"notification_type\":\"" + type + "\"}", global = id("notification_template", template);
		// The id slot carries "?accountId=<new account>", so this posts an account copy of the
		// global template for the same image-supported type.
		String copy = ok(send("POST", "notification_template", "?accountId=" + account(), template)).getJSONObject("notification_template").getString("id");
		// Subject and content edited on the global template show up in the copy, but an edit on
		// the copy (s3) leaves the global one at s2.
		put("notification_template", global, "{\"subject\":\"s2\",\"content\":\"c2\"}");
		JSONObject copied = get("notification_templates/" + copy, ADMIN).getJSONObject("notification_template");
		assertEquals("s2c2", copied.getString("subject") + copied.getString("content"));
		put("notification_template", copy, "{\"subject\":\"s3\"}");
		assertEquals("s2", get("notification_templates/" + global, ADMIN).getJSONObject("notification_template").getString("subject"));
		// After the global template's NotifyRulesAccountMapping row is removed, a subject change
		// on it (s4) still reaches the copy, overriding the copy's own s3.
		sql("DELETE FROM NotifyRulesAccountMapping WHERE NOTIFICATIONID = ?", Long.parseLong(global));
		put("notification_template", global, "{\"subject\":\"s4\"}");
		assertEquals("s4", get("notification_templates/" + copy, ADMIN).getJSONObject("notification_template").getString("subject"));
		ok(call("DELETE", "/api/v3/notification_templates/" + global, null, ADMIN));
	}
}
