/*
 * Builds the approver and request-detail queries for template approvals in which each template's
 * mapping is scoped to an account, and runs service approval inside a temporarily changed account
 * context. getTempConfiguredApproverSQ is the base query: template mappings left-joined to their
 * approval stages. getServiceApprovalSQForAccount and getNextApprovalLevelName build on it.
 * Templates in the default-workflow list are matched with a null account instead of the work
 * order's account, both here and in getRequestDetailsSQL. addServiceApproval saves both account
 * thread-locals and restores them in a finally block around the parent call.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class MSPRequestMLAUtil extends RequestMLAUtil
{
	private MSPRequestMLAUtil()
	{
	}

	/**
	 * Holds the single instance, created on the first getInstance call.
	 */
	private static MSPRequestMLAUtil mspRequestMLAUtil = null;

	private Logger logger = Logger.getLogger(MSPRequestMLAUtil.class.getName());

	public static MSPRequestMLAUtil getInstance()
	{
		if (mspRequestMLAUtil == null)
		{
			mspRequestMLAUtil = new MSPRequestMLAUtil();
		}
		return mspRequestMLAUtil;
	}

	/**
	 * Resolves the work order's account from the request id, so approvers come from the mapping
	 * row for that account.
	 */
	protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception
	{
		Long accId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		SelectQueryImpl servApprSQL = getServiceApprovalSQForAccount(templateId, accId);
		return DataAccessUtil.getInstance().get(servApprSQL);
	}

	protected String getServiceApproverMappingTable()
	{
		return "TempAccToApproveMapping";
	}

	protected String getStageIdColumnName()
	{
		return "STAGEID";
	}

	/**
	 * The inner join runs after the base query's left join, so template mappings with no approval
	 * stage, or stages with no EscalateToN entry, drop out of the result. Each approver row adds a
	 * user or org role per ESCALATETOID. The USERID sort key follows the STAGEID key set in the
	 * base query.
	 */
	public SelectQueryImpl getServiceApprovalSQForAccount(Long templateId,
			Long accId) throws Exception
	{
		SelectQueryImpl servApprSQL = getTempConfiguredApproverSQ(templateId,
				accId);
		Join escalateToNJoin = new Join("TempAccToApproveMapping",
				"EscalateToN", new String[] { "ESCALATETOID" },
				new String[] { "ESCALATETOID" }, Join.INNER_JOIN);
		servApprSQL.addJoin(escalateToNJoin);
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN",
				"ESCALATETOID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ORGROLEID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));

		servApprSQL.addSortColumn(new SortColumn(Column.getColumn(
				"EscalateToN", "USERID"), Boolean.TRUE));

		return servApprSQL;
	}

	/**
	 * Both the template id and the account id must match. A template in the default-workflow list
	 * ignores the passed account and is matched against a null ACCOUNTID.
	 */
	public SelectQueryImpl getTempConfiguredApproverSQ(Long templateId,
			Long accId) throws Exception
	{
		ArrayList defaultTemplates =  MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();
		if( defaultTemplates!=null && defaultTemplates.contains(templateId))
		{
			accId = null;
		}
		SelectQueryImpl tempConfiguredApproverSQ = new SelectQueryImpl(Table
				.getTable("ServiceTempAccMapping"));

		String[] mappColumn = new String[]
		{ "TEMPACCMAPID" };

		// A left join keeps the template's mapping row even when no stage is configured, with the
		// stage columns empty.
		tempConfiguredApproverSQ.addJoin(new Join("ServiceTempAccMapping",
				"TempAccToApproveMapping", mappColumn, mappColumn, Join.LEFT_JOIN));

		Criteria criteria = new Criteria(Column.getColumn(
				"ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accId,QueryConstants.EQUAL));
			

		tempConfiguredApproverSQ.setCriteria(criteria);

		tempConfiguredApproverSQ
				.addSortColumn(new SortColumn(Column.getColumn(
						"TempAccToApproveMapping", "STAGEID"), false));

		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn(
				"TempAccToApproveMapping", "ESCALATETOID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn(
				"TempAccToApproveMapping", "TEMPACCMAPID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn(
				"TempAccToApproveMapping", "STAGEID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn(
				"TempAccToApproveMapping", "STAGENAME"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn(
				"ServiceTempAccMapping", "TEMPACCMAPID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn(
				"ServiceTempAccMapping", "NOTIFICATIONID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn(
				"ServiceTempAccMapping", "ACCOUNTID"));

		return tempConfiguredApproverSQ;
	}

	/**
	 * Looks up the display name of the level after the last one reached. For example, if the last
	 * level value is 2, the map is read at key 3, and if no name is configured there the result is
	 * "level 3".
	 */
	public String getNextApprovalLevelName(Long requestId) throws Exception
	{
		RequestDetailsBean reqDetailsBean = super.getRequestDetailsBean(requestId);
		Long accId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		Long templateId = reqDetailsBean.getTemplateId();
		DataObject templateConfiguredApprsDO = DataAccessUtil.getInstance().
	    		get(getTempConfiguredApproverSQ(templateId,accId));
		HashMap<Integer, String> levelNames = MSPRequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId,templateConfiguredApprsDO);
		int lastLevelValue = super.getLastApprovalLevelValue(requestId);
		lastLevelValue ++;
		String apprLvlName = levelNames.get(lastLevelValue);
		if(apprLvlName == null)
		{
			apprLvlName = "level "+lastLevelValue;
		}
		return apprLvlName;
	}
	
	/**
	 * Only service requests are changed. The template's account mapping is joined with all its
	 * columns, and the existing criteria are narrowed to one account row.
	 */
	@Override
	public SelectQuery getRequestDetailsSQL(Long requestId) throws Exception
	{
		SelectQuery sql = super.getRequestDetailsSQL(requestId);
		if (MSPServiceCatalogUtil.getInstance().isServiceRequest(requestId))
		{
			Join tempJoin = new Join("RequestTemplate_List",
					"ServiceTempAccMapping", new String[]
					{ "TEMPLATEID" }, new String[]
					{ "TEMPLATEID" }, Join.LEFT_JOIN);
			sql.addJoin(tempJoin);
			sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "*"));
			
			Criteria crit = sql.getCriteria();
			Long templateId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
			ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();
			Long accId = null;
			// The account is looked up unless the template is in the list, as in
			// getTempConfiguredApproverSQ.
			if( defaultTemplates==null || !defaultTemplates.contains(templateId))
			{
				accId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
			}
			crit = crit.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accId,QueryConstants.EQUAL));
			sql.setCriteria(crit);
		}
		return sql;

	}
	
	/**
	 * For the parent call only, the account thread-local is set to 0 and the map's "1" entry is
	 * set to the work order's own account when woDO carries a WorkOrderAccountMapping row. The
	 * finally block puts back both previous values, even when the parent throws.
	 */
	@Override
    public void addServiceApproval(DataObject woDO, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception
    {
      Long accThdaccountid = AccountThreadLocal.getAccountId();
      Long mspThdaccountid = MSPThreadLocal.getAccountId();
      HashMap threadMap = MSPThreadLocal.get();
      try
      {
        AccountThreadLocal.setAccountId(Long.valueOf("0"));
        if (woDO.containsTable("WorkOrderAccountMapping"))
        {
          Row woRow = woDO.getRow("WorkOrderAccountMapping");
          Long dbAccountId = (Long)woRow.get("ACCOUNTID");
          threadMap.put("1", dbAccountId.toString());
          MSPThreadLocal.set(threadMap);
        }
        super.addServiceApproval(woDO, servApproversList, orgRolesList);
      }
      finally
      {
        AccountThreadLocal.setAccountId(accThdaccountid);
        threadMap.put("1", mspThdaccountid.toString());
        MSPThreadLocal.set(threadMap);
      }
    }
}
