/*
 * Builds the loan registry query by asking the parent for it without a site, then adding the same
 * account and site joins as the loan list view. The three name columns and the borrowing account
 * id are selected and also added to GROUP BY. A site criterion is built from the site argument,
 * restricted for users with limited site access. The account from MSPThreadLocal is ANDed last.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAssetLoanRegistryController extends AssetLoanRegistryController {
    
    private static Logger logger = Logger.getLogger(MSPAssetLoanRegistryController.class.getName());
      
    @Override
    public SelectQuery getLoanRegistrySQ(String loanStatus, String site) throws Exception {
        
        // A null site keeps the parent from filtering by site; the site test is built below on
        // DepartmentDefinition.SITEID.
        SelectQuery sQuery = super.getLoanRegistrySQ(loanStatus, null);
        Long accID =  MSPThreadLocal.getAccountId();
               
        sQuery.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
        // Aliased copy keyed by the loan's site gives the asset's account, separate from the
        // unaliased mapping of the borrowing department.
        sQuery.addJoin(new Join("Loan","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},"Loan","assetAccSite",Join.INNER_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping","SDOrganization",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},"assetAccSite","assetAcc",Join.LEFT_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping","SDOrganization",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},"AccountSiteMapping","loanedAcc",Join.LEFT_JOIN));
        sQuery.addJoin(new Join("DepartmentDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},"DepartmentDefinition","loanedSite",Join.LEFT_JOIN));
        
        sQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID","LoanedAccountId"));
        sQuery.addSelectColumn(Column.getColumn("loanedAcc", "NAME", "loanedAccountName"));
        sQuery.addSelectColumn(Column.getColumn("loanedSite", "NAME", "loanedSite"));
        sQuery.addSelectColumn(Column.getColumn("assetAcc", "NAME", "AccountName"));
        
        // Each added select column is also grouped, alongside the account id selected as
        // LoanedAccountId.
        sQuery.addGroupByColumn(Column.getColumn("loanedAcc", "NAME"));
        sQuery.addGroupByColumn(Column.getColumn("loanedSite", "NAME"));
        sQuery.addGroupByColumn(Column.getColumn("assetAcc", "NAME"));
        sQuery.addGroupByColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"));
        
        
        
        // start of site restriction access
        Criteria cri = sQuery.getCriteria();
        Criteria siteCri = null;
        // Users with restricted access get a site test only for a site in their own site list.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Vector sites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
            
            if (!sites.isEmpty()) {
                // Stays 0 when site is null or "-1", so the check then asks whether 0 is among the
                // user's sites.
                Long siteLong = 0L;
                
                if (site != null && !"-1".equals(site)) {
                    // A non-numeric site string throws NumberFormatException here.
                    siteLong = new Long(site);
                }
                
                // Example: site "7" with user sites {3, 7} gives SITEID = "7"; with {3} no site
                // test is built.
                if (sites.contains(siteLong)) {
                    siteCri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), site, QueryConstants.EQUAL);
                }
            }
        } else {
            
            if (site != null && !"-1".equals(site)) {
                
                // "0" becomes a null value in the test; "-1" or null skips the site test.
                if ("0".equals(site)) {
                    site = null;
                }
                siteCri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), site, QueryConstants.EQUAL);
            }
        }
        
        // siteCri stays null when no branch built one.
        if (cri != null) {
            cri = cri.and(siteCri);
        } else {
            cri = siteCri;
        }
        
        sQuery.setCriteria(cri);
        
        // Null or 0 skips the account test; otherwise the borrowing department's account must
        // match.
        if (accID != null && accID != 0) {
            Criteria cr = sQuery.getCriteria();           
            cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false));
            sQuery.setCriteria(cr);
        }
        logger.log(Level.FINE, "registry List view msp query {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        
        return sQuery;
    }
    
}
