/*
 * Hooks the v3 report API so that execute and execute_query calls first record the request's
 * account and site in per-user report properties, then run the parent's handling. Report scoping
 * is narrowed with folder and module restrictions. One instance is created on the first
 * getInstance call and reused.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.servicedesk.reports.data.MSPReportDataUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPReportAPIUtil extends ReportAPIUtil {

	private static Logger logger = Logger.getLogger(MSPReportAPIUtil.class.getName());
	static MSPReportAPIUtil mspReportAPIUtil = null;
	
	public static MSPReportAPIUtil getInstance(){
		if(mspReportAPIUtil == null){
			mspReportAPIUtil = new MSPReportAPIUtil();
		}
		return mspReportAPIUtil;
	}
	protected MSPReportAPIUtil(){
	}
	
	public APIResult handleOperation(APIRequest apiRequest) throws Exception{
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// Other operations go straight to the parent with no account or site handling.
		if("execute".equals(convenienceOperationName) || "execute_query".equals(convenienceOperationName)){
			JSONObject inputDataInputJSON = apiRequest.inputData.getInputJSON();
			try{
				Long siteID = null;
				Long accountID;
				// Account defaults to 0 when it is absent or there is no input JSON, while a
				// missing site leaves siteID null. Both are stored as text, so user 5 with no
				// input stores 0 under 5_accountId and null under 5_siteId.
				if(inputDataInputJSON != null){
					JSONObject accountJSON = inputDataInputJSON.optJSONObject("account");
					if(accountJSON != null){
						accountID = MSPProjectAndChangeAPIValidationUtil.getInstance().validateAndGetAccountID(accountJSON).longValue();
					}
					else{
						accountID = 0L;
					}
					JSONObject siteJSON = inputDataInputJSON.optJSONObject("site");
					if(siteJSON != null){
						siteID = MSPDeskUtil.getInstance().validateAndGetSiteID(siteJSON);
					}
				}
				else{
					accountID = 0L;
				}
				logger.log(Level.FINE,"accountID = {0}, siteID = {1}",new Object[]{String.valueOf(accountID), String.valueOf(siteID)});
				ReportUtil.getInstance().setUserReportProperties(apiRequest.userId + "_accountId", String.valueOf(accountID));
				ReportUtil.getInstance().setUserReportProperties(apiRequest.userId + "_siteId", String.valueOf(siteID));
			}
			catch(Exception ex){
				logger.log(Level.SEVERE,"Exception while handling Account, Site Placeholders in Query Report V3 API : ",ex);
				throw ex;
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	public Criteria getReportScopingCriteria(Long userId) throws Exception {
		// Each step wraps the previous criteria: first the parent scope, then the hidden-folder
		// exclusion, then the restricted-module filter.
		Criteria crit = super.getReportScopingCriteria(userId);
		crit = MSPReportDataUtil.getInstance().modifyCriteriaforReportFolders(crit);
		crit = CustomReportUtil.getInstance().getRestrictedModulesCriteria(crit);
		return crit;
	}

}
