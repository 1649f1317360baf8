/*
 * Builds the time-entry query behind the timesheets list view, and sets its sorting and search
 * criteria. fetchAndCacheSelectQuery turns request parameters into account ids, a view name and a
 * group column, then passes them through getSelectQuery to MSPBillingUtil. The group column is
 * kept in the HTTP session, so setSortColumn works it out the same way and sorts by it.
 * setCriteria hands SearchSortController the alias map that fetchAndCacheSelectQuery rebuilds.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MSPWorkLogViewController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(MSPWorkLogViewController.class.getName());

    /**
     * Built by initAliasMap on every fetchAndCacheSelectQuery call and read by setCriteria. It
     * stays null until the first fetch.
     */
    private HashMap alisesMap = null;

    /**
     * Get the time entry query for the timesheets list view.
     */
    public SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
        initAliasMap();
        String accIds = viewCtx.getRequest().getParameter("accIds");
        String dates = viewCtx.getRequest().getParameter("dates");
        Long accountIDs[] = null;
        // A missing or blank accIds leaves accountIDs null. Otherwise "12,34" becomes {12, 34}. An
        // empty or spaced entry, such as "12,,34" or "12, 34", makes the Long constructor throw
        // NumberFormatException, which leaves this method.
        if (accIds != null && !"".equals(accIds.trim())) {
            boolean result = false;
            String accountID[] = accIds.split(",");
            int len = accountID.length;
            accountIDs = new Long[len];
            for (int i = 0; i < len; i++) {
                accountIDs[i] = new Long(accountID[i]);
            }
        }
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String viewName = null;
        viewName = viewCtx.getRequest().getParameter("viewName");
        // A viewName parameter is saved as the user's preference only when a user id exists.
        if (viewName != null && userID != null) {
            ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "TIMESHEETS_VIEWNAME", viewName);
        }
        // For a known user the stored preference replaces the parameter, so a preference saved
        // earlier wins when no parameter is sent. If no preference is stored the result is null,
        // and the request attribute is tried, then "Billable Timesheets".
        if (userID != null) {
            viewName = ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(), "TIMESHEETS_VIEWNAME");
        }
        if (viewName == null) {
            viewName = (String) viewCtx.getRequest().getAttribute("viewName");
            if (viewName == null) {
                viewName = "Billable Timesheets";
            }
        }
        viewCtx.getRequest().setAttribute("viewName", viewName);
        String groupcolumn = viewCtx.getRequest().getParameter("groupby");
        HttpSession session = viewCtx.getRequest().getSession();
        // The order is the groupby parameter, then the session value, then "AccountName". Writing
        // the result back keeps the choice for later requests that omit groupby.
        if (groupcolumn == null) {
            String groupbyval = (String) session.getAttribute("groupcolumn");
            groupcolumn = groupbyval == null ? "AccountName" : groupbyval;
        }
        session.setAttribute("groupcolumn", groupcolumn);
        // The resolved view name, account ids, dates string and group column all go to
        // MSPBillingUtil.getTimeEntrySQL, which builds the actual query.
        return this.getSelectQuery(viewCtx, viewName, accountIDs, dates, groupcolumn);
    }

    private SelectQuery getSelectQuery(ViewContext viewCtx, String viewName, Long accountIDs[], String dates, String groupcolumn) throws Exception {
        HttpServletRequest req = viewCtx.getRequest();
        SelectQuery sqImpl = MSPBillingUtil.getInstance().getTimeEntrySQL("request", accountIDs, dates, viewName, groupcolumn);
        logger.log(Level.INFO, "worklogListViewQuery {0}", new Object[]{sqImpl});
        req.setAttribute("fromTimeEntry", "fromTimeEntry");
        return sqImpl;
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        // Uses the same resolution as fetchAndCacheSelectQuery, so both methods agree on the group
        // column for a request.
        String groupcolumn = viewCtx.getRequest().getParameter("groupby");
        HttpSession session = viewCtx.getRequest().getSession();
        if (groupcolumn == null) {
            String groupbyval = (String) session.getAttribute("groupcolumn");
            groupcolumn = groupbyval == null ? "AccountName" : groupbyval;
        }
        session.setAttribute("groupcolumn", groupcolumn);
        ArrayList<SortColumn> arrlist = new ArrayList<SortColumn>();
        // Only AccountName and SupportRep add a sort column, after super.setSortColumn has run.
        // Any other group value adds an empty list.
        if ("AccountName".equals(groupcolumn)) {
            arrlist.add(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME", "AccountName"), true));
        } else if ("SupportRep".equals(groupcolumn)) {
            arrlist.add(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"), true));
        }
        query.addSortColumns(arrlist);
    }

    /**
     * Rebuilt on each call. It maps the TECHNICIANID search key to the triple {ChargesTable,
     * TECHNICIANID, UserName}.
     */
    private void initAliasMap() throws Exception {
        alisesMap = new HashMap();
        alisesMap.put("TECHNICIANID", new String[]{"ChargesTable", "TECHNICIANID", "UserName"});
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        super.setCriteria(query, viewCtx);
        // Runs after super's criteria are set and passes alisesMap, which is null if no fetch has
        // happened yet.
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
    }


}
