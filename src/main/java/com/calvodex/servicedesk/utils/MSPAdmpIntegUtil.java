/*
 * Narrows a list of domains first to those tied to an MSP account, then to those that permit a
 * given action. getAllowedDomains reads domainNameList from authInfo and passes it through
 * filterDomainForMSP. It writes the result back into authInfo, then keeps each remaining domain
 * whose action list, looked up by DOMAIN_NAME in domainsVsActionList, passes
 * isActionAllowedForUser. filterDomainForMSP loads the account's DomainInfo rows and keeps the
 * domains whose names match, ignoring case.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAdmpIntegUtil extends AdmpIntegUtil  {
	private static Logger logger = Logger.getLogger(MSPAdmpIntegUtil.class.getName());
	private static MSPAdmpIntegUtil mspAdmpIntegUtil = null;
	/**
	 * Creates one shared instance on the first call and returns it afterwards.
	 */
	public static MSPAdmpIntegUtil getInstance() {
		if (mspAdmpIntegUtil == null) {
			mspAdmpIntegUtil = new MSPAdmpIntegUtil();
		}
		return mspAdmpIntegUtil;
	}
	public JSONArray getAllowedDomains(JSONObject authInfo, String action, HashMap additionalProps) {
		JSONArray mspFilteredDomains = new JSONArray();
		JSONArray filteredDomains = new JSONArray();
		try {
			JSONArray allowedDomainsArray = authInfo.getJSONArray("domainNameList");
			// accountId defaults to 0 when additionalProps has no accountId. A value that is
			// present must be a decimal String, otherwise the exception is caught below.
			Long accountId = Long.valueOf("0");
			if(additionalProps.get("accountId")!= null){
				accountId=Long.valueOf((String)additionalProps.get("accountId"));
			}
			mspFilteredDomains = filterDomainForMSP(accountId, allowedDomainsArray);

			// authInfo is changed in place: the caller's domainNameList is replaced by the
			// account-filtered list.
			authInfo.put("domainNameList", mspFilteredDomains);
			allowedDomainsArray = authInfo.getJSONArray("domainNameList");
			JSONObject domainActionsListObj = authInfo.getJSONObject("domainsVsActionList");

			for(int i=0; i<allowedDomainsArray.length(); i++){

				JSONObject domainObj = allowedDomainsArray.getJSONObject(i);
				String domain = domainObj.getString("DOMAIN_NAME");
				// Each domain needs a JSON-array string under its name in domainsVsActionList. A
				// missing key throws and ends the loop.
				JSONArray domainActionsList = new JSONArray(domainActionsListObj.getString(domain));

				if(isActionAllowedForUser(domainActionsList, action)){
					filteredDomains.put(domainObj);

				}
			}
		} catch (Exception e) {
			// On any exception the domains accepted so far are returned, and there may be none.
			logger.log(Level.INFO,"Exception in ADMP getAllowedDomains, authInfo: {0} and action :{1}",new Object[]{authInfo,action});
			e.printStackTrace();
		}
		return filteredDomains;
	}
	public JSONArray filterDomainForMSP(Long accountId,JSONArray allowedDomainsArray) throws Exception{		
		MSPDeskUtil mspdeskutil = MSPDeskUtil.getInstance();

		SelectQueryImpl sql = null;
		// The Long is unboxed for this test. Account 0 passes true as the third argument and any
		// other account passes false.
		if(accountId != 0){
			sql = mspdeskutil.getSqlToGetAllAdDomains(accountId, false, false);
		}else{
			sql = mspdeskutil.getSqlToGetAllAdDomains(accountId, false, true);			
		}
		DataObject accDomainObj = ResourcesUtil.getInstance().get(sql);		
		List accDomainList = new ArrayList();
		Iterator<Row> iter = accDomainObj.getRows("DomainInfo"); // NO I18N
		while (iter.hasNext()) {
			Row row = iter.next();
			// Names are lowercased here and below so that the match ignores case: "SALES.Local" in
			// DomainInfo keeps an allowed entry "sales.LOCAL".
			accDomainList.add(((String) row.get("DOMAINNAME")).toLowerCase()); // NO I18N			
		}

		JSONArray mspFilteredDomains  = new JSONArray();
		// Keeps the order and the JSON objects of allowedDomainsArray and drops entries that are
		// not in the account's list.
		for(int i=0; i<allowedDomainsArray.length(); i++){
			JSONObject domainObj = allowedDomainsArray.getJSONObject(i);
			String domain = domainObj.getString("DOMAIN_NAME").toLowerCase();
			if(accDomainList.contains(domain)){
				mspFilteredDomains.put(domainObj);
			}																
		}
		return mspFilteredDomains;
	}
}
