/*
 * Extends the base request-links builder with extra actions for technicians who hold the
 * ModifyRequests role. A static block creates the shared instance once: it uses the configured
 * "LINKS_API_UTIL" class, or builds a plain instance if that lookup fails or returns null.
 * getRequestLinksDetails starts from the base link array and appends "associate_contract",
 * "set_billablility", "change_account" and "print_jobsheet" entries. Which entries it adds depends
 * on billing settings, the contract plan type, the work order's account mapping in the DataObject
 * and the request status.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPLinksAPIUtil extends LinksAPIUtil {
	private static final Logger LOGGER = Logger.getLogger(MSPLinksAPIUtil.class.getName());
	
	  private static MSPLinksAPIUtil util = null;
	  	  
	  static {
	    try {
	      ServiceDeskUtil.getInstance();
	      util =
	        (MSPLinksAPIUtil)ServiceDeskUtil.getUtilClassInstance("LINKS_API_UTIL", null);
	    } catch (Exception e) {
	      LOGGER.log(Level.SEVERE,"Exception while trying to get the instance of MSPLinksAPIUtil", e);
	    }
	  
	    // Covers both a thrown lookup and a null result, so getInstance has an instance to return
	    // once the class is loaded.
	    if (util == null) {
	      util = new MSPLinksAPIUtil();
	    }
	  } 
	   
	  public static synchronized MSPLinksAPIUtil getInstance() {
	    return util;
	  }
	   
	  protected MSPLinksAPIUtil(){}
	  
	  public JSONArray getRequestLinksDetails(Long woId,boolean isTech,Long userId,DataObject woDO,WorkOrder woBean) throws Exception{
		JSONArray requestLinks = super.getRequestLinksDetails(woId,isTech,userId,woDO,woBean);
		
		// Entries are added only when the base call produced an array and the current user is a
		// technician with ModifyRequests; otherwise the base result is returned unchanged.
		if (requestLinks != null && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
		{

			if ( MSPBillingUtil.getInstance().allowBillingContractChangeInRequest() )
			{
				if(MSPBillingUtil.getInstance().canAssociateBillingContractWithRoleCheck(woId))
				{
					addEntryForJSONObject("associate_contract", "post", requestLinks);
				}
			}
			
			Long accountContractId = null;
			
			if(woBean != null)
			{
				JSONObject contractObj = woBean.optJSONObject("accountcontract");
				if(contractObj != null)
				{
					try
					{
						// The contract id arrives as a string; a non-numeric value leaves the id
						// null, which skips the billability entry below.
						accountContractId = Long.parseLong(contractObj.getString("id"));
					}
					catch (NumberFormatException e) 
					{	
						accountContractId = null;
					}	
				}
			}
			
			if (accountContractId != null && accountContractId>0) //No I18N
			 {	
				String planType = MSPBillingUtil.getInstance().getPlanType(accountContractId);
				
				// Contracts on a "Fixed Charge" plan get no billability entry; any other plan
				// type, including null, gets one.
				if (!("Fixed Charge".equals(planType))) //No I18N
					addEntryForJSONObject("set_billablility", "post", requestLinks); 
			 }		

			Boolean mappingExists = woDO.containsTable("WorkOrderAccountMapping"); //No I18N
			
			// Offered when the work order has a mapped account, or always under an SCP license
			// even without a mapping.
			if((mappingExists && woDO.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID") != null) || ServiceDeskUtil.isSCPLicense()) //No I18N
			{
				addEntryForJSONObject("change_account", "post", requestLinks); //No I18N
			}
			
			Long reqStatusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
			// The jobsheet entry is hidden for pending statuses unless the global
			// "jobsheet"/"allow_anystatus" flag is true.
			if(!(HdServiceDeskUtil.getInstance().getIsPending(reqStatusId))
					|| ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("jobsheet", "allow_anystatus")) //No I18N
			{
				addEntryForJSONObject("print_jobsheet", "post", requestLinks); //No I18N
			}
		}	
	
		return requestLinks; 
	  }
}
