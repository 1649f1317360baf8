/*
 * Extends the resource picker for loans so its query shows each asset's account name and, when the
 * request names an account, keeps only assets mapped to it. The account comes from the "accountId"
 * request parameter, not the thread. Asset sites are mapped to accounts through AccountSiteMapping
 * and SDOrganization aliased assetAcc, and the query is logged at FINE before and after.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPLoanSelectResourcesController extends LoanSelectResourcesController {
    
    /**
     * Registered under MSPAssetLoanRegistryController's logger name, so its output follows that
     * logger's level settings.
     */
    private static Logger logger = Logger.getLogger(MSPAssetLoanRegistryController.class.getName());
      
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // Read before the parent runs; a missing parameter yields null.
        String accountId = viewCtx.getRequest().getParameter("accountId");
        SelectQuery sQuery = super.fetchAndCacheSelectQuery(viewCtx);
        
        logger.log(Level.FINE, "lonable select List view {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        
        // The account name column goes through ServiceDeskUtil.addMaxAggregateFunction before it
        // is selected.
        Column accountNameColumn = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("assetAcc", "NAME", "AccountName"));
        
        sQuery.addSelectColumn(accountNameColumn);
        // INNER join drops assets whose site has no account mapping.
        sQuery.addJoin(new Join("SiteDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping","SDOrganization",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},"AccountSiteMapping","assetAcc",Join.LEFT_JOIN));
        // Null or "0" means no account was chosen, so every account's assets stay in the list;
        // otherwise the request string is compared as given.
        if(accountId !=null && !"0".equals(accountId)){
            Criteria cr = sQuery.getCriteria();           
            cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL, false));
            sQuery.setCriteria(cr);
        }
        logger.log(Level.FINE, "lonable select List view msp {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        
        return sQuery;
    }
    
}
