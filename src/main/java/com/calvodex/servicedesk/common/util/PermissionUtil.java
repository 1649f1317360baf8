/*
 * Answers project questions from the database and keeps no state beyond a static instance.
 * getProjectMembers filters ProjectMembers by project, and by role when a role name is given, then
 * collects the user ids. checkRoleTOPermisson tests for a ProjectRolePermissions row that pairs
 * the role with the permission.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Project members and the permissions of project roles.
 */
public class PermissionUtil {

	private static PermissionUtil instance = new PermissionUtil();

	public static PermissionUtil getInstance() {
		return instance;
	}

	/** User ids of the project's members, of the named project role only when one is given. */
	public ArrayList<Long> getProjectMembers(Long projectId, String roleName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL);
		if (roleName != null) {
			// The role's ROLEID is looked up in ProjectRoles by NAME and ANDed in, so a member
			// must match both project and role.
			crit = crit.and(new Criteria(Column.getColumn("ProjectMembers", "ROLEID"), DBUtilities.getInstance().getResultObject("ProjectRoles",
					new Criteria(Column.getColumn("ProjectRoles", "NAME"), roleName, QueryConstants.EQUAL), "ROLEID"), QueryConstants.EQUAL));
		}
		ArrayList<Long> members = new ArrayList<Long>();
		// Each matching row adds its USERID in turn; a user found in several rows is added once
		// per row, since nothing removes repeats.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("ProjectMembers", crit).getRows("ProjectMembers"); it.hasNext();) {
			members.add(it.next().getLong("USERID"));
		}
		return members;
	}

	public boolean checkRoleTOPermisson(Long roleId, String permission) throws Exception {
		// A null role id gives false without a query; otherwise the result is true when a row
		// matches both ROLEID and PERMISSION.
		return roleId != null && DBUtilities.getInstance().getTheFirstRow("ProjectRolePermissions", new Criteria(Column.getColumn("ProjectRolePermissions", "ROLEID"), roleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ProjectRolePermissions", "PERMISSION"), permission, QueryConstants.EQUAL))) != null;
	}
}
