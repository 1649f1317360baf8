/*
 * Narrows the allowed values of a request approval's approver field to the request's account. The
 * parent's criteria are built first. Unless the AllowedUsers setting under ApprovalRestriction is
 * AllUsers, the handler resolves the request id from the API navigation info, looks up its account
 * and merges in an approver scoping criteria. Other fields keep the parent's criteria.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MSPRequestMLAHandler extends RequestMLAHandler {

	private Logger logger = Logger.getLogger(MSPRequestMLAHandler.class.getName());
	
	/**
	 * Only the static block assigns this, so getInstance returns the same eagerly built instance.
	 */
	private static MSPRequestMLAHandler requestMLAHandler = null;

    static {
        requestMLAHandler  = new MSPRequestMLAHandler();
    }

    public MSPRequestMLAHandler() {

    }

    public static MSPRequestMLAHandler getInstance() {

        return requestMLAHandler;
    }
    
    @Override
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
    	
    	
    	baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    	// Only the approver field is narrowed; every other referring field returns the parent's
    	// result.
    	if("approver".equals(referringField.getName())) {
    		String allowedUsers = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowedUsers", "ApprovalRestriction");
    		// With AllUsers, the parent's criteria are returned without account scoping.
    		if("AllUsers".equals(allowedUsers)) {
    			return baseCrit;
        	}
    		
    		//module-id
    		String entityName =  apiRequest.getEntityOrRelationshipName();
    		// The id is resolved from the navigation info using the entity or relationship name of
    		// the API request.
    		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
    		
    		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
    		// A request with no account keeps the parent's unscoped criteria.
    		if(accountId != null){
    			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit,MSPDeskUtil.getInstance().getApproverAccountScopingCriteria("request", accountId));    	
    		}
    	}
    	return baseCrit;
    }
    
}
