package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Accounts of projects (ProjectAccMapping) and the account rules of their requesters and departments.
 */
public class MSPProjectUtil {

	private static MSPProjectUtil instance = new MSPProjectUtil();

	public static MSPProjectUtil getInstance() {
		return instance;
	}

	/** Project id to account id; projects without an account are left out. */
	public Map getProjectAccountDMap(Long[] projectIds) throws Exception {
		Map<Long, Long> accounts = new HashMap<Long, Long>();
		DataObject dobj = DataAccessUtil.getInstance().get("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectIds, QueryConstants.IN));
		for (Iterator<Row> it = dobj.getRows("ProjectAccMapping"); it.hasNext();) {
			Row row = it.next();
			accounts.put(row.getLong("PROJECTID"), row.getLong("ACCOUNTID"));
		}
		return accounts;
	}

	/** True when the user is a user (requester) of the account. */
	public boolean validateRequesterAndAccount(Long userId, Long accountId) throws Exception {
		return userId != null && accountId != null && DBUtilities.getInstance().getTheFirstRow("RequesterAccountMapping",
				new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL))) != null;
	}

	/** As above; with orMSPOrgUser a user of the MSP organisation also passes. */
	public boolean validateRequesterAndAccount(Long userId, Long accountId, boolean orMSPOrgUser) throws Exception {
		return validateRequesterAndAccount(userId, accountId) || orMSPOrgUser && validateRequesterAndAccount(userId, AccountUtil.getInstance().getMSPOrganization());
	}

	/** True when the department belongs to a site of the account. */
	public boolean validateAccountAndDepartment(Long deptId, Long accountId) throws Exception {
		return !DataAccessUtil.getInstance().get(accountDepartments(accountId, new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL))).isEmpty();
	}

	/** The department of the account with the name, or null. */
	public Long getDeptIDWithAccountIDandDeptName(Long accountId, String deptName) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(accountDepartments(accountId, new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL)));
		return dobj.isEmpty() ? null : dobj.getFirstRow("DepartmentDefinition").getLong("DEPTID");
	}

	private static SelectQuery accountDepartments(Long accountId, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.setCriteria(criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
		return query;
	}

	/**
	 * Limits a query over ProjectDetails to the projects of one account, or with accountId "0" (or
	 * none) to those of the current user's accounts; an SDAdmin then sees every project.
	 */
	public void modifyProjectScopeSQL(SelectQuery sql, String accountId) throws Exception {
		Column accountCol = Column.getColumn("ProjectAccMapping", "ACCOUNTID");
		Criteria scope;
		if (accountId != null && !"0".equals(accountId)) {
			scope = new Criteria(accountCol, Long.valueOf(accountId), QueryConstants.EQUAL);
		} else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return;
		} else {
			scope = new Criteria(accountCol, AccountUtil.getInstance().getUserAccounts().toArray(), QueryConstants.IN);
		}
		sql.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.INNER_JOIN));
		sql.setCriteria(sql.getCriteria() == null ? scope : sql.getCriteria().and(scope));
	}
}
