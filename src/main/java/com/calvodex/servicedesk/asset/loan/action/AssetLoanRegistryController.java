/*
 * Builds the list-view query of the loan registry: loans joined to their department and, through a
 * left join, to their loaned resources. Rows are grouped by department name and loan status, with
 * a count of resource ids per group. fetchAndCacheSelectQuery passes the request's loanStatus and
 * site parameters to getLoanRegistrySQ, which adds a status filter and an optional site filter.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

/**
 * Controller of the loan registry: the number of loaned assets per department and loan status.
 * Request parameters: loanStatus (Loaned, Returned; else both) and site of the assets (-1 all, 0 none).
 */
public class AssetLoanRegistryController extends SDTableRetrieverAction {

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return getLoanRegistrySQ(viewCtx.getRequest().getParameter("loanStatus"), viewCtx.getRequest().getParameter("site"));
	}

	public SelectQuery getLoanRegistrySQ(String loanStatus, String site) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Loan"));
		query.addJoin(new Join("Loan", "DepartmentDefinition", new String[]{"DEPARTMENTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
		// The left join keeps loans that have no LoanResources rows. COUNT of RESOURCEID skips
		// null ids, so such a loan adds nothing to its group's AssetCount.
		query.addJoin(new Join("Loan", "LoanResources", new String[]{"LOANID"}, new String[]{"LOANID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		query.addSelectColumn(Column.getColumn("Loan", "STATUS", "Status"));
		query.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID", "AssetCount").count());
		query.addGroupByColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		query.addGroupByColumn(Column.getColumn("Loan", "STATUS"));
		// Any other status value, null included, falls back to both statuses. For example,
		// loanStatus=Overdue lists Loaned and Returned, and no other status ever passes the
		// filter.
		boolean oneStatus = "Loaned".equals(loanStatus) || "Returned".equals(loanStatus);
		Criteria criteria = new Criteria(Column.getColumn("Loan", "STATUS"), oneStatus ? new String[]{loanStatus} : new String[]{"Loaned", "Returned"}, QueryConstants.IN);
		if (site != null && !"-1".equals(site)) {
			// Site "0" compares SITEID with null, for loans without a site. Any other value except
			// -1 must parse as a long; an empty or non-numeric site makes Long.valueOf throw
			// NumberFormatException while the query is built.
			criteria = criteria.and(new Criteria(Column.getColumn("Loan", "SITEID"), "0".equals(site) ? null : Long.valueOf(site), QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		return query;
	}
}
