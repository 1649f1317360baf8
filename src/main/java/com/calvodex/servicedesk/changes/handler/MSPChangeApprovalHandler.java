/*
 * Narrows the values offered for a change's approver and on-behalf approver fields to those scoped
 * to the account the change belongs to. These restrictions are added on top of whatever criteria
 * the parent change approval handler builds. One shared instance is handed out through getInstance
 * and is created on the first call. The override lets the superclass refine the base criteria
 * first, then merges in the account scoping, so both sets of restrictions apply together.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class  MSPChangeApprovalHandler extends ChangeApprovalHandler
{
	protected MSPChangeApprovalHandler() throws Exception
	{
		
	}
	
	/**
	 * Shared instance that stays null until the first getInstance call creates it.
	 */
	private static MSPChangeApprovalHandler changeApprovalHandler =  null;
	
	private Logger logger = Logger.getLogger(MSPChangeApprovalHandler.class.getName());
	
	/**
	 * 
	 * @return MSPChangeApprovalHandler
	 * @throws Exception
	 */
	public static MSPChangeApprovalHandler getInstance() throws Exception
	{
		if(changeApprovalHandler == null)
		{
			changeApprovalHandler = new MSPChangeApprovalHandler();
		}
		
		return changeApprovalHandler;
	}
	
	
	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception 
	{		
		// The parent's criteria is computed first, so the account restriction below is added to it
		// rather than replacing it.
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		
		// Only the two approver fields are scoped by account; every other referring field keeps
		// the parent's criteria unchanged.
		if("approver".equals(referringField.getName()) || "obo_approver".equals(referringField.getName()))
		{
			// The change id comes from the request's entity name and navigation info, and the
			// change's account is then looked up from that id.
			Long changeId = MultiLevelApprovalUtil.getInstance().getModuleId(apiRequest.getEntityOrRelationshipName(), apiRequest.navigationInfo);
			Long accountId = MSPDeskUtil.getInstance().getEntityAccountID("change", changeId);
			
			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit, MSPDeskUtil.getInstance().getApproverAccountScopingCriteria("change", accountId));
			
			logger.log(Level.FINE, "changeId :: {0}, accountId :: {1}, baseCrit :: {2}", new Object[]{changeId,accountId,baseCrit});
		}
		
		return baseCrit;
	}
}
