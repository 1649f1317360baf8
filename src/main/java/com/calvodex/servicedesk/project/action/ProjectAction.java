/*
 * Serves the project page through one Struts execute. An AddNew submit checks the title, stores
 * the project with its account mapping through addProject and sends the ProjectAdded notification;
 * the same request then goes on to display that new project. Display loads the ProjectDetails row,
 * checks the ViewProject permission and fills the form and request attributes. When the registered
 * ProjectConfigUtil is the MSP stub, it also attaches association details and the sites the page
 * offers. Each failure ends the request with an HTTP status and a null forward.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.MSPProjectConfigUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The project page. submitaction NewProject shows the new-project form, AddNew adds the project of
 * the form (mailing its owner) and shows it, ViewProject shows the project of the form's projectid.
 */
public class ProjectAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ProjectForm projectForm = (ProjectForm) form;
		String submit = request.getParameter("submitaction");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if ("AddNew".equals(submit)) {
			// A blank or whitespace-only title is refused with 400 before anything is stored;
			// addProject trims the title it saves.
			if (projectForm.getTitle() == null || projectForm.getTitle().trim().isEmpty()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The project needs a title");
				return null;
			}
			// The new id goes onto the form so the notification and the display below both work on
			// the stored project.
			projectForm.setProjectid(addProject(projectForm, request.getSession(), userId));
			NotificationContentForm.getInstance("Project").sendNotification("ProjectAdded", projectForm, userId);
		}
		// NewProject always shows a page with no project loaded, even if the form carries an id;
		// after AddNew this is the new project's id.
		Long projectId = "NewProject".equals(submit) ? null : projectForm.getProjectid();
		ProjectConfigUtil configUtil = ProjectConfigUtil.getInstance();
		if (projectId != null) {
			Row project = DBUtilities.getInstance().getTheFirstRow("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
			if (project == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return null;
			}
			// Checked after the existence test, so an unknown id gives 404 rather than 403; the
			// creator of a new project passes because isUserPermittedTo accepts the OWNERID.
			if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(userId, "ViewProject", projectId, null, null)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return null;
			}
			projectForm.setTitle(project.getString("TITLE"));
			projectForm.setDescription(project.getString("DESCRIPTION"));
			request.setAttribute("associatedRequests", ProjectRequestAssociationUtil.getInstance().getAssociatedRequests(projectId));
			if (configUtil instanceof MSPProjectConfigUtilStub) {
				request.setAttribute("associationDetails", ((MSPProjectConfigUtilStub) configUtil).getProjectAssociationDetailsMap(projectId));
			}
		}
		// Also runs when projectId is null, so a new-project form still gets its site choices;
		// technicians get a map from getSitesForTechnicians, while requesters have the empty map
		// filled in place.
		if (configUtil instanceof MSPProjectConfigUtilStub) {
			MSPProjectConfigUtilStub mspConfig = (MSPProjectConfigUtilStub) configUtil;
			Map sites = new LinkedHashMap();
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
				sites = mspConfig.getSitesForTechnicians(projectId, userId);
			} else {
				mspConfig.getAllSitesForRequesters(sites, projectId, userId);
			}
			request.setAttribute("projectSites", sites);
		}
		return mapping.findForward("success");
	}

	/**
	 * Adds the project with the user as its owner (a requester also as its requester), in the
	 * requester's account; a technician's project goes to the account of the request, else of the
	 * session (WF_ACCOUNTID), else to the MSP organisation.
	 */
	protected Long addProject(ProjectForm projectForm, HttpSession session, Long userId) throws Exception {
		AccountUtil accountUtil = AccountUtil.getInstance();
		boolean technician = ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
		// Technicians take the account held by MSPThreadLocal; requesters use their own requester
		// account and never reach the session fallback.
		Long accountId = technician ? MSPThreadLocal.getAccountId() : accountUtil.getRequesterAccount(userId);
		// Null and zero both mean no account; for example a technician with thread account 0 and
		// session WF_ACCOUNTID "12" stores the project under account 12.
		if (technician && (accountId == null || accountId == 0)) {
			Object sessionAccount = session.getAttribute("WF_ACCOUNTID");
			accountId = sessionAccount != null ? Long.valueOf(sessionAccount.toString()) : accountUtil.getMSPOrganization();
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row project = new Row("ProjectDetails");
		project.set("TITLE", projectForm.getTitle().trim());
		project.set("DESCRIPTION", projectForm.getDescription());
		project.set("OWNERID", userId);
		project.set("REQUESTERID", technician ? null : userId);
		project.set("CREATEDTIME", System.currentTimeMillis());
		dobj.addRow(project);
		Row accountRow = new Row("ProjectAccMapping");
		// The mapping row reuses the project row's PROJECTID so both rows are added in one
		// DataObject, and the id is read back from the project row after the add.
		accountRow.set("PROJECTID", project.get("PROJECTID"));
		accountRow.set("ACCOUNTID", accountId);
		dobj.addRow(accountRow);
		DataAccessUtil.getInstance().add(dobj);
		return project.getLong("PROJECTID");
	}
}
