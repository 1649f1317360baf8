/*
 * Runs the v3 request API against two accounts built once in the @BeforeAll method. The areas
 * covered are notifications, approvals, SLA associations, service categories, templates, scheduled
 * requests and activities. Fixture rows are written directly with insert, while the behaviour
 * under test is reached through call, mostly as ADMIN. The small helpers here wrap request bodies
 * and check status codes. Tests share the static ids and add rows of their own, so assertions look
 * only at rows they created or at results filtered by account. LicenseStandIn.setEdition changes
 * global state for every call that follows it.
 */
package com.calvodex.sdpod.v3api.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mail.MailStandIn;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.test.WebAppTestBase;
import java.util.*;
import java.util.logging.*;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** Request notifications, approvals, service catalog, SLA associations, scheduled requests and account rules, in accounts A and B. */
class RequestNotificationsApiTest extends WebAppTestBase {

	/**
	 * accA has siteA mapped to it and accB has no site; woA carries siteA, woB carries none, and
	 * both use the shared service template.
	 */
	static long accA, accB, siteA, userA, userB, template, woA, woB;

	@BeforeAll
	static void data() throws Exception {
		// boot comes before every insert, and template is set before request runs because request
		// reads the static template field.
		boot();
		accA = account("descA");
		accB = account("descB");
		// siteA is an SDOrganization row marked as a site and mapped only to accA, so tests that
		// pair siteA with accB expect a "site" failure.
		siteA = insert("SDOrganization", "NAME", "i8site");
		insert("SiteDefinition", "SITEID", siteA);
		insert("AccountSiteMapping", "ACCOUNTID", accA, "SITEID", siteA);
		userA = user(accA, "ua@i8");
		userB = user(accB, "ub@i8");
		template = insert("RequestTemplate_List", "TEMPLATENAME", "i8service", "IS_SERVICE_TEMPLATE", true);
		woA = request(accA, siteA);
		woB = request(accB, null);
	}

	/**
	 * The account name is "i8acc" followed by the new id, so id 42 gives "i8acc42"; the
	 * notification test rebuilds that name to check the filled subject.
	 */
	static long account(String description) throws Exception {
		long id = insert("SDOrganization", "NAME", "i8acc", "DESCRIPTION", description);
		insert("AccountDefinition", "ORG_ID", id, "ORG_NAME", "i8acc" + id);
		return id;
	}

	/**
	 * The email also serves as FIRST_NAME, and the user is mapped as a requester of exactly one
	 * account.
	 */
	static long user(long account, String email) throws Exception {
		long id = insert("AaaUser", "FIRST_NAME", email);
		insert("SDUser", "USERID", id, "EMAILID", email);
		insert("RequesterAccountMapping", "USERID", id, "ACCOUNTID", account);
		return id;
	}

	/**
	 * site may be null, which is how woB is stored without one; every request uses the shared
	 * template.
	 */
	static long request(long account, Object site) throws Exception {
		long id = insert("WorkOrder", "TITLE", "i8", "SITEID", site, "TEMPLATEID", template);
		insert("WorkOrderAccountMapping", "WORKORDERID", id, "ACCOUNTID", account);
		return id;
	}

	/**
	 * Returns a fragment, not a whole object, so the caller wraps it in braces. For account 5,
	 * name "Managers" and approver 7 it gives one level "1" named Managers whose only approver is
	 * the string "7".
	 */
	static String stage(long account, String name, long approver) {
		return "\"approval_configurations\": [{\"account\": {\"id\": " + account + "}, \"levels\": {\"1\": {\"name\": \"" + name + "\", \"approvers\": [\"" + approver + "\"]}}}]";
	}

	/**
	 * Returns the first value of the query as text, so counts and booleans are compared as strings
	 * like "0" and "TRUE".
	 */
	static String value(String sql) throws Exception {
		return DBUtilities.getInstance().getOneValue(sql);
	}

	/**
	 * The reply body is the assertion message, so a failing status shows what the server answered.
	 */
	static JSONObject ok(Reply reply) {
		assertEquals(200, reply.status, reply.body);
		return reply.json();
	}

	/**
	 * Asserts 400, then returns the first message's "field", or its "message" text when no field
	 * is present. Tests can therefore compare either a field name such as "to" or a localized
	 * message, as the scheduled-request test does.
	 */
	static String failed(Reply reply) {
		assertEquals(400, reply.status, reply.body);
		JSONObject message = reply.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		return message.optString("field", message.getString("message"));
	}

	/**
	 * path is relative to /api/v3/, and param is appended raw, so it must be empty or start with
	 * "?". json holds the inner fields, which are wrapped under the entity name and always sent as
	 * ADMIN.
	 */
	static Reply post(String path, String entity, String json, String param) throws Exception {
		return call("POST", "/api/v3/" + path + param, "{\"" + entity + "\": {" + json + "}}", ADMIN);
	}

	@Test
	void notificationCopiesAccountManagersDropsBlockedAddressesAndFillsAccountVariables() throws Exception {
		long manager = user(accA, "mgr@i8");
		// The test expects this accA user with role 4 to receive a copy of the notification.
		insert("AaaUserRole", "USER_ID", manager, "ROLE_ID", 4L);
		// The address is registered as "Blocked@i8" but mailed as "blocked@i8", so the block is
		// expected to ignore case.
		ok(post("blocked_emails", "blocked_email", "\"email_id\": \"Blocked@i8\"", ""));
		// The count is taken first so only messages sent by this post are inspected, since the
		// list also holds mail from other tests.
		int sent = MailStandIn.sentMessages.size();
		String path = "requests/" + woA + "/notifications";
		// The edition is reset in finally, so later tests start with the default edition.
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		try {
			long id = ok(post(path, "request_notification", "\"subject\": \"${account.name} ${account.description} ${subject}\", \"sendAccManagersEnabled\": true, "
					+ "\"to\": [{\"email_id\": \"blocked@i8\"}, {\"email_id\": \"to@i8\"}]", "")).getJSONObject("request_notification").getLong("id");
			// Each sent message is read as a String array whose element 0 is the recipient and
			// element 1 the subject.
			List<String[]> mails = MailStandIn.sentMessages.subList(sent, MailStandIn.sentMessages.size());
			assertEquals("to@i8 mgr@i8", mails.get(0)[0] + " " + mails.get(1)[0]);
			// ${account.name} becomes "i8acc" plus accA, ${account.description} becomes "descA",
			// and ${subject} becomes the request title "i8".
			assertEquals("i8acc" + accA + " descA i8", mails.get(0)[1]);
			assertEquals("mgr@i8", value("SELECT CCADDRESS FROM Notification WHERE NOTIFICATIONID = " + id));
			// With the only To address blocked, dropping it leaves no recipient, so the post fails
			// on "to" like a notification that has no To at all.
			assertEquals("to", failed(post(path, "request_notification", "\"subject\": \"s\", \"to\": [{\"email_id\": \"blocked@i8\"}]", "")));
		} finally {
			LicenseStandIn.setEdition(null);
		}
	}

	@Test
	void notificationWithoutToIsRefused() throws Exception {
		assertEquals("to", failed(post("requests/" + woA + "/notifications", "request_notification", "\"subject\": \"s\"", "")));
	}

	@Test
	void senderIsTheTechnicianOrARequesterOfTheAccountUnlessTheEditionSkipsTheCheck() throws Exception {
		// The requester belongs to accB while woA belongs to accA.
		long requester = newUser("i8req", false, accB);
		String path = "/api/v3/requests/" + woA + "/notifications", json = "{\"request_notification\": {\"subject\": \"s\", \"to\": [{\"email_id\": \"to@i8\"}]}}";
		assertEquals("administrator@localhost", ok(call("POST", path, json, ADMIN)).getJSONObject("request_notification").get("from"));
		String login = "i8req" + requester;
		// Without the MSP edition, a requester of another account gets a null sender.
		assertTrue(ok(call("POST", path, json, login + ":pw")).getJSONObject("request_notification").isNull("from"));
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		// Under MSP the account check is skipped and the sender becomes the login's address.
		assertEquals(login + "@example.com", ok(call("POST", path, json, login + ":pw")).getJSONObject("request_notification").get("from"));
	}

	@Test
	void notificationMailAndInAppNotificationWithTheAccountArePrinted() throws Exception {
		List<String> printed = new ArrayList<>();
		// Records every message logged while the post runs; the handler is added to the root
		// logger so it sees output from any logger.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				printed.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		try {
			ok(post("requests/" + woA + "/notifications", "request_notification", "\"subject\": \"hello\", \"to\": [{\"email_id\": \"to@i8\"}]", ""));
		} finally {
			// Removing the handler in finally stops it from collecting output of later tests.
			Logger.getLogger("").removeHandler(handler);
		}
		// The mail line must match exactly, including the trailing newline.
		assertTrue(printed.contains("Mail to to@i8: hello\n"), printed.toString());
		// substring(21) drops the 21-character prefix "In-app notification: " and leaves the JSON;
		// get() throws when no such message was logged, which fails the test.
		JSONObject inApp = new JSONObject(printed.stream().filter(m -> m.startsWith("In-app notification: ")).findFirst().get().substring(21));
		assertEquals(accA, inApp.getJSONObject("account").getLong("id"));
	}

	@Test
	void slaAssociationOfRequestMustServeItsAccountAndDefaultOneDropsItsAccounts() throws Exception {
		// Two associations on the shared template: own is mapped to accA and other to accB.
		long own = insert("SC_TemplateSLAAssociation", "NAME", "own", "TEMPLATE", template), other = insert("SC_TemplateSLAAssociation", "NAME", "other", "TEMPLATE", template);
		insert("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID", own, "ACCOUNTID", accA);
		insert("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID", other, "ACCOUNTID", accB);
		// Both the site and the requester belong to accA, so the new request is in accA.
		String wo = "\"subject\": \"s\", \"site\": {\"id\": " + siteA + "}, \"requester\": {\"id\": " + userA + "}, \"template\": {\"id\": " + template + "}, \"sla_association\": {\"id\": ";
		ok(post("requests", "request", wo + own + "}", ""));
		assertEquals("sla_association", failed(post("requests", "request", wo + other + "}", "")));
		// Making an association the default is expected to remove all of its account mappings,
		// which leaves the count at "0".
		ok(call("PUT", "/api/v3/sla_associations/" + other, "{\"sla_association\": {\"is_default_sla\": true}}", ADMIN));
		assertEquals("0", value("SELECT COUNT(*) FROM SC_TemplateSLAAssociationAcc_Mapping WHERE ASSOCIATIONID = " + other));
	}

	@Test
	void serviceCategoryOfRequestMustBeOfTheAccountOrOfNone() throws Exception {
		String ofB = createId("service_categories", "service_category", "{'name':'i8b','associated_accounts':[{'id':" + accB + "}]}");
		String global = createId("service_categories", "service_category", "{'name':'i8g'}");
		String wo = "\"subject\": \"s\", \"site\": {\"id\": " + siteA + "}, \"service_category\": {\"id\": ";
		// accountId places the request in accA; a category tied only to accB is refused, while one
		// with no associated accounts is accepted.
		assertEquals("service_category", failed(post("requests", "request", wo + ofB + "}", "?accountId=" + accA)));
		ok(post("requests", "request", wo + global + "}", "?accountId=" + accA));
	}

	@Test
	void approversAreOfTheRequestAccountAndTemplateApproversComeFromItsAccountConfiguration() throws Exception {
		// A fresh request keeps approvals added by other tests out of the result.
		long wo = request(accA, siteA);
		// userB is in accB, so they cannot approve an accA request.
		assertEquals("approver", failed(post("requests/" + wo + "/approvals", "request_approval", "\"approver\": {\"id\": " + userB + "}", "")));
		ok(call("PUT", "/api/v3/request_templates/" + template, "{\"request_template\": {" + stage(accA, "Managers", userA) + "}}", ADMIN));
		// The second PUT configures accB and must leave accA's stage in place, because the accA
		// request still gets its approvers from the accA stage.
		ok(call("PUT", "/api/v3/request_templates/" + template, "{\"request_template\": {" + stage(accB, "Directors", userB) + "}}", ADMIN));
		JSONObject approval = ok(call("PUT", "/api/v3/requests/" + wo + "/approvals/_template_approvers", null, ADMIN)).getJSONArray("approvals").getJSONObject(0);
		assertEquals(userA + " Managers 1", approval.getJSONObject("approver").getString("id") + " " + approval.getString("level_name") + " " + approval.get("level"));
	}

	@Test
	void serviceTemplateCopyKeepsItsApproversPerAccount() throws Exception {
		long source = ok(post("request_templates", "request_template", "\"name\": \"i8src\", \"is_service_template\": true, " + stage(accA, "Leads", userA), "")).getJSONObject("request_template").getLong("id");
		// The department sits at siteA. userA is moved into it, and a user with no email is added
		// to it under accA.
		long dept = insert("DepartmentDefinition", "DEPTNAME", "i8d", "SITEID", siteA), noMail = insert("AaaUser", "FIRST_NAME", "i8nomail");
		sql("UPDATE SDUser SET DEPTID = ? WHERE USERID = ?", dept, userA);
		insert("SDUser", "USERID", noMail, "DEPTID", dept);
		insert("RequesterAccountMapping", "USERID", noMail, "ACCOUNTID", accA);
		long copy = ok(post("request_templates/" + source + "/_copy", "request_template", "\"name\": \"i8copy\"", "")).getJSONObject("request_template").getLong("id");
		// Both requests use the copy and are mapped one to each account, so the copy's approvers
		// are checked per account.
		long wo = insert("WorkOrder", "TITLE", "i8", "TEMPLATEID", copy), woOfB = insert("WorkOrder", "TITLE", "i8", "TEMPLATEID", copy);
		insert("WorkOrderAccountMapping", "WORKORDERID", wo, "ACCOUNTID", accA);
		insert("WorkOrderAccountMapping", "WORKORDERID", woOfB, "ACCOUNTID", accB);
		JSONObject approvers = ok(call("GET", "/api/v3/requests/" + wo + "/approvals/_template_approvers", null, ADMIN)).getJSONObject("template_approvers");
		// Level 1 of the copy lists only userA's id, taken from the copied accA stage.
		assertEquals(List.of("" + userA), approvers.getJSONObject("levels").getJSONArray("1").toList());
		assertTrue(approvers.getJSONArray("approvers").toString().contains("ua@i8") && !approvers.toString().contains("ub@i8"), approvers.toString());
		// The member without email must appear by name, while the department name must not appear
		// as a quoted value.
		assertTrue(approvers.toString().contains("i8nomail") && !approvers.toString().contains("\"i8d\""), approvers.toString());
		long role = insert("OrgRoles", "ORGROLENAME", "i8lead", "ASSOCIATEDENTITY", "site");
		JSONObject offered = ok(call("GET", "/api/v3/request_templates/_approvers?accountId=" + accA, null, ADMIN)).getJSONObject("approvers");
		// Roles associated with sites are offered under their id plus "_orgRoleId", next to the
		// account's own requesters.
		assertTrue(offered.has("" + userA) && offered.has(role + "_orgRoleId") && !offered.has("" + userB), offered.toString());
		assertFalse(ok(call("GET", "/api/v3/request_templates/_approvers", null, ADMIN)).getJSONObject("approvers").has("" + userA));
		// The copy has no stage for accB, so the accB request gets empty levels.
		assertTrue(ok(call("GET", "/api/v3/requests/" + woOfB + "/approvals/_template_approvers", null, ADMIN)).getJSONObject("template_approvers").getJSONObject("levels").isEmpty());
		// A fresh id matches no request and yields "4007 null".
		assertEquals("4007 null", error(call("GET", "/api/v3/requests/" + id() + "/approvals/_template_approvers", null, ADMIN)));
		assertEquals("Leads", value("SELECT STAGENAME FROM TempAccToApproveMapping t JOIN ServiceTempAccMapping s ON s.TEMPACCMAPID = t.TEMPACCMAPID WHERE s.TEMPLATEID = " + copy));
	}

	@Test
	void slaChoicesAndFormOfAServiceTemplateFollowTheAccount() throws Exception {
		// A new template gets four associations: i8own for accA, i8other for accB, i8all with no
		// account, and i8elsewhere on a different template.
		long t = insert("RequestTemplate_List", "TEMPLATENAME", "i8sla", "IS_SERVICE_TEMPLATE", true);
		long own = insert("SC_TemplateSLAAssociation", "NAME", "i8own", "TEMPLATE", t), other = insert("SC_TemplateSLAAssociation", "NAME", "i8other", "TEMPLATE", t);
		insert("SC_TemplateSLAAssociation", "NAME", "i8all", "TEMPLATE", t);
		insert("SC_TemplateSLAAssociation", "NAME", "i8elsewhere", "TEMPLATE", template);
		insert("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID", own, "ACCOUNTID", accA);
		insert("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID", other, "ACCOUNTID", accB);
		String input = "{\"request\": {\"template\": {\"id\": " + t + "}}}";
		// For accA only i8own and i8all are allowed, in that order; i8other serves accB and
		// i8elsewhere belongs to another template.
		assertEquals("|i8own|i8all|", names(ok(call("GET", "/api/v3/requests/_allowed_values/sla_association?accountId=" + accA, input, ADMIN)).getJSONArray("sla_associations")));
		// site is expected to be mandatory only when the input names a service template.
		assertTrue(ok(call("GET", "/api/v3/requests/_metainfo", input, ADMIN)).getJSONObject("metainfo").getJSONObject("fields").getJSONObject("site").getBoolean("mandatory"));
		assertFalse(ok(call("GET", "/api/v3/requests/_metainfo", null, ADMIN)).getJSONObject("metainfo").getJSONObject("fields").getJSONObject("site").getBoolean("mandatory"));
	}

	@Test
	void requesterIsOfferedTheTemplatesOfTheUserGroupsOfTheirAccount() throws Exception {
		String own = account(), other = account(), requester = "i8ug" + newUser("i8ug", false, Long.parseLong(own), Long.parseLong(other)) + ":pw";
		for (String acc : new String[]{own, other}) {
			// Each account gets one user group, and the template created next is restricted to
			// that group.
			String group = createId("user_groups", "user_group", "{'name':'" + unique("g") + "','account':{'id':" + acc + "},'criteria':[]}");
			createId("request_templates", "request_template", "{'name':'i8ug" + (acc.equals(own) ? "Own" : "Other") + "','user_groups':[{'id':" + group + "}]}");
		}
		// A template with no user groups is offered to every requester.
		createId("request_templates", "request_template", "{'name':'i8ugAll'}");
		// The search is limited to names starting "i8ug", so templates from other tests are left
		// out.
		String search = "{'list_info':{'search_criteria':{'field':'name','condition':'starts with','value':'i8ug'}}}";
		assertEquals("|i8ugOwn|i8ugAll|", names(ok("GET", "/api/v3/requests/_allowed_values/template", search, requester).getJSONArray("request_templates")));
	}

	@Test
	void scheduledRequestTakesItsAccountAndIsSuspendedWhenTheTemplateIsNotOfIt() throws Exception {
		long ofA = insert("RequestTemplate_List", "TEMPLATENAME", "i8tA");
		insert("ReqtempAccountMapping", "TEMPLATEID", ofA, "ACCOUNTID", accA);
		String schedule = "\"subject\": \"i8run\", \"template\": {\"id\": " + ofA + "}, ";
		// siteA belongs to accA, so pairing it with accB fails on "site".
		assertEquals("site", failed(post("request_maintenances", "request_maintenance", schedule + "\"site\": {\"id\": " + siteA + "}, \"account\": {\"id\": " + accB + "}", "")));
		// With no account given, the schedule takes its account from siteA.
		long run = ok(post("request_maintenances", "request_maintenance", schedule + "\"site\": {\"id\": " + siteA + "}", "")).getJSONObject("request_maintenance").getLong("id");
		ok(call("PUT", "/api/v3/request_maintenances/" + run + "/_run", null, ADMIN));
		// Running the schedule creates a request titled "i8run" that is mapped to accA.
		assertEquals("" + accA, value("SELECT ACCOUNTID FROM WorkOrderAccountMapping m JOIN WorkOrder w ON w.WORKORDERID = m.WORKORDERID WHERE w.TITLE = 'i8run'"));
		// A schedule for accB with an accA-only template can be saved, but running it fails with
		// the bundle message and suspends it.
		long suspended = ok(post("request_maintenances", "request_maintenance", schedule + "\"account\": {\"id\": " + accB + "}", "")).getJSONObject("request_maintenance").getLong("id");
		String message = new SDResourceBundle(Locale.getDefault()).getString("msp.srequest.execute.failure.template.account.not.associated");
		assertEquals(message, failed(call("PUT", "/api/v3/request_maintenances/" + suspended + "/_run", null, ADMIN)));
		assertEquals("TRUE", value("SELECT IS_SUSPENDED FROM SWorkOrder WHERE WORKORDERID = " + suspended));
		// Resuming re-checks the template account and fails with the same message.
		assertEquals(message, failed(call("PUT", "/api/v3/request_maintenances/" + suspended + "/_resume", null, ADMIN)));
	}

	@Test
	void activitiesFollowTheAccount() throws Exception {
		String ids = ok(call("GET", "/api/v3/requests/_activities?accountId=" + accA, null, ADMIN)).getJSONArray("requests").toString();
		// Ids are matched in quotes so that one id cannot match inside a longer one.
		assertTrue(ids.contains("\"" + woA + "\"") && !ids.contains("\"" + woB + "\""), ids);
		long task = insert("TaskDetails", "TITLE", "i8"), taskB = insert("TaskDetails", "TITLE", "i8");
		// One task is mapped to each account; only accA's task may be listed.
		insert("TaskAccountMapping", "TASKID", task, "ACCOUNTID", accA);
		insert("TaskAccountMapping", "TASKID", taskB, "ACCOUNTID", accB);
		ids = ok(call("GET", "/api/v3/tasks/_activities?accountId=" + accA, null, ADMIN)).getJSONArray("tasks").toString();
		assertTrue(ids.contains("\"" + task + "\"") && !ids.contains("\"" + taskB + "\""), ids);
	}
}
