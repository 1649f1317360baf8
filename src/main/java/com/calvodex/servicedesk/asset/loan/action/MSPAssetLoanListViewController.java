/*
 * Extends the asset loan list views so the queries from the parent controller carry account names
 * and, when the thread has an account, only rows for that account. The loanable-asset query maps
 * each asset's site to an account through AccountSiteMapping and SDOrganization aliased assetAcc.
 * The loan query maps both the loan's site, aliased assetAccSite and assetAcc, and the borrowing
 * department's site, aliased loanedAcc and loanedSite. The account comes from MSPThreadLocal, and
 * each query is logged at FINE before and after the changes. Filter criteria for views other than
 * loanable assets apply the site on DepartmentDefinition.SITEID instead of passing it to the
 * parent.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAssetLoanListViewController extends AssetLoanListViewController {
    
    private static Logger logger = Logger.getLogger(MSPAssetLoanListViewController.class.getName());
      
    @Override
    public SelectQuery getLoanableListViewSQ(Criteria criteria) throws Exception {
        
        // The parent builds the base query first; the joins below attach to its SiteDefinition
        // table, so it must already be present.
        SelectQuery sQuery = super.getLoanableListViewSQ(criteria);
        logger.log(Level.FINE, "Loanable List view sdp query {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        Long accID =  MSPThreadLocal.getAccountId();
        
        sQuery.addSelectColumn(Column.getColumn("assetAcc", "NAME", "AccountName"));
        // INNER join: assets whose site has no account mapping drop out of the result.
        sQuery.addJoin(new Join("SiteDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
        // LEFT join aliased assetAcc, so a mapping without an SDOrganization row still yields the
        // asset with a null AccountName.
        sQuery.addJoin(new Join("AccountSiteMapping","SDOrganization",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},"AccountSiteMapping","assetAcc",Join.LEFT_JOIN));
        // Null or 0 means no account is bound to the thread, and the list is not narrowed by
        // account.
        if (accID != null && accID != 0) {
            Criteria cr = sQuery.getCriteria();
            if (cr != null) {
                // ANDed onto the parent's criteria so its filters still apply; without an existing
                // criteria the account test becomes the only one.
                cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false));
            } else {
                cr = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false);
            }
            sQuery.setCriteria(cr);
        }
        logger.log(Level.FINE, "Loanable List view msp query {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        
        return sQuery;
    }
    
    @Override
    public SelectQuery getLoanListViewSQ(Criteria criteria) throws Exception {
        
        SelectQuery sQuery = super.getLoanListViewSQ(criteria);
        logger.log(Level.FINE, "loaned List view {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        Long accID =  MSPThreadLocal.getAccountId();
        
        // This unaliased AccountSiteMapping belongs to the borrowing department's site; the
        // account filter and LoanedAccountId below refer to it.
        sQuery.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
        // A second, aliased copy of AccountSiteMapping keyed by Loan.SITEID gives the account of
        // the loaned asset's own site.
        sQuery.addJoin(new Join("Loan","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},"Loan","assetAccSite",Join.INNER_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping","SDOrganization",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},"assetAccSite","assetAcc",Join.LEFT_JOIN));
        
        sQuery.addJoin(new Join("AccountSiteMapping","SDOrganization",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},"AccountSiteMapping","loanedAcc",Join.LEFT_JOIN));
        // The department's SITEID is joined straight to SDOrganization to read the site name.
        sQuery.addJoin(new Join("DepartmentDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},"DepartmentDefinition","loanedSite",Join.LEFT_JOIN));
        
        sQuery.addSelectColumn(Column.getColumn("loanedAcc", "NAME", "loanedAccountName"));
        sQuery.addSelectColumn(Column.getColumn("loanedSite", "NAME", "loanedSite"));
        sQuery.addSelectColumn(Column.getColumn("assetAcc", "NAME", "AccountName"));
        sQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID","LoanedAccountId"));
        // Here the account test narrows on the borrowing department's account, not the asset's.
        if (accID != null && accID != 0) {
            Criteria cr = sQuery.getCriteria();
            if (cr != null) {
                cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false));
            } else {
                cr = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false);

            }
            sQuery.setCriteria(cr);
        }
        logger.log(Level.FINE, "Loanable List view msp query {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        
        return sQuery;
    }
    
        
    protected Criteria getFilterCriteria(String assetType, String expireIn, String productType, String product, String site) throws Exception {
        
        // Loanable assets keep the parent's own site handling unchanged.
        if("LoanableAssets".equals(assetType)) {
            return super.getFilterCriteria(assetType, expireIn, productType, product, site);
        }
        
        // The parent gets a null site so the site is applied only once, on the department, below.
        Criteria criteria = super.getFilterCriteria(assetType, expireIn, productType, product, null);
		
        // Example: site "5" adds SITEID = "5"; "-1" adds no site test; "0" builds the test with a
        // null value instead of "0".
        if (site != null && !"-1".equals(site)) {
            
            if ("0".equals(site)) {
                site = null;
            }
            
            Criteria siteCri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), site, QueryConstants.EQUAL);
            
            if (criteria != null) {
                criteria = criteria.and(siteCri);
            } else {
                criteria = siteCri;
            }
        }

        
        return criteria;
    }
    
}
