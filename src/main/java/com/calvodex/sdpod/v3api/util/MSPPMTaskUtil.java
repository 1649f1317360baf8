/*
 * Adds account handling to scheduled-request (PM task) processing. The scheduled request query
 * joins SWorkOrderAccountMapping, and the built work order bean takes its account id from that
 * row. When the request has a template, the request's account must be among the template's
 * accounts. Otherwise the schedule is suspended and a ServiceDeskException carrying code 11001 is
 * thrown. That code is later turned into a localized entity message or a fallback log text. Under
 * an SCP license, the validation, the message mapping and the fallback text are skipped.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MSPRequestMaintenanceUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPPMTaskUtil extends PMTaskUtil {
	
	private static Logger logger = Logger.getLogger(MSPPMTaskUtil.class.getName());
	
	/**
	 * Error code set on the thrown exception and matched again in handleEntityMessageForError and
	 * getErrorLogMessage.
	 */
	public static final int PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR = 11001;
	
	/**
	 * Loaded only on the first getInstance call. A configured "PMTASK_UTIL" override is used when
	 * present, otherwise a plain instance. If the lookup throws, the error is logged and instance
	 * stays null.
	 */
	private static class ObjectHolder
	{
		public static MSPPMTaskUtil instance = null;
		
		static{
			MSPPMTaskUtil util;
			
			try {
				util = (MSPPMTaskUtil)ServiceDeskUtil.getUtilClassInstance("PMTASK_UTIL", null);
				if(util == null)
					util = new MSPPMTaskUtil();
				instance = util;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPPMTaskUtil:", e);
			}
		}
	}
	
	public static MSPPMTaskUtil getInstance()
	{
		return ObjectHolder.instance;
	}

	@Override
	public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
		SelectQueryImpl sq = super.getSReqSelectQuery(sReqID);
		// The inner join means that only scheduled requests with an account mapping row come back.
		Join j1 = new Join("SWorkOrder", "SWorkOrderAccountMapping", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN);
		sq.addJoin(j1);
		sq.addSelectColumn(Column.getColumn("SWorkOrderAccountMapping", "*"));
		return sq;
	}

	@Override
	protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {
		super.getModifiedBeanForSReq(sReqDO, woBean, templateFields);
		
		Long accountID = null;
		// The table is present only when the query returned a mapping row; without it the bean's
		// account is left unchanged.
		if(sReqDO.containsTable("SWorkOrderAccountMapping"))
		{
			Row accRow = sReqDO.getRow("SWorkOrderAccountMapping");
			accountID = (Long) accRow.get("ACCOUNTID");
		}
		
		if(accountID != null)
		{
			((MSPWorkOrder)woBean).setAccountID(accountID);
		}
	}
	
	protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO) throws Exception {
		if(ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		
		Row sWORow = sReqDO.getFirstRow("SWorkOrder");

		Long reqTemplateID = (Long) sWORow.get("TEMPLATEID");
		// A null or zero template id means there is no template, so there is nothing to check.
		if(reqTemplateID == null || reqTemplateID.equals(0l))
			return;
		
		Long accountId = (Long) sReqDO.getFirstValue("SWorkOrderAccountMapping", "ACCOUNTID");
		ArrayList templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(reqTemplateID);
		// A null account list skips the check; otherwise the request's account, possibly null,
		// must be in it.
		if(templateAccounts != null && !templateAccounts.contains(accountId))
		{
			handleMaintenanceException(sReqID, PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR, "Account is not associated to Template");
		}
	}
		
	protected void handleMaintenanceException(Long sReqID, int errorCode, String exceptionMsg) throws Exception
	{
		// The schedule is suspended before the exception is raised, so the suspension happens even
		// though the caller only sees the thrown error.
		MSPRequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, exceptionMsg);
		ServiceDeskException exception = new ServiceDeskException(exceptionMsg);
		logger.log(Level.SEVERE, exception.getMessage());
		exception.setErrorCode(errorCode);
		throw exception;
	}
	
	public void handleEntityMessageForError(EntityMessages em, int errorCode)
	{
		if(ServiceDeskUtil.isSCPLicense()) {
			return;
		}

		if(errorCode == PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR)
		{
			em.addLocalizedMesasge(MessageType.FAILED, "msp.srequest.execute.failure.template.account.not.associated");
		}
	}

	@Override
	public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {
		// The parent's message takes priority; this class only fills in text when the parent
		// returned null.
		identifiedErrorMsg = super.getErrorLogMessage(sReqID, errorCode, identifiedErrorMsg);

		if(ServiceDeskUtil.isSCPLicense()) {
			return identifiedErrorMsg;
		}
		
		if(identifiedErrorMsg == null) 
		{
			if(errorCode == PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR)
			{
				// For example, sReqID 42 yields "...scheduled request id 42. Account is not
				// associated to Template".
				return "Can't create request from the defined scheduled request id "+sReqID.toString()+". Account is not associated to Template";
			}
		}
		
		return identifiedErrorMsg;
	}
}
