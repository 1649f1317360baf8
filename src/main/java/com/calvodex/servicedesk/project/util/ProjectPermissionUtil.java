package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;

/**
 * Who may do what on a project: SDAdmin always; the owner; the requester may view; members may view
 * and do what their project role permits; other technicians what their default project role permits.
 */
public class ProjectPermissionUtil {

	private static ProjectPermissionUtil instance = null;

	/** The class registered as "ProjectPermissionUtil", else this one. */
	public static synchronized ProjectPermissionUtil getInstance() throws Exception {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("ProjectPermissionUtil", null);
			instance = util == null ? new ProjectPermissionUtil() : (ProjectPermissionUtil) util;
		}
		return instance;
	}

	/** action is a project permission name (ViewProject, EditProject, ...); a null project means adding one. */
	public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (userId == null) {
			return false;
		}
		if (projectId == null || sdUtil.isUserContainsRole("SDAdmin", userId) || userId.equals(milestoneOwner) || userId.equals(taskOwner)) {
			return true;
		}
		boolean view = action.startsWith("View");
		Row project = DBUtilities.getInstance().getTheFirstRow("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
		if (project != null && (userId.equals(project.getLong("OWNERID")) || view && userId.equals(project.getLong("REQUESTERID")))) {
			return true;
		}
		Row member = DBUtilities.getInstance().getTheFirstRow("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL)));
		if (member != null) {
			return view || PermissionUtil.getInstance().checkRoleTOPermisson(member.getLong("ROLEID"), action);
		}
		if (!sdUtil.isTechnicianCheck(userId)) {
			return false;
		}
		Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
		return PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole, view ? "ViewAllProjects" : action);
	}

	/** The current user sees every project when their default project role has ViewAllProjects. */
	public boolean checkAccessForViewAllProjects() throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return PermissionUtil.getInstance().checkRoleTOPermisson(HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId), "ViewAllProjects");
	}

	/** Adds to the query over baseTableName the projects the user may see. */
	public void applyProjectRestriction(SelectQuery sql, Long userId, String baseTableName) throws Exception {
		Criteria crit = getProjectRestrictionCriteria(sql, userId, baseTableName);
		if (crit != null) {
			sql.setCriteria(sql.getCriteria() == null ? crit : sql.getCriteria().and(crit));
		}
	}

	/** Null when the user sees all projects; else the projects they own or are a member of. */
	protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception {
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userid) || userid.equals(ServiceDeskUtil.getInstance().getUserId()) && checkAccessForViewAllProjects()) {
			return null;
		}
		SelectQueryImpl sub = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		sub.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		sub.addJoin(new Join("ProjectDetails", "ProjectMembers", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.LEFT_JOIN));
		sub.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "OWNERID"), userid, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userid, QueryConstants.EQUAL)));
		return new Criteria(Column.getColumn(baseTableName, "PROJECTID"), new DerivedColumn("PROJECTID", sub), QueryConstants.IN);
	}
}
