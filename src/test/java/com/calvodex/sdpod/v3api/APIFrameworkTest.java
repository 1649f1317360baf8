/*
 * Drives the v3 REST API end to end through WebAppTestBase's call, ok and failure helpers, mostly
 * as ADMIN with GUEST for permission checks. It covers adding, reading, listing, updating, history
 * and deleting of one entity, error status codes for missing, duplicate and unknown fields, null
 * among search values, refusals per role, and fields that particular entities hide or leave out.
 * Names carry an FW suffix or a unique() prefix so that the searches pick out the rows each test
 * adds.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.test.WebAppTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The v3 API over HTTP: the generic operations and the entities of the framework issue. */
class APIFrameworkTest extends WebAppTestBase {

	/**
	 * A second group is added so that the like search on "escal" has something to filter out: only
	 * "Escalation FW" matches, despite the differing case.
	 */
	@Test
	void roundTripOfAnEntityWithHistory() throws Exception {
		String path = "/api/v3/request_business_rule_groups";
		JSONObject added = ok(call("POST", path, "{\"request_business_rule_group\": {\"name\": \"Escalation FW\", \"description\": \"first\"}}", ADMIN))
				.getJSONObject("request_business_rule_group");
		ok(call("POST", path, "{\"request_business_rule_group\": {\"name\": \"Other FW\"}}", ADMIN));
		String id = added.getString("id");
		assertEquals("first", ok(call("GET", path + "/" + id, null, ADMIN)).getJSONObject("request_business_rule_group").getString("description"));

		// One match within a row count of 5 leaves has_more_rows false.
		JSONObject list = ok(call("GET", path, "{\"list_info\": {\"row_count\": 5, \"search_criteria\": {\"field\": \"name\", \"condition\": \"like\", \"value\": \"escal\"}}}", ADMIN));
		JSONArray groups = list.getJSONArray("request_business_rule_groups");
		assertEquals(1, groups.length());
		assertEquals(id, groups.getJSONObject(0).getString("id"));
		assertFalse(list.getJSONObject("list_info").getBoolean("has_more_rows"));

		// The PUT sends only the description; the name still reading "Escalation FW" shows the
		// update is partial.
		JSONObject updated = ok(call("PUT", path + "/" + id, "{\"request_business_rule_group\": {\"description\": \"second\"}}", ADMIN))
				.getJSONObject("request_business_rule_group");
		assertEquals("second", updated.getString("description"));
		assertEquals("Escalation FW", updated.getString("name"));

		// History holds two entries, the add and then the update, whose first diff entry carries
		// the old and new description.
		JSONArray history = ok(call("GET", path + "/" + id + "/_history", null, ADMIN)).getJSONArray("history");
		assertEquals(2, history.length());
		JSONObject change = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
		assertEquals("update", history.getJSONObject(1).getString("operation"));
		assertEquals("first", change.getString("prev_value"));
		assertEquals("second", change.getString("current_value"));

		ok(call("DELETE", path + "/" + id, null, ADMIN));
		assertEquals(404, call("GET", path + "/" + id, null, ADMIN).status);
	}

	@Test
	void errorReplies() throws Exception {
		// A missing mandatory name gives 4012 naming the field; a name differing only in case
		// gives 4008, so uniqueness ignores case; an unknown field gives 4000; an unknown entity
		// path gives 404.
		JSONObject missing = failure(call("POST", "/api/v3/regions", "{\"region\": {\"description\": \"no name\"}}", ADMIN), 400);
		assertEquals(4012, missing.getInt("status_code"));
		assertEquals("name", missing.getString("field"));
		ok(call("POST", "/api/v3/regions", "{\"region\": {\"name\": \"Unique FW\"}}", ADMIN));
		assertEquals(4008, failure(call("POST", "/api/v3/regions", "{\"region\": {\"name\": \"unique fw\"}}", ADMIN), 400).getInt("status_code"));
		assertEquals(4000, failure(call("POST", "/api/v3/regions", "{\"region\": {\"name\": \"x\", \"colour\": \"red\"}}", ADMIN), 400).getInt("status_code"));
		assertEquals(404, call("GET", "/api/v3/no_such_things", null, ADMIN).status);
	}

	@Test
	void nullAmongSearchValuesMatchesEmptyFields() throws Exception {
		String prefix = unique("Null FW");
		// Each name is spliced into the JSON text, so the first and third strings close the name
		// and add a description key: region a gets d1, c gets d3, and b has none.
		for (String region : new String[]{"a','description':'d1", "b", "c','description':'d3"}) {
			ok("POST", "/api/v3/regions", "{'region':{'name':'" + prefix + region + "'}}", ADMIN);
		}
		String search = "{'list_info':{'search_criteria':[{'field':'name','condition':'starts with','value':'" + prefix + "'},{'field':'description','condition':'%s','value':['d1',null]}]}}";
		// With the values d1 and null, "is" matches a by value and b by its empty description,
		// while "is not" leaves only c.
		assertEquals("|" + prefix + "a|" + prefix + "b|", names(ok("GET", "/api/v3/regions", String.format(search, "is"), ADMIN).getJSONArray("regions")));
		assertEquals("|" + prefix + "c|", names(ok("GET", "/api/v3/regions", String.format(search, "is not"), ADMIN).getJSONArray("regions")));
	}

	@Test
	void rolesPerOperation() throws Exception {
		// A guest is refused both adding (403 with status 4002) and listing these groups.
		assertEquals(4002, failure(call("POST", "/api/v3/request_business_rule_groups", "{\"request_business_rule_group\": {\"name\": \"Guest FW\"}}", GUEST), 403)
				.getInt("status_code"));
		assertEquals(403, call("GET", "/api/v3/request_business_rule_groups", null, GUEST).status);
	}

	@Test
	void regionRejectsRoleAssociationsAndNeverShowsThem() throws Exception {
		// A non-empty role_associations is refused with 4001 on that field; an empty array is
		// accepted, and the reply never carries the key.
		JSONObject refused = failure(call("POST", "/api/v3/regions", "{\"region\": {\"name\": \"EMEA FW\", \"role_associations\": [{\"id\": \"1\"}]}}", ADMIN), 400);
		assertEquals(4001, refused.getInt("status_code"));
		assertEquals("role_associations", refused.getString("field"));
		JSONObject region = ok(call("POST", "/api/v3/regions", "{\"region\": {\"name\": \"EMEA FW\", \"role_associations\": []}}", ADMIN)).getJSONObject("region");
		assertEquals("EMEA FW", region.getString("name"));
		assertFalse(region.has("role_associations"));
	}

	@Test
	void topicHasNoSolutionCount() throws Exception {
		String id = ok(call("POST", "/api/v3/topics", "{\"topic\": {\"name\": \"Printers FW\"}}", ADMIN)).getJSONObject("topic").getString("id");
		JSONObject topic = ok(call("GET", "/api/v3/topics/" + id, null, ADMIN)).getJSONObject("topic");
		assertEquals("Printers FW", topic.getString("name"));
		assertFalse(topic.has("solution_count"));
	}

	@Test
	void userReadsItsSideTable() throws Exception {
		// A guest reads user 4, expected to be the administrator, with its e-mail address taken
		// from the user's side table.
		JSONObject user = ok(call("GET", "/api/v3/users/4", null, GUEST)).getJSONObject("user");
		assertEquals("administrator", user.getString("name"));
		assertEquals("administrator@localhost", user.getString("email_id"));
	}

	@Test
	void globalPersonalizeFilterMatchesNamesIgnoringCase() throws Exception {
		String id = ok(call("POST", "/api/v3/global_personalize", "{\"global_personalize\": {\"name\": \"Open Requests FW\", \"module\": \"request\"}}", ADMIN))
				.getJSONObject("global_personalize").getString("id");
		// The group is added by ADMIN and found by GUEST with a lower-case "is" value, so the name
		// match ignores case.
		JSONArray found = ok(call("GET", "/api/v3/global_personalize",
				"{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"is\", \"value\": \"open requests fw\"}}}", GUEST)).getJSONArray("global_personalize");
		assertEquals(1, found.length());
		assertEquals(id, found.getJSONObject(0).getString("id"));
	}

	@Test
	void costItemCatalogueOffersIdNameAndCost() throws Exception {
		// The allowed-values list offers id, name and cost but not the description; a cost updated
		// to the integer 14 reads back as 14.0.
		String id = ok(call("POST", "/api/v3/cost_items", "{\"cost_item\": {\"name\": \"Cable FW\", \"cost\": 12.5, \"description\": \"2 m\"}}", ADMIN))
				.getJSONObject("cost_item").getString("id");
		assertEquals(12.5, item(id).getDouble("cost"));
		ok(call("PUT", "/api/v3/cost_items/" + id, "{\"cost_item\": {\"cost\": 14}}", ADMIN));
		JSONObject item = item(id);
		assertEquals("Cable FW", item.getString("name"));
		assertEquals(14.0, item.getDouble("cost"));
		assertFalse(item.has("description"));
	}

	/**
	 * Looks through the first 100 allowed-value rows and returns null when the id is not among
	 * them.
	 */
	private static JSONObject item(String id) throws Exception {
		JSONArray items = ok(call("GET", "/api/v3/cost_items/_allowed_values", "{\"list_info\": {\"row_count\": 100}}", GUEST)).getJSONArray("cost_items");
		for (int i = 0; i < items.length(); i++) {
			if (id.equals(items.getJSONObject(i).getString("id"))) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}
}
