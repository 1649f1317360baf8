/*
 * Finds the users who hold an organisation role for the account, site or department of a given
 * user. The user's entity id is looked up first through AccountUtil or ServiceDeskUtil. One query
 * over OrgRoleUserMapping, AaaUser, SDUser and DepartmentDefinition then fetches the holders, and
 * each holder becomes a small map of name, e-mail and department name.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Organisation roles: a role is held by users for one account, site or department (its associated
 * entity), e.g. the department head of the user's department.
 */
public class RoleUtils {

	private static RoleUtils instance = new RoleUtils();

	public static RoleUtils getInstance() {
		return instance;
	}

	/** The users holding the role for the user's own account, site or department: FIRST_NAME, EMAILID and DEPTNAME of each. */
	public List<Map<String, Object>> getAssociatedUsers(Long roleId, String roleName, String associatedEntity, Long userId) throws Exception {
		// associatedEntity is compared without regard to case, and any other value, null included,
		// falls through to the department. For example, "Site" calls getRequesterSite, while
		// "dept" calls getUserDeptID.
		Long entityId = "account".equalsIgnoreCase(associatedEntity) ? AccountUtil.getInstance().getRequesterAccount(userId)
				: "site".equalsIgnoreCase(associatedEntity) ? ServiceDeskUtil.getInstance().getRequesterSite(userId) : ServiceDeskUtil.getInstance().getUserDeptID(userId);
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		// A user with no such entity gets an empty, mutable list rather than null, so callers can
		// iterate without a check.
		if (entityId == null) {
			return users;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrgRoleUserMapping"));
		query.addSelectColumn(Column.getColumn("OrgRoleUserMapping", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		// These inner joins drop any mapping whose user has no AaaUser row or no SDUser row.
		query.addJoin(new Join("OrgRoleUserMapping", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		// The left join keeps holders who have no department; their DEPTNAME comes out null.
		query.addJoin(new Join("SDUser", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("OrgRoleUserMapping", "ORGROLEID"), roleId, 0).and(new Criteria(Column.getColumn("OrgRoleUserMapping", "ENTITYID"), entityId, 0)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		for (Iterator<Row> it = dobj.getRows("AaaUser"); it.hasNext();) {
			Row user = it.next();
			// getRow with a parent row finds the row joined to it, so the null checks below cover
			// a missing joined row.
			Row sdUser = dobj.getRow("SDUser", user);
			Row dept = sdUser == null ? null : dobj.getRow("DepartmentDefinition", sdUser);
			Map<String, Object> details = new HashMap<String, Object>();
			// Map keys are the upper-case column names, which callers must use to read the values.
			details.put("FIRST_NAME", user.get("FIRST_NAME"));
			details.put("EMAILID", sdUser == null ? null : sdUser.get("EMAILID"));
			details.put("DEPTNAME", dept == null ? null : dept.get("DEPTNAME"));
			users.add(details);
		}
		return users;
	}
}
