/*
 * Adds account placeholders to webhook templates. getTokenLength recognises AccountName and the
 * account additional-field column names at the start of text before deferring to the parent.
 * getAutoCompleteMap adds $-prefixed entries for the same names. One instance is created lazily
 * under synchronization.
 */
package com.calvodex.servicedesk.webhook;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class MSPWebHookUtil extends WebHookUtil {
	
	private static MSPWebHookUtil mspwebHookUtil =null;
	
    public static synchronized MSPWebHookUtil getInstance() throws Exception{
    	if(mspwebHookUtil == null){
    		mspwebHookUtil = new MSPWebHookUtil();
    	}
    	return mspwebHookUtil;
    }
    
    @Override
    public int getTokenLength(String text) throws Exception{
    	int length = 0;
    	
    	// AccountName has 11 characters, so text such as "AccountName}" gives 11.
    	if(text.startsWith("AccountName")){
    		length = 11;
    	}else{
    		Vector addFlds = JobSheetUtil.getInstance().getAccountAdditionalFields();
        	if(addFlds != null){
        		// Row 0 of the additional-fields vector holds column names and row 1 holds their
        		// aliases.
        		Vector column = (Vector)addFlds.get(0);
        		for(int itr=0;itr<column.size();itr++){
        			String col=(String)column.get(itr);
        			// The longest matching column wins. With columns "Region" and "RegionCode",
        			// text starting "RegionCode" gives 10, not 6.
        			if(text.startsWith(col) && col.length() > length){
        				length = col.length();
        			}
        		}
        	}
    	}
    	// Zero means no account token matched, so the parent's length is used.
    	if(length == 0){
    		length=super.getTokenLength(text);
    	}
    	return length;
    }
    
    @Override
    public Map getAutoCompleteMap(HttpServletRequest request, String module) throws Exception{
    	Map autoCompleteMap=super.getAutoCompleteMap(request, module);
    	ResourceBundle bnd=ResourcesUtil.getInstance().getResourceBundle(request);
    	// The label is read from the resource bundle chosen for this request.
    	autoCompleteMap.put("$AccountName",bnd.getString("sdp.msp.common.account"));
    	
    	Vector addFlds = JobSheetUtil.getInstance().getAccountAdditionalFields();
    	
    	if(addFlds != null){
    		Vector column = (Vector)addFlds.get(0);
    		Vector alias = (Vector)addFlds.get(1);
    		
    		for(int itr=0;itr<column.size();itr++){
    			// Column and alias are read by the same index, so the alias row needs at least as
    			// many entries as the column row.
    			autoCompleteMap.put("$"+column.get(itr),alias.get(itr));
    		}
    	}
    	
    	return autoCompleteMap;
    }

}
