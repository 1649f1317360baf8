package com.calvodex.servicedesk.project;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mail.MailStandIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.comment.form.MSPCommentsForm;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.project.action.MSPProjectAction;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.test.WebAppTestBase;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectsTest extends WebAppTestBase {

	@BeforeAll
	static void start() throws Exception {
		boot();
	}

	@AfterEach
	void clear() {
		ServiceDeskUtil.clearCurrentUser();
		AccountThreadLocal.setAccountId(null);
	}

	static Object one(String query, Object... params) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			if (!query.startsWith("SELECT")) {
				ps.executeUpdate();
				return null;
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	static long id() throws Exception {
		return (Long) one("SELECT NEXT VALUE FOR SDP_SEQ");
	}

	/** A customer account "Acc<id>" with one site "Site<id + 1>". */
	static long account() throws Exception {
		long acc = id(), site = id();
		one("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?), (?, ?)", acc, "Acc" + acc, site, "Site" + site);
		one("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", acc, "Acc" + acc);
		one("INSERT INTO SiteDefinition (SITEID) VALUES (?)", site);
		one("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", acc, site);
		return acc;
	}

	/** A user of the accounts (login u<id>, password pw, mail u<id>@example.com). */
	static long user(boolean tech, long... accounts) throws Exception {
		long u = id();
		one("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", u, "User" + u);
		one("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, PASSWORD) VALUES (?, ?, ?, 'pw')", id(), u, "u" + u);
		one("INSERT INTO SDUser (USERID, EMAILID) VALUES (?, ?)", u, "u" + u + "@example.com");
		for (long acc : accounts) {
			one("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", u, acc);
		}
		if (tech) {
			one("INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (?)", u);
		}
		return u;
	}

	static long project(Long account, Long owner) throws Exception {
		long p = id();
		one("INSERT INTO ProjectDetails (PROJECTID, TITLE, OWNERID) VALUES (?, ?, ?)", p, "Project" + p, owner);
		if (account != null) {
			one("INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (?, ?)", p, account);
		}
		return p;
	}

	static void member(long project, long user) throws Exception {
		one("INSERT INTO ProjectMembers (MEMBERID, PROJECTID, USERID) VALUES (?, ?, ?)", id(), project, user);
	}

	static <T> T proxy(Class<T> type, Map<String, Object> values) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> switch (m.getName()) {
			case "setAttribute" -> values.put((String) a[0], a[1]);
			case "getAttribute", "getParameter" -> values.get(a[0]);
			case "getSession" -> values.get("session");
			default -> throw new AssertionError(m.getName());
		}));
	}

	/** The project page as the user; values holds the parameters and form and receives the request attributes. */
	static ActionForward projectPage(long userId, Map<String, Object> values, Map<String, Object> session) throws Exception {
		values.put("session", proxy(HttpSession.class, session));
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("success", "/project/Project.html", false));
		ServiceDeskUtil.setCurrentUser(userId);
		AccountThreadLocal.setAccountId(0L);
		return new MSPProjectAction().execute(mapping, (ProjectForm) values.get("ProjectForm"), proxy(HttpServletRequest.class, values), proxy(HttpServletResponse.class, values));
	}

	@Test
	void addingAProjectOverHttpBindsTheRequestAccountAndMailsTheOwner() throws Exception {
		long acc = account();
		Reply reply = call("POST", "/Project.do?submitaction=AddNew&title=Roll-out&accountId=" + acc, null, ADMIN);
		assertEquals(200, reply.status, reply.body);
		Object projectId = one("SELECT MAX(PROJECTID) FROM ProjectDetails WHERE TITLE = 'Roll-out'");
		assertEquals(acc, one("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = ?", projectId));
		assertArrayEquals(new String[]{"administrator@localhost", "Project added: Roll-out", "The project Roll-out (" + projectId + ") of Acc" + acc + " has been added."}, MailStandIn.sentMessages.get(MailStandIn.sentMessages.size() - 1));
	}

	@Test
	void projectPagesPutTheProjectsAccountInTheSessionAndARequestersOwnForNewOnes() throws Exception {
		long acc = account(), tech = user(true, acc), requester = user(false, acc), p = project(acc, tech), wo = id();
		one("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (?, 'Printer')", wo);
		one("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (?, ?)", wo, acc);
		one("INSERT INTO ProjectWorkOrders (WORKORDERID, PROJECTID) VALUES (?, ?)", wo, p);
		ProjectForm form = new ProjectForm();
		form.setProjectid(p);
		Map<String, Object> values = new HashMap<String, Object>(Map.of("submitaction", "ViewProject", "ProjectForm", form)), session = new HashMap<String, Object>();
		assertEquals("/project/Project.html", projectPage(tech, values, session).getPath());
		assertEquals(Map.of("WF_ACCOUNTID", "" + acc, "WF_PROJECTREQUEST_ACCOUNTID", "" + acc), session);
		assertEquals("Acc" + acc, values.get("ProjectAccountName"));
		assertEquals("Project" + p, form.getTitle());
		assertEquals(Map.of(acc + 1, "Site" + (acc + 1)), values.get("projectSites"));
		assertEquals(acc, ((DataObject) values.get("associatedRequests")).getFirstValue("WorkOrderAccountMapping", "ACCOUNTID"));
		session.put("WF_ACCOUNTID", "7");
		projectPage(tech, new HashMap<String, Object>(Map.of("submitaction", "NewProject", "ProjectForm", new ProjectForm())), session);
		assertEquals("7", session.get("WF_ACCOUNTID"));
		projectPage(requester, new HashMap<String, Object>(Map.of("submitaction", "NewProject", "ProjectForm", new ProjectForm())), session);
		assertEquals("" + acc, session.get("WF_ACCOUNTID"));
	}

	@Test
	void requestersOfOtherAccountsReachAProjectOnlyAsMembers() throws Exception {
		long acc = account(), other = account(), tech = user(true, acc), p = project(acc, tech);
		long outsider = user(false, other), insider = user(false, acc);
		ProjectPermissionUtil util = ProjectPermissionUtil.getInstance();
		assertFalse(util.isUserPermittedTo(outsider, "ViewProject", p, null, outsider));
		member(p, outsider);
		assertTrue(util.isUserPermittedTo(outsider, "ViewProject", p, null, null));
		assertFalse(util.isUserPermittedTo(outsider, "EditProject", p, null, null));
		assertFalse(util.isUserPermittedTo(insider, "ViewProject", p, null, null));
		assertTrue(util.isUserPermittedTo(insider, "EditProject", p, null, insider));
	}

	@Test
	void sitesAndAssociationsFollowTheProjectAccount() throws Exception {
		long acc = account(), other = account(), requester = user(false, acc), tech = user(true, acc);
		Map<Long, String> sites = new HashMap<Long, String>();
		MSPProjectConfigUtil config = MSPProjectConfigUtil.getInstance();
		config.getAllSitesForRequesters(sites, project(other, null), requester);
		assertTrue(sites.isEmpty());
		config.getAllSitesForRequesters(sites, project(acc, null), requester);
		assertEquals(Map.of(acc + 1, "Site" + (acc + 1)), sites);
		AccountThreadLocal.setAccountId(other);
		assertEquals(Map.of(other + 1, "Site" + (other + 1)), config.getSitesForTechnicians(project(null, null), 4L));
		ServiceDeskUtil.setCurrentUser(tech);
		Map<String, Object> details = config.getProjectAssociationDetailsMap(project(acc, null));
		assertEquals(Map.of("canShowCreateAssociations", true, "newChangeURLPersistentAccount", "&persistentAccountId=" + acc + "&persistAccountID=false",
				"existingRequestsURLPersistentAccount", "&WF_PROJECTREQUEST_ACCOUNTID=" + acc), details);
		assertEquals(Map.of("canShowCreateAssociations", false), config.getProjectAssociationDetailsMap(project(other, null)));
		assertEquals(details, config.getProjectAssociationDetailsMap(project(1L, null)));
	}

	@Test
	void projectAndTaskActionsRunInTheirAccount() throws Exception {
		long acc = account(), p = project(acc, 4L), task = id();
		one("INSERT INTO TaskDetails (TASKID, TITLE) VALUES (?, 'Check')", task);
		one("INSERT INTO TaskAccountMapping (TASKID, ACCOUNTID) VALUES (?, ?)", task, acc);
		ServiceDeskUtil.setCurrentUser(4L);
		JSONObject run = ActionExecutor.getExecutor("project").invokeAction(p, new JSONObject().put("name", "Notify"));
		assertEquals("Project" + p, run.getJSONObject("project").getString("title"));
		assertEquals(acc, AccountThreadLocal.getAccountId());
		AccountThreadLocal.setAccountId(0L);
		assertEquals("Check", ActionExecutor.getExecutor("task").invokeAction(task, new JSONObject()).getJSONObject("task").getString("title"));
		assertEquals(acc, AccountThreadLocal.getAccountId());
	}

	@Test
	void commentAndDesktopNotificationsCarryTheAccount() throws Exception {
		long acc = account();
		CommentsForm comment = new MSPCommentsForm();
		NotificationContentForm content = NotificationContentForm.getInstance("Comment");
		comment.populate(Map.of("Comment", "Done"));
		assertEquals("Done (-)", content.replaceVariables("$Comment ($AccountName)", comment));
		comment.populate(Map.of("AccountId", acc));
		assertEquals("Done (Acc" + acc + ")", content.replaceVariables("$Comment ($AccountName)", comment));
		NotificationOperationHandler handler = NotificationOperationHandler.getInstance();
		JSONObject account = new JSONObject().put("id", acc);
		assertEquals(account, handler.getDesktopNotificationObj(new JSONObject().put("id", 5).put("account", account), "New").get("account"));
		assertFalse(handler.getDesktopNotificationObj(new JSONObject().put("id", 5).put("account", JSONObject.NULL), "New").has("account"));
	}
}
