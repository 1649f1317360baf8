package com.calvodex.servicedesk.project;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mail.MailStandIn;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.project.action.MSPProjectAction;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MSPProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.test.WebAppTestBase;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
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

	/** A customer account with one site (the site id is the account id + 1). */
	static long account() throws Exception {
		long acc = id(), site = id();
		one("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?), (?, ?)", acc, "Acc" + acc, site, "Site" + site);
		one("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", acc, "Acc" + acc);
		one("INSERT INTO SiteDefinition (SITEID) VALUES (?)", site);
		one("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", acc, site);
		return acc;
	}

	/** A user of the accounts (login u<id>, password pw), a technician when tech. */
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

	/** Runs the project action as the user with the parameters; the request and session attributes land in the maps. */
	static ActionForward projectPage(long userId, ProjectForm form, Map<String, Object> attrs, Map<String, Object> session, String... params) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			parameters.put(params[i], params[i + 1]);
		}
		attrs.put("ProjectForm", form);
		HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class}, (p, m, a) ->
				m.getName().equals("setAttribute") ? session.put((String) a[0], a[1]) : m.getName().equals("getAttribute") ? session.get(a[0]) : null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (p, m, a) ->
				m.getName().equals("getParameter") ? parameters.get(a[0]) : m.getName().equals("getSession") ? httpSession
						: m.getName().equals("setAttribute") ? attrs.put((String) a[0], a[1]) : m.getName().equals("getAttribute") ? attrs.get(a[0]) : null);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> {
			throw new AssertionError("error " + a[0]);
		});
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("success", "/project/Project.html", false));
		ServiceDeskUtil.setCurrentUser(userId);
		AccountThreadLocal.setAccountId(0L);
		return new MSPProjectAction().execute(mapping, form, request, response);
	}

	@Test
	void addingAProjectOverHttpBindsTheRequestAccountAndMailsTheOwner() throws Exception {
		long acc = account();
		Reply reply = call("POST", "/Project.do?submitaction=AddNew&title=Roll-out&accountId=" + acc, null, ADMIN);
		assertEquals(200, reply.status, reply.body);
		Object projectId = one("SELECT MAX(PROJECTID) FROM ProjectDetails WHERE TITLE = 'Roll-out'");
		assertEquals(acc, one("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = ?", projectId));
		String[] mail = MailStandIn.sentMessages.get(MailStandIn.sentMessages.size() - 1);
		assertEquals("Project added: Roll-out", mail[1]);
		assertEquals("The project Roll-out (" + projectId + ") of Acc" + acc + " has been added.", mail[2]);
	}

	@Test
	void viewingAProjectPutsItsAccountInTheSessionAndRequest() throws Exception {
		long acc = account(), tech = user(true, acc), p = project(acc, tech);
		Map<String, Object> attrs = new HashMap<String, Object>(), session = new HashMap<String, Object>();
		ProjectForm form = new ProjectForm();
		form.setProjectid(p);
		assertEquals("/project/Project.html", projectPage(tech, form, attrs, session, "submitaction", "ViewProject").getPath());
		assertEquals(String.valueOf(acc), session.get("WF_ACCOUNTID"));
		assertEquals(String.valueOf(acc), session.get("WF_PROJECTREQUEST_ACCOUNTID"));
		assertEquals("Acc" + acc, attrs.get("ProjectAccountName"));
		assertEquals("Project" + p, form.getTitle());
		assertEquals(Map.of(acc + 1, "Site" + (acc + 1)), attrs.get("projectSites"));
	}

	@Test
	void aNewProjectPageBindsARequesterToTheirOwnAccountOnly() throws Exception {
		long acc = account(), requester = user(false, acc), tech = user(true, acc);
		Map<String, Object> session = new HashMap<String, Object>(Map.of("WF_ACCOUNTID", "7"));
		projectPage(requester, new ProjectForm(), new HashMap<String, Object>(), session, "submitaction", "NewProject");
		assertEquals(String.valueOf(acc), session.get("WF_ACCOUNTID"));
		session.put("WF_ACCOUNTID", "7");
		projectPage(tech, new ProjectForm(), new HashMap<String, Object>(), session, "submitaction", "NewProject");
		assertEquals("7", session.get("WF_ACCOUNTID"));
	}

	@Test
	void requestersOfOtherAccountsReachAProjectOnlyAsMembers() throws Exception {
		long acc = account(), other = account(), tech = user(true, acc), p = project(acc, tech);
		long outsider = user(false, other), insider = user(false, acc);
		ProjectPermissionUtil util = ProjectPermissionUtil.getInstance();
		assertTrue(util instanceof MSPProjectPermissionUtil);
		assertFalse(util.isUserPermittedTo(outsider, "ViewProject", p, null, null));
		member(p, outsider);
		assertTrue(util.isUserPermittedTo(outsider, "ViewProject", p, null, null));
		assertFalse(util.isUserPermittedTo(outsider, "EditProject", p, null, null));
		assertFalse(util.isUserPermittedTo(insider, "ViewProject", p, null, null));
		assertTrue(util.isUserPermittedTo(outsider, "ViewProject", p, null, outsider));
		long viewer = user(true, other);
		assertFalse(util.isUserPermittedTo(viewer, "ViewProject", p, null, null));
		one("INSERT INTO UserDefaultProjectRole (USERID, ROLEID) VALUES (?, 1)", viewer);
		assertTrue(util.isUserPermittedTo(viewer, "ViewProject", p, null, null));
	}

	@Test
	void projectListsKeepToTheUsersAccountsAndProjects() throws Exception {
		long acc = account(), other = account(), tech = user(true, acc);
		long own = project(acc, tech), membered = project(acc, null), foreign = project(other, tech), unseen = project(acc, null);
		member(membered, tech);
		ServiceDeskUtil.setCurrentUser(tech);
		AccountThreadLocal.setAccountId(0L);
		assertEquals(List.of(own, membered), projectIds(tech));
		one("INSERT INTO UserDefaultProjectRole (USERID, ROLEID) VALUES (?, 1)", tech);
		assertEquals(List.of(own, membered, unseen), projectIds(tech));
		AccountThreadLocal.setAccountId(other);
		assertEquals(List.of(foreign), projectIds(tech));
	}

	static List<Long> projectIds(long user) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		query.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		ProjectPermissionUtil.getInstance().applyProjectRestriction(query, user, "ProjectDetails");
		List<Long> ids = new java.util.ArrayList<Long>();
		DataAccessUtil.getInstance().get(query).getRows("ProjectDetails").forEachRemaining(r -> ids.add(r.getLong("PROJECTID")));
		ids.sort(null);
		return ids;
	}

	@Test
	void sitesOfferedFollowTheProjectAccount() throws Exception {
		long acc = account(), other = account(), requester = user(false, acc);
		Map<Long, String> sites = new HashMap<Long, String>();
		MSPProjectConfigUtil config = MSPProjectConfigUtil.getInstance();
		config.getAllSitesForRequesters(sites, project(other, null), requester);
		assertTrue(sites.isEmpty());
		config.getAllSitesForRequesters(sites, project(acc, null), requester);
		assertEquals(Map.of(acc + 1, "Site" + (acc + 1)), sites);
		AccountThreadLocal.setAccountId(other);
		assertEquals(Map.of(other + 1, "Site" + (other + 1)), config.getSitesForTechnicians(project(null, null), 4L));
	}

	@Test
	void associationTabPersistsTheFirstAccessibleAccount() throws Exception {
		long acc = account(), other = account(), tech = user(true, acc);
		ServiceDeskUtil.setCurrentUser(tech);
		MSPProjectConfigUtil config = MSPProjectConfigUtil.getInstance();
		Map<String, Object> details = config.getProjectAssociationDetailsMap(project(acc, null));
		assertEquals(true, details.get("canShowCreateAssociations"));
		assertEquals("&persistentAccountId=" + acc + "&persistAccountID=false", details.get("newChangeURLPersistentAccount"));
		assertEquals("&WF_PROJECTREQUEST_ACCOUNTID=" + acc, details.get("existingRequestsURLPersistentAccount"));
		assertEquals(Map.of("canShowCreateAssociations", false), config.getProjectAssociationDetailsMap(project(other, null)));
		details = config.getProjectAssociationDetailsMap(project(1L, null));
		assertEquals("&WF_PROJECTREQUEST_ACCOUNTID=" + acc, details.get("existingRequestsURLPersistentAccount"));
	}

	@Test
	void commentNotificationsNameTheCommentsAccount() throws Exception {
		long acc = account();
		CommentsForm comment = new com.calvodex.servicedesk.comment.form.MSPCommentsForm();
		NotificationContentForm content = NotificationContentForm.getInstance("Comment");
		comment.populate(Map.of("Comment", "Done"));
		assertEquals("Done (-)", content.replaceVariables("$Comment ($AccountName)", comment));
		comment.populate(Map.of("AccountId", acc));
		assertEquals("Done (Acc" + acc + ")", content.replaceVariables("$Comment ($AccountName)", comment));
	}
}
