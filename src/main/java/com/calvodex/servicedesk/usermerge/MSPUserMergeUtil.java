/*
 * Adds an account column to the user-merge list view on top of UserMergeUtil. The query gains
 * account joins and the ORG_NAME column, each row's ORG_NAME is written into the user data under
 * the "account" key, and the header, key and width lists gain a matching entry. One shared
 * instance is built lazily through a holder class.
 */
package com.calvodex.servicedesk.usermerge;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPUserMergeUtil extends UserMergeUtil {

    private static Logger logger = Logger.getLogger(MSPUserMergeUtil.class.getName());
    
    //Preparing for lazy singleton instance
    private static class ObjectHolder {
        public static MSPUserMergeUtil instance=null;
        static {
            try {
                instance = (MSPUserMergeUtil) ServiceDeskUtil.getUtilClassInstance("USERMERGE_UTIL", null);
            }catch (Exception e) {
                logger.log(Level.SEVERE,"Unable to instantiate class for MSPUserMergeUtil:",e);
            }
            if (instance == null) {
                instance = new MSPUserMergeUtil();
            }
        }
    }
    
    public static MSPUserMergeUtil getInstance() {
        return ObjectHolder.instance;
    }
    
    public void modifyUserMergeListViewQuery(SelectQuery sql) throws Exception{
    	// Left joins keep users with no account mapping in the list; their ORG_NAME comes back
    	// null.
    	sql.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("RequesterAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("RequesterAccountMapping", "PortalAccounts", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"},Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
    }
    
    protected void userDataFieldConstruction(JSONObject userData, Column columnKey, HashMap rowValues, boolean encodeValues, boolean isGDPRCompliance) throws Exception {
        String tableName = columnKey.getTableAlias();
        String columnName = columnKey.getColumnName();
        Object value = rowValues.get(columnKey);
        // Only AccountDefinition.ORG_NAME is handled here; any other column adds nothing to
        // userData in this method.
        if(tableName.equals("AccountDefinition") && columnName.equals("ORG_NAME")){
        	if(isGDPRCompliance){
        		value = "-";
            }
        	populateUserDataObject(columnKey.toString(), value, userData, "String", true, encodeValues);
        }
    }
    
    @Override
    protected String getUserDataObjectKey(String tableColumn) throws Exception{
    	// ORG_NAME is matched by the column's string form and maps to "account"; every other
    	// column keeps the parent's key.
    	if(Column.getColumn("AccountDefinition", "ORG_NAME").toString().equals(tableColumn)){
    		return "account";
    	}
    	return super.getUserDataObjectKey(tableColumn);
    }
    
    @Override
    protected void modifyHeadersAndKeysList(ArrayList headerList, ArrayList keyList, ArrayList columnLenList)throws Exception{
    	super.modifyHeadersAndKeysList(headerList, keyList, columnLenList);
    	// The three lists are parallel, so the same index is used in each. Example: keys [name,
    	// email, department, phone] put "account" at 3, after department. With no department and
    	// four keys, it goes at 2. With fewer than two keys the index is negative and nothing is
    	// added.
    	int index = keyList.indexOf("department");
    	if(index == -1){
    		index = keyList.size() - 2; //No department column: insert before the last two entries
    	} else{
    		index = index+1;
    	}
    	if(index >= 0){
            keyList.add(index,"account");
            headerList.add(index ,"sdp.msp.common.account");
            columnLenList.add(index ,22);
    	}
    }

}
