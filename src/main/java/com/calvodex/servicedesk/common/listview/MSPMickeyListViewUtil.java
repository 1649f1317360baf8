/*
 * Adapts list-view export for the MSP layer. Before delegating to MickeyListViewUtil's export, it
 * loads a per-thread map with the view name, account id and visibility flags, then clears that map
 * afterwards. getModifiedQuery reads the view name from the same thread-local map and adds an
 * account column to request views before passing the query on to super.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPMickeyListViewUtil extends MickeyListViewUtil {

    private static Logger logger = Logger.getLogger(MSPMickeyListViewUtil.class.getName());

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MSPMickeyListViewUtil mspMickeyListViewUtil = null;

    private MSPMickeyListViewUtil() throws Exception {

    }

    public static MSPMickeyListViewUtil getInstance() throws Exception {

        if(mspMickeyListViewUtil == null) {
            mspMickeyListViewUtil = new MSPMickeyListViewUtil();
        }

        return mspMickeyListViewUtil;
    }

    @Override
    public void export(HttpServletRequest req, HttpServletResponse res, String format, JSONObject stateData) throws Exception {

        String viewName  = stateData.optString("_VN");
        try{
            // When canExport rejects the view, nothing is exported and no error is raised. The
            // finally block still clears the thread-local map.
            if(canExport(viewName)){
                MSPThreadLocal.get();
                String accountId = req.getParameter("exportAccountId");
                // Without exportAccountId, key "1" holds "0".
                if(accountId == null) {
                    accountId = "0";
                }
                HashMap tempMap = new HashMap();
                tempMap.put("VIEWNAME", viewName);
                tempMap.put("1", accountId);
                boolean viewAll =true;
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                // SDAdmin keeps viewAll true. Any other user keeps it only while holding none of
                // the four scope roles, so holding ViewQueueReq alone stores false under key "14".
                if(!req.isUserInRole("SDAdmin")){
                    String[] viewScope = new String[]{"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};
                    for(int i=0;i<viewScope.length;i++){
                        viewAll  &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i] , userId);
                    }
                }
                tempMap.put("14", viewAll);
                tempMap.put("11", ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
                // Key "10" is set only for the exact view name RequestsView.
                if("RequestsView".equals(viewName)){
                    tempMap.put("10", "/RequestsView.cc");
                }
                MSPThreadLocal.set(tempMap);
                super.export(req,res, format, stateData);
            }
        }catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while setting class for exporting mickey list view: {0}", ex.getMessage());
            ex.printStackTrace();
            throw ex;
        } finally {
            // Runs on success, on rejection and on failure, so the map set for this export does
            // not stay on the thread.
            MSPThreadLocal.set(null);
        }
    }

    @Override
    public SelectQuery getModifiedQuery(SelectQuery listQuery) throws Exception{

        // Any exception while reading the thread-local map is logged and swallowed, so the query
        // still reaches super unchanged.
        try{
            String viewName = (String) MSPThreadLocal.get().get("VIEWNAME");
            // startsWith matches RequestsView and any view name that begins with it.
            if(viewName != null && viewName.startsWith("RequestsView")){
                listQuery.addSelectColumn(Column.getColumn("WorkOrderAccountMapping","ACCOUNTID", "AccountName"));
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured while getting modified query: {0}", e.getMessage());
            e.printStackTrace();
        }

        return super.getModifiedQuery(listQuery);
    }
}
