/*
 * Checks how projects are tied to accounts in two ways: over HTTP through the embedded app of
 * WebAppTestBase, and by running MSPProjectAction directly with proxied servlet objects and
 * calling the permission, config and association utilities. Rows are seeded with the base class's
 * SQL helpers, whose keys all come from the SDP_SEQ sequence, so the tests expect a new account's
 * only site to be the account id plus one. projectPage sets the current user and the account on
 * the test thread itself, so clear resets both after every test.
 */
package com.calvodex.servicedesk.project;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mail.MailStandIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.action.MSPProjectAction;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.test.WebAppTestBase;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectsTest extends WebAppTestBase {

	@AfterEach
	void clear() {
		// projectPage sets these thread-locals directly on the test thread, and no sign-in filter
		// clears them here, so a value left over would leak into the next test.
		ServiceDeskUtil.clearCurrentUser();
		AccountThreadLocal.setAccountId(null);
	}

	/**
	 * getAttribute and getParameter both read values, and setAttribute writes to it, so one map
	 * holds both the request's parameters and its attributes. getSession returns the "session"
	 * entry whatever its argument. Every other method throws an AssertionError that carries its
	 * name, so a servlet call the tests do not expect fails the test and names that method.
	 */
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
		// The session proxy reads and writes the caller's session map, so the test can compare the
		// whole map after the call. values must already hold "ProjectForm", because execute takes
		// the form from there.
		values.put("session", proxy(HttpSession.class, session));
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("success", "/project/Project.html", false));
		ServiceDeskUtil.setCurrentUser(userId);
		// 0 is the value the sign-in filter sets when a request has no accountId parameter.
		AccountThreadLocal.setAccountId(0L);
		// The values proxy also serves as the response; any response method the action calls falls
		// through to the AssertionError branch.
		return new MSPProjectAction().execute(mapping, (ProjectForm) values.get("ProjectForm"), proxy(HttpServletRequest.class, values), proxy(HttpServletResponse.class, values));
	}

	@Test
	void addingAProjectOverHttpBindsTheRequestAccountAndMailsTheOwner() throws Exception {
		long acc = newAccount("Acc", "Site");
		Reply reply = call("POST", "/Project.do?submitaction=AddNew&title=Roll-out&accountId=" + acc, null, ADMIN);
		assertEquals(200, reply.status, reply.body);
		// MAX picks the newest project with this title, so a row left by an earlier add with the
		// same title is not read.
		Object projectId = sql("SELECT MAX(PROJECTID) FROM ProjectDetails WHERE TITLE = 'Roll-out'");
		assertEquals(acc, sql("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = ?", projectId));
		// Each sent message is an array of recipient, subject and body. The last one is expected
		// to go to the administrator and to name the project id and the account Acc<acc>.
		assertArrayEquals(new String[]{"administrator@localhost", "Project added: Roll-out", "The project Roll-out (" + projectId + ") of Acc" + acc + " has been added."}, MailStandIn.sentMessages.get(MailStandIn.sentMessages.size() - 1));
	}

	@Test
	void theSeededRequesterAddsProjectsInTheirAccount() throws Exception {
		assertEquals(200, call("GET", "/Project.do?submitaction=NewProject", null, GUEST).status);
		assertEquals(200, call("POST", "/Project.do?submitaction=AddNew&title=Guest-plan", null, GUEST).status);
		// No accountId is sent, yet the guest's project is expected to be mapped to account 1.
		assertEquals(1L, sql("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = (SELECT MAX(PROJECTID) FROM ProjectDetails WHERE TITLE = 'Guest-plan')"));
	}

	@Test
	void projectPagesPutTheProjectsAccountInTheSessionAndARequestersOwnForNewOnes() throws Exception {
		long acc = newAccount("Acc", "Site"), tech = newUser("u", true, acc), requester = newUser("u", false, acc), p = newProject(acc, tech), wo = id();
		sql("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (?, 'Printer')", wo);
		sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (?, ?)", wo, acc);
		sql("INSERT INTO ProjectWorkOrders (WORKORDERID, PROJECTID) VALUES (?, ?)", wo, p);
		ProjectForm form = new ProjectForm();
		form.setProjectid(p);
		Map<String, Object> values = new HashMap<String, Object>(Map.of("submitaction", "ViewProject", "ProjectForm", form)), session = new HashMap<String, Object>();
		assertEquals("/project/Project.html", projectPage(tech, values, session).getPath());
		// The session is expected to hold exactly these two keys, so any other attribute the view
		// writes to the session would fail this check.
		assertEquals(Map.of("WF_ACCOUNTID", "" + acc, "WF_PROJECTREQUEST_ACCOUNTID", "" + acc), session);
		assertEquals("Acc" + acc, values.get("ProjectAccountName"));
		assertEquals("Project" + p, form.getTitle());
		// Only the account's single site, acc + 1 named Site<acc + 1>, is expected among the
		// project's sites.
		assertEquals(Map.of(acc + 1, "Site" + (acc + 1)), values.get("projectSites"));
		assertEquals(acc, ((DataObject) values.get("associatedRequests")).getFirstValue("WorkOrderAccountMapping", "ACCOUNTID"));
		// Running getModifiedQuery again on its own output must still leave one join, so the join
		// is not added twice.
		SelectQuery joined = ProjectRequestAssociationUtil.getInstance().getModifiedQuery(new SelectQueryImpl(Table.getTable("WorkOrder")));
		assertEquals(1, ProjectRequestAssociationUtil.getInstance().getModifiedQuery(joined).getJoins().size());
		// A technician opening a new project keeps the session's account 7; a requester's
		// NewProject replaces it with the requester's own account.
		session.put("WF_ACCOUNTID", "7");
		projectPage(tech, new HashMap<String, Object>(Map.of("submitaction", "NewProject", "ProjectForm", new ProjectForm())), session);
		assertEquals("7", session.get("WF_ACCOUNTID"));
		projectPage(requester, new HashMap<String, Object>(Map.of("submitaction", "NewProject", "ProjectForm", new ProjectForm())), session);
		assertEquals("" + acc, session.get("WF_ACCOUNTID"));
	}

	@Test
	void requestersOfOtherAccountsReachAProjectOnlyAsMembers() throws Exception {
		long acc = newAccount("Acc", "Site"), other = newAccount("Acc", "Site"), tech = newUser("u", true, acc), p = newProject(acc, tech);
		long outsider = newUser("u", false, other), insider = newUser("u", false, acc);
		ProjectPermissionUtil util = ProjectPermissionUtil.getInstance();
		// The outsider's account differs from the project's, so without membership even viewing is
		// refused.
		assertFalse(util.isUserPermittedTo(outsider, "ViewProject", p, null, outsider));
		newMember(p, outsider);
		// Membership grants viewing only; editing stays refused.
		assertTrue(util.isUserPermittedTo(outsider, "ViewProject", p, null, null));
		assertFalse(util.isUserPermittedTo(outsider, "EditProject", p, null, null));
		// A requester of the project's own account is expected to be refused viewing when the last
		// argument is null, yet allowed to edit when it is their own id.
		assertFalse(util.isUserPermittedTo(insider, "ViewProject", p, null, null));
		assertTrue(util.isUserPermittedTo(insider, "EditProject", p, null, insider));
	}

	@Test
	void sitesAndAssociationsFollowTheProjectAccount() throws Exception {
		long acc = newAccount("Acc", "Site"), other = newAccount("Acc", "Site"), requester = newUser("u", false, acc), tech = newUser("u", true, acc);
		Map<Long, String> sites = new HashMap<Long, String>();
		MSPProjectConfigUtil config = MSPProjectConfigUtil.getInstance();
		// A project of another account adds no sites to the map; a project of the requester's
		// account adds its one site.
		config.getAllSitesForRequesters(sites, newProject(other, null), requester);
		assertTrue(sites.isEmpty());
		config.getAllSitesForRequesters(sites, newProject(acc, null), requester);
		assertEquals(Map.of(acc + 1, "Site" + (acc + 1)), sites);
		// The project below has no account, so the test expects its sites to come from the
		// thread's account, which is other.
		AccountThreadLocal.setAccountId(other);
		assertEquals(Map.of(other + 1, "Site" + (other + 1)), config.getSitesForTechnicians(newProject(null, null), 4L));
		ServiceDeskUtil.setCurrentUser(tech);
		// The current user is a technician of acc, so a project of acc is expected to show
		// associations, with URL fragments that carry acc.
		Map<String, Object> details = config.getProjectAssociationDetailsMap(newProject(acc, null));
		assertEquals(Map.of("canShowCreateAssociations", true, "newChangeURLPersistentAccount", "&persistentAccountId=" + acc + "&persistAccountID=false",
				"existingRequestsURLPersistentAccount", "&WF_PROJECTREQUEST_ACCOUNTID=" + acc), details);
		// For a project of another account only the false flag is expected.
		assertEquals(Map.of("canShowCreateAssociations", false), config.getProjectAssociationDetailsMap(newProject(other, null)));
		// A project of account 1 is expected to give the same map as acc, including the fragments
		// that name acc.
		assertEquals(details, config.getProjectAssociationDetailsMap(newProject(1L, null)));
	}

	@Test
	void projectAndTaskRunACustomMenuOfTheirAccount() throws Exception {
		long acc = newAccount("Acc", "Site"), p = newProject(acc, 4L), task = id();
		sql("INSERT INTO TaskDetails (TASKID, TITLE) VALUES (?, 'Check')", task);
		sql("INSERT INTO TaskAccountMapping (TASKID, ACCOUNTID) VALUES (?, ?)", task, acc);
		// ok turns ' into " before sending. The menu is created for account acc, and its new id
		// forms the run path.
		JSONObject menu = ok("POST", "/sdpapi/v2/actionmenu?OPERATION_NAME=ADD", "{'operation':{'details':{'name':'Notify','account':{'id':" + acc + "}}}}", ADMIN);
		String run = "/_execute_menu/" + menu.getJSONObject("operation").getJSONObject("details").get("id");
		// Running the menu on the project, and then on the task of the same account, is expected
		// to return that record under result.
		assertEquals("Project" + p, ok("POST", "/api/v3/projects/" + p + run, null, ADMIN).getJSONObject("result").getJSONObject("project").getString("title"));
		assertEquals("Check", ok("POST", "/api/v3/tasks/" + task + run, null, ADMIN).getJSONObject("result").getJSONObject("task").getString("title"));
	}
}
