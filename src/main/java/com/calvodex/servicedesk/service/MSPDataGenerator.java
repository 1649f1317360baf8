/*
 * Extends the base data generator so that work order and task queries also fetch account data, and
 * so that the field maps built on those queries expose account fields. getWorkorderSQL and
 * getTaskSQL add LEFT JOINs from each record through its account mapping table to
 * AccountDefinition. getWorkHash and getTaskHash add entries pointing at those joined columns, so
 * the maps and queries must be used together. The instance is created lazily on the first
 * getInstance call.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MSPDataGenerator extends DataGenerator
{
	private static MSPDataGenerator mspDataGenerator = null;

	public static MSPDataGenerator getInstance() throws Exception
	{
		// If the constructor throws, the stack trace is printed and null is returned; the next
		// call tries again.
		if (mspDataGenerator == null)
		{
			try
			{
				mspDataGenerator = new MSPDataGenerator();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return mspDataGenerator;
	}
	
	protected SelectQuery getWorkorderSQL(Long workorderID) throws Exception
	{
		SelectQuery sql = super.getWorkorderSQL(workorderID);
		// LEFT JOINs keep work orders that have no account mapping; their account columns come
		// back null.
		Join workOrderAccountMappingJoin = new Join("WorkOrder","WorkOrderAccountMapping" , new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sql.addJoin(workOrderAccountMappingJoin);
		sql.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
		Join accountDefinitionJoin = new Join("WorkOrderAccountMapping","AccountDefinition" , new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN);
		sql.addJoin(accountDefinitionJoin);
		sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		// PortalAccounts is joined, but none of its columns are added to the selection.
		Join portalAccountsJoin = new Join("AccountDefinition","PortalAccounts" , new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN);
		sql.addJoin(portalAccountsJoin);
		return sql;
	}

	protected SelectQuery getTaskSQL(Long taskID) throws Exception
	{
		SelectQuery sql = super.getTaskSQL(taskID);
		Join taskAccountMappingJoin = new Join("TaskDetails","TaskAccountMapping" , new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN);
		sql.addJoin(taskAccountMappingJoin);
		sql.addSelectColumn(Column.getColumn("TaskAccountMapping", "*"));
		Join accountDefinitionJoin = new Join("TaskAccountMapping","AccountDefinition" , new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN);
		sql.addJoin(accountDefinitionJoin);
		sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		return sql;
	}
	public HashMap getWorkHash() throws Exception
	{
		HashMap<String,List> workHash = super.getWorkHash();
		// Each value is a [column, table] pair, so "AccountName" resolves to ORG_NAME in
		// AccountDefinition, the table joined in getWorkorderSQL.
		workHash.put("AccountName", Arrays.asList("ORG_NAME","AccountDefinition")); 
		Vector addFlds = JobSheetUtil.getInstance().getAccountAdditionalFields();
		if(addFlds != null)
		{
			// Only the first element of the returned Vector is read, as a list of column names;
			// each name becomes both the key and the column, looked up in ACCOUNTCI.
			Vector column = (Vector)addFlds.get(0);
			for (int itr=0;itr<column.size();itr++)
			{
				String col = (String)column.get(itr);
				workHash.put(col,Arrays.asList(col,"ACCOUNTCI")); 
			}
		}	
		return workHash;
	}
	public HashMap getTaskHash() throws Exception
	{
		HashMap<String,List> taskHash = super.getTaskHash();
		// Tasks use the key "Account" rather than "AccountName", backed by the AccountDefinition
		// join added in getTaskSQL.
		taskHash.put("Account", Arrays.asList("ORG_NAME","AccountDefinition")); 
		return taskHash;
	}
	

}
