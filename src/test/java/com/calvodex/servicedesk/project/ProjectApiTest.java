/*
 * REST v3 tests that keep projects, project templates and their members, tasks and general tasks
 * inside one account. Sites, requesters, departments, users, owners and templates from another
 * account are refused with an error code and field name, and lists are cut to what the caller may
 * see. Records are built with rec and wrapped under their entity name by post. One test turns on
 * the global GeneralTaskAccountMandatory flag and switches the licence edition to MSP; reset sets
 * the flag back to false after every test.
 */
package com.calvodex.servicedesk.project;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mail.MailStandIn;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.licence.LicenseStandIn;
import com.calvodex.test.WebAppTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectApiTest extends WebAppTestBase {

	@AfterEach
	void reset() throws Exception {
		// The flag is global, so leaving it true would make later general-task posts without an
		// account fail.
		GlobalConfigUtil.getInstance().setGlobalConfigValue("GeneralTaskAccountMandatory", "MSP", "false");
	}

	/** A record of the key-value pairs; a long value becomes a reference {id}. */
	static JSONObject rec(Object... pairs) {
		JSONObject record = new JSONObject();
		// The pairs alternate key and value. Only a boxed Long becomes {"id": n}; for example,
		// rec("account", 5L) gives {"account":{"id":5}}, while other values are put as they are.
		for (int i = 0; i < pairs.length; i += 2) {
			record.put((String) pairs[i], pairs[i + 1] instanceof Long ? new JSONObject().put("id", pairs[i + 1]) : pairs[i + 1]);
		}
		return record;
	}

	static Reply post(String path, String entity, JSONObject record, String user) throws Exception {
		// The record is wrapped under the entity name, as in {"project":{...}}, and sent as a
		// string.
		return call("POST", "/api/v3/" + path, new JSONObject().put(entity, record).toString(), user);
	}

	@Test
	void projectsKeepToOneAccountWithItsSitesRequestersAndMembers() throws Exception {
		// The site made with an account is expected to get the id acc + 1, which is the id the
		// assertions below use for each account's site.
		long acc = newAccount("Acc", "Site"), other = newAccount("Acc", "Site"), requester = newUser("u", false, acc), stranger = newUser("u", false, other);
		// The requester is given only by e-mail and must resolve to that user's id.
		JSONObject project = ok(post("projects", "project", rec("title", "Move", "account", acc, "requester", rec("email_id", "u" + requester + "@example.com")), ADMIN), "project");
		assertEquals("" + acc, project.getJSONObject("account").getString("id"));
		assertEquals("" + (acc + 1), project.getJSONObject("site").getString("id"));
		assertEquals("" + requester, project.getJSONObject("requester").getString("id"));
		assertEquals("4001 requester", error(post("projects", "project", rec("title", "X", "account", acc, "requester", stranger), ADMIN)));
		assertEquals("4001 site", error(post("projects", "project", rec("title", "X", "account", acc, "site", other + 1), ADMIN)));
		long dept = id();
		sql("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (?, 'Ops', ?)", dept, other + 1);
		assertEquals("4001 department", error(post("projects", "project", rec("title", "X", "account", acc, "department", dept), ADMIN)));
		// A non-technician of acc may not create a project for another account.
		assertEquals("4001 account", error(post("projects", "project", rec("title", "X", "account", other), "u" + requester + ":pw")));
		String members = "projects/" + project.getString("id") + "/members";
		assertEquals("4001 user", error(post(members, "project_member", rec("user", stranger), ADMIN)));
		// A user of account 1 is accepted as a member even though the project belongs to acc.
		ok(post(members, "project_member", rec("user", newUser("u", false, 1L)), ADMIN), "project_member");
		// the project is read as its own GET would, outside the stranger's scope
		assertEquals(404, call("GET", "/api/v3/" + members, null, "u" + stranger + ":pw").status);
	}

	@Test
	void projectListsKeepToTheUsersAccountsAndProjects() throws Exception {
		// own is owned by tech and membered gets tech as a member. foreign is owned by tech but
		// sits in another account, and unseen has no link to tech.
		long acc = newAccount("Acc", "Site"), tech = newUser("u", true, acc), own = newProject(acc, tech), membered = newProject(acc, null), foreign = newProject(newAccount("Acc", "Site"), tech), unseen = newProject(acc, null);
		newMember(membered, tech);
		String list = call("GET", "/api/v3/projects", null, "u" + tech + ":pw").body;
		assertTrue(list.contains("Project" + own) && list.contains("Project" + membered) && !list.contains("Project" + foreign) && !list.contains("Project" + unseen), list);
		// A default project role row for tech makes unseen visible as well.
		sql("INSERT INTO UserDefaultProjectRole (USERID, ROLEID) VALUES (?, 1)", tech);
		assertTrue(call("GET", "/api/v3/projects", null, "u" + tech + ":pw").body.contains("Project" + unseen));
	}

	@Test
	void templatesServeTheirAccountsOnly() throws Exception {
		long acc = newAccount("Acc", "Site"), other = newAccount("Acc", "Site"), stranger = newUser("u", false, other);
		JSONArray accounts = new JSONArray().put(new JSONObject().put("id", acc));
		JSONObject scoped = ok(post("project_templates", "project_template", rec("name", "Scoped" + acc, "associated_accounts", accounts), ADMIN), "project_template");
		JSONObject global = ok(post("project_templates", "project_template", rec("name", "Global" + acc, "associated_accounts", accounts, "checkall", true), ADMIN), "project_template");
		assertFalse(scoped.getBoolean("checkall"));
		assertTrue(global.getBoolean("checkall"));
		// The _accounts endpoint reports the template's account list; id 0 reports checkall true.
		JSONObject picker = ok(call("GET", "/api/v3/project_templates/_accounts/" + scoped.getString("id"), null, ADMIN), "accounts");
		assertFalse(picker.getBoolean("checkall"));
		assertEquals(acc, picker.getJSONArray("associated_accounts").getJSONObject(0).getLong("id"));
		assertTrue(ok(call("GET", "/api/v3/project_templates/_accounts/0", null, ADMIN), "accounts").getBoolean("checkall"));
		assertEquals("|Acc" + acc + "|", list("/api/v3/project_templates/_allowed_values/associated_accounts", "name", "Acc" + acc, ADMIN));
		String listed = call("GET", "/api/v3/project_templates", null, "u" + stranger + ":pw").body;
		// A user of another account lists only the template open to all accounts, and a direct
		// read of the scoped one gives 403.
		assertTrue(listed.contains("Global" + acc) && !listed.contains("Scoped" + acc), listed);
		assertEquals(403, call("GET", "/api/v3/project_templates/" + scoped.getString("id"), null, "u" + stranger + ":pw").status);
		// A project of another account cannot use a template scoped to acc.
		assertEquals("4001 template", error(post("projects", "project", rec("title", "X", "account", other, "template", scoped.getLong("id")), ADMIN)));
	}

	@Test
	void widenedTemplatesKeepOnlyMembersOfTheMSPOrganisation() throws Exception {
		long acc = newAccount("Acc", "Site"), customer = newUser("u", false, acc), msp = newUser("u", true, 1L);
		Long id = ok(post("project_templates", "project_template", rec("name", "Team" + acc, "associated_accounts", new JSONArray().put(new JSONObject().put("id", acc))), ADMIN), "project_template").getLong("id");
		String members = "project_templates/" + id + "/members";
		ok(post(members, "project_template_member", rec("user", customer), ADMIN), "project_template_member");
		ok(post(members, "project_template_member", rec("user", msp), ADMIN), "project_template_member");
		assertEquals("4001 user", error(post(members, "project_template_member", rec("user", newUser("u", false, newAccount("Acc", "Site"))), ADMIN)));
		// Opening the template to all accounts drops the customer member and keeps the member from
		// account 1, which leaves one row whose MAX is that user.
		ok(call("PUT", "/api/v3/project_templates/" + id, "{\"project_template\": {\"checkall\": true}}", ADMIN), "project_template");
		assertEquals(msp, sql("SELECT MAX(USERID) FROM ProjectTemplateMembers WHERE PROJECTTEMPLATEID = ?", id));
		assertEquals(1L, sql("SELECT COUNT(*) FROM ProjectTemplateMembers WHERE PROJECTTEMPLATEID = ?", id));
	}

	@Test
	void tasksTakeTheirParentsAccountAndGeneralOnesTheAccountsTechnicians() throws Exception {
		long acc = newAccount("Acc", "Site"), tech = newUser("u", true, acc), outsider = newUser("u", true, newAccount("Acc", "Site")), milestone = id();
		sql("INSERT INTO MileStone (MILESTONEID, PROJECTID, TITLE) VALUES (?, ?, 'Phase')", milestone, newProject(acc, tech));
		// A task under a milestone takes the account of the milestone's project.
		assertEquals("" + acc, ok(post("tasks", "task", rec("title", "Plan", "milestone", milestone), ADMIN), "task").getJSONObject("account").getString("id"));
		LicenseStandIn.setEdition(LicenseStandIn.MSP);
		// A general task's owner must be a technician of its account.
		assertEquals("4001 owner", error(post("general_tasks", "general_task", rec("title", "Audit", "account", acc, "owner", outsider), ADMIN)));
		String id = ok(post("general_tasks", "general_task", rec("title", "Audit", "account", acc, "owner", tech), ADMIN), "general_task").getString("id");
		// The last mail sent holds the recipient, the subject and the body.
		assertArrayEquals(new String[]{"u" + tech + "@example.com", "Task assigned: Audit", "The task Audit (" + id + ") of Acc" + acc + " is yours."},
				MailStandIn.sentMessages.get(MailStandIn.sentMessages.size() - 1));
		// Setting account to null removes the task's account mapping, so the lookup returns null.
		ok(call("PUT", "/api/v3/general_tasks/" + id, "{\"general_task\": {\"account\": null}}", ADMIN), "general_task");
		assertNull(sql("SELECT ACCOUNTID FROM TaskAccountMapping WHERE TASKID = ?", Long.valueOf(id)));
		String meta = "/api/v3/general_tasks/_metainfo";
		assertFalse(ok(call("GET", meta, null, ADMIN), "metainfo").getJSONObject("fields").getJSONObject("account").getBoolean("mandatory"));
		GlobalConfigUtil.getInstance().setGlobalConfigValue("GeneralTaskAccountMandatory", "MSP", "true");
		assertTrue(ok(call("GET", meta, null, ADMIN), "metainfo").getJSONObject("fields").getJSONObject("account").getBoolean("mandatory"));
		// With the flag on, metainfo marks account as mandatory, and a general task without one is
		// refused with 4012 account.
		assertEquals("4012 account", error(post("general_tasks", "general_task", rec("title", "Free"), ADMIN)));
	}
}
