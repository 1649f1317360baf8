/*
 * Provides an account-aware version of the project request association helper. getModifiedQuery
 * left-joins the matching account mapping table onto a query over live or archived work orders.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPProjectRequestAssociationUtil extends ProjectRequestAssociationUtil {

	private static MSPProjectRequestAssociationUtil mspProjectRequestAssociationUtil = null;
	private static Logger logger = Logger.getLogger(MSPProjectRequestAssociationUtil.class.getName());
	
    /**
     * The holder class is initialised on the first getInstance call. It prefers the class
     * configured under PROJECT_REQUEST_ASSOCIATION_UTIL and falls back to this class. If an
     * exception is thrown, it is logged and the instance stays null.
     */
    private static class ObjectHolder {
        public static MSPProjectRequestAssociationUtil instance;
        static {
            try {
                instance = (MSPProjectRequestAssociationUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("PROJECT_REQUEST_ASSOCIATION_UTIL", null);
                if (instance == null) {
                    instance = new MSPProjectRequestAssociationUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPProjectRequestAssociationUtil:", e);
            }
        }
    }
    
	public static MSPProjectRequestAssociationUtil getInstance() {
		return ObjectHolder.instance;
    }
	
	
	public SelectQuery getModifiedQuery(SelectQuery qry) throws Exception {
        // account filter
		if(qry.getTableList().contains(Table.getTable("WorkOrder")) && !qry.getTableList().contains(Table.getTable("WorkOrderAccountMapping"))) {
			qry.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		}
		else if(qry.getTableList().contains(Table.getTable("Arc_WorkOrder")) && !qry.getTableList().contains(Table.getTable("Arc_WorkOrderAccountMapping"))) {
			qry.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		}
        // The query passed in is modified in place and returned.
        return qry;
    }
	
}
