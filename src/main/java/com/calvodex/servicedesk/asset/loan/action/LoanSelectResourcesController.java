/*
 * Builds the resource-picker query for a new loan: resources joined to their location and site,
 * plus a left join from the site to SDOrganization under the alias assetSite for the site name.
 * Rows are grouped per resource id and name, and the site name passes through a max aggregate so
 * each resource yields one row. Resources whose id is in the loaned-resources subquery of
 * AssetLoanListViewController are left out, and a site parameter narrows the list to one site.
 */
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

/**
 * Controller of the resource picker of a new loan: the assets not on loan, one row per asset with its
 * site; request parameter site narrows them to one site.
 */
public class LoanSelectResourcesController extends SDTableRetrieverAction {

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ResourceLocation", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		// SDOrganization rows are matched on ORG_ID equal to the SITEID. The left join keeps sites
		// with no such row, and their SiteName is then null.
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, "SiteDefinition", "assetSite", Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "ResourceId"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "AssetName"));
		// The max aggregate is needed because SiteName is not a group-by column. When a resource
		// has several locations, one site name is chosen per resource.
		query.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("assetSite", "NAME", "SiteName")));
		query.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addGroupByColumn(Column.getColumn("Resources", "RESOURCENAME"));
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), new DerivedColumn("RESOURCEID", AssetLoanListViewController.getLoanedResourcesQuery()), QueryConstants.NOT_IN);
		String site = viewCtx.getRequest().getParameter("site");
		// A null, empty or -1 site keeps all sites. The filter applies to ResourceLocation rows
		// before grouping, so a resource appears if any of its locations is in the given site.
		if (site != null && !site.isEmpty() && !"-1".equals(site)) {
			criteria = criteria.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), Long.valueOf(site), QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		return query;
	}
}
