/*
 * Answers whether a site name is already taken inside one account. It joins the sites
 * (SDOrganization) to their account mapping on ORG_ID = SITEID, then filters by account and name.
 * It can also drop the site being edited, so that saving a site under its own name is not counted
 * as a clash.
 */
package com.calvodex.sdpod.v3api.utils.site;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Site checks of the MSP edition: site names are unique within an account.
 */
public class MSPSiteValidationUtil {

	/**
	 * There is one shared instance, and the class keeps no other state.
	 */
	private static MSPSiteValidationUtil instance = new MSPSiteValidationUtil();

	public static MSPSiteValidationUtil getInstance() {
		return instance;
	}

	/** Whether another site of the account (not excludeSiteId, "" on add) has that name, in any case. */
	public boolean isDuplicateSiteName(String excludeSiteId, String siteName, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		// The inner join keeps only sites that have an AccountSiteMapping row, so a site not
		// mapped to any account never counts as a duplicate.
		query.addJoin(new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		Criteria crit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL));
		// A null or empty id means a new site, so nothing is excluded. Any other value must parse
		// as a long, or Long.valueOf throws NumberFormatException before the query runs.
		if (excludeSiteId != null && !"".equals(excludeSiteId)) {
			crit = crit.and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), Long.valueOf(excludeSiteId), QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(crit);
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}
}
