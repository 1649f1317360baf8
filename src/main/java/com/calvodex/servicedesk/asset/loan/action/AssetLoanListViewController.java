package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller of the asset loan lists: the view LoanableAssets lists the assets not on loan, any other
 * view the loans. Request parameters: expireIn (days to the due date of open loans), productType
 * (type of a loanable asset) and site of the asset (-1 all, 0 none).
 */
public class AssetLoanListViewController extends SDTableRetrieverAction {

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		HttpServletRequest req = viewCtx.getRequest();
		String assetType = viewCtx.getModel().getViewName();
		Criteria criteria = getFilterCriteria(assetType, req.getParameter("expireIn"), req.getParameter("productType"), req.getParameter("product"), req.getParameter("site"));
		return "LoanableAssets".equals(assetType) ? getLoanableListViewSQ(criteria) : getLoanListViewSQ(criteria);
	}

	/** The assets that are not on an open loan, with their site. */
	public SelectQuery getLoanableListViewSQ(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ResourceLocation", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, "SiteDefinition", "assetSite", Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "ResourceId"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "AssetName"));
		query.addSelectColumn(Column.getColumn("assetSite", "NAME", "SiteName"));
		Criteria notLoaned = new Criteria(Column.getColumn("Resources", "RESOURCEID"), new DerivedColumn("RESOURCEID", getLoanedResourcesQuery()), QueryConstants.NOT_IN);
		query.setCriteria(APIFrameworkUtil.mergeCriteria(notLoaned, criteria));
		return query;
	}

	/** The loans with the department they are loaned to. */
	public SelectQuery getLoanListViewSQ(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Loan"));
		query.addJoin(new Join("Loan", "DepartmentDefinition", new String[]{"DEPARTMENTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Loan", "LOANID", "LoanId"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		query.addSelectColumn(Column.getColumn("Loan", "STATUS", "Status"));
		query.addSelectColumn(Column.getColumn("Loan", "DUEDATE", "DueDate"));
		query.setCriteria(criteria);
		return query;
	}

	/** The criteria of the filters: type of a loanable asset, days to the due date of a loan, site of the asset. */
	protected Criteria getFilterCriteria(String assetType, String expireIn, String productType, String product, String site) throws Exception {
		boolean loanable = "LoanableAssets".equals(assetType);
		String table = loanable ? "ResourceLocation" : "Loan";
		Criteria criteria = null;
		if (!loanable && expireIn != null && !expireIn.isEmpty()) {
			criteria = new Criteria(Column.getColumn("Loan", "STATUS"), "Loaned", QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("Loan", "DUEDATE"), System.currentTimeMillis() + Long.parseLong(expireIn) * 86400000L, QueryConstants.LESS_EQUAL));
		}
		if (loanable && productType != null && !productType.isEmpty()) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Resources", "RESOURCETYPEID"), Long.valueOf(productType), QueryConstants.EQUAL));
		}
		if (site != null && !"-1".equals(site)) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(table, "SITEID"), "0".equals(site) ? null : Long.valueOf(site), QueryConstants.EQUAL));
		}
		return criteria;
	}

	/** The ids of the assets on an open loan. */
	static SelectQuery getLoanedResourcesQuery() {
		SelectQuery loaned = new SelectQueryImpl(Table.getTable("LoanResources"));
		loaned.addJoin(new Join("LoanResources", "Loan", new String[]{"LOANID"}, new String[]{"LOANID"}, Join.INNER_JOIN));
		loaned.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
		loaned.setCriteria(new Criteria(Column.getColumn("Loan", "STATUS"), "Loaned", QueryConstants.EQUAL));
		return loaned;
	}
}
