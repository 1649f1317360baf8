/*
 * Scopes activity queries by account for the request and task modules.
 * addDefaultJoinsToSelectQuery adds the account mapping join before the parent's joins.
 * getMSPmoduleAccountCriteria then filters that mapping table's ACCOUNTID column. A nonzero
 * account id on the current thread restricts results to that one account. Otherwise users without
 * the SDAdmin role are limited to their readable accounts, and admins get a null criteria, meaning
 * no account filter.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPActivitiesUtil extends ActivitiesUtil {
	private static Logger logger = Logger.getLogger(MSPActivitiesUtil.class.getName());

	public static final String REQUEST = "request";
	
	public static final String TASK = "task";
	
	/**
	 * Resolved on first getInstance; falls back to a new instance when no "ACTIVITIES_UTIL"
	 * override exists, and leaves instance null if the lookup throws.
	 */
	private static class ObjectHolder
	{
		public static MSPActivitiesUtil instance = null;
		
		static{
			MSPActivitiesUtil util = null;
			
			try {
				util = (MSPActivitiesUtil)HdServiceDeskUtil.getUtilClassInstance("ACTIVITIES_UTIL", null);
				if(util == null)
					util = new MSPActivitiesUtil();
				instance = util;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPActivitiesUtil:", e);
			}
		}
	}
	
	public static MSPActivitiesUtil getInstance()
	{
		return ObjectHolder.instance;
	}
	
	@Override
	public void addDefaultJoinsToSelectQuery(String module, SelectQueryImpl sql) throws Exception {
		// "request" is matched ignoring case, while "task" must match exactly.
		if (REQUEST.equalsIgnoreCase(module)) {
			// The inner join drops requests with no account mapping.
			sql.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN));
		}
		else if(TASK.equals(module))
		{
			// The left join keeps tasks that have no account mapping.
			sql.addJoin(new Join("TaskDetails", "TaskAccountMapping", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
		}
		super.addDefaultJoinsToSelectQuery(module, sql);
	}

	public Criteria getMSPmoduleAccountCriteria(String module) throws Exception {
		Long accountId = AccountThreadLocal.getAccountId();
		Criteria accountCriteria = null;
		String tableName = null;
		if (REQUEST.equalsIgnoreCase(module)) {
			tableName = "WorkOrderAccountMapping";
		}
		else if(TASK.equals(module))
		{
			tableName = "TaskAccountMapping";
		}
		// Both null and 0 count as no selected account on the thread.
		if (accountId != null && !Long.valueOf(0).equals(accountId)) {
			accountCriteria = new Criteria(Column.getColumn(tableName, "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			// The user's read-only account collection is copied into a list so it can be passed as
			// an array to the IN criteria.
			ArrayList userAccounts = new ArrayList<>(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
			accountCriteria = new Criteria(Column.getColumn(tableName, "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN);
		}
		return accountCriteria;
	}
}
