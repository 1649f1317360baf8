/*
 * Adapts its superclass's helpdesk settings for MSP use through one shared instance. Before
 * handing a helpdesk query to the superclass, it adds an inner join from AccountDefinition to
 * PortalAccounts, and it logs the SQL around that call. Both portal short-name methods check the
 * MSP license, then the SCP license, and fall back to the superclass only when neither holds.
 */
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPMDHSettings extends MDHSettings{
	
	private static MSPMDHSettings settings = null;
	
	private static Logger out = Logger.getLogger(MSPMDHSettings.class.getName());
	
	/**
	 * Lazily creates the single instance; synchronized, so concurrent first calls cannot each see
	 * null and build separate instances.
	 */
	public static synchronized MSPMDHSettings getInstance(){
		
    	if(settings == null){
    		settings = new MSPMDHSettings();
        }
        return settings;
	}
	
	@Override
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		
		List<Table> tableList = query.getTableList();
		// The join is added only when AccountDefinition is already queried and PortalAccounts is
		// not, so a second call on the same query adds no duplicate join.
		if(tableList.contains(Table.getTable("AccountDefinition")) && !tableList.contains(Table.getTable("PortalAccounts")) ) {
			Join portalAccJoin = new Join("AccountDefinition", "PortalAccounts", new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, Join.INNER_JOIN);
			query.addJoin(portalAccJoin);
	    }
		// Logging at FINE before and after the superclass call lets the two entries show what the
		// superclass changed in the query.
		out.log(Level.FINE,"MSP SQL Query START : {0}",RelationalAPI.getInstance().getSelectSQL(query));
		super.updateHelpdeskCriteria(query);
		out.log(Level.FINE,"MSP SQL Query END : {0}",RelationalAPI.getInstance().getSelectSQL(query));
	}
	
	@Override
	public String getPortalShortNameForHelpdesk() throws Exception{
		
		// The MSP check comes first, so it wins if both license checks report true.
		if(MDHLicense.isMSPLicense()){
			return "it";
		}
		else if(MDHLicense.isSCPLicense()){
			return "blank";
		}
		return super.getPortalShortNameForHelpdesk();
	}
	
	@Override
	public String getPortalShortNameForHelpdesk(Long helpdeskID) throws Exception{
		
		if(MDHLicense.isMSPLicense()){
			return "it";
		}
		else if(MDHLicense.isSCPLicense()){
			return "blank";
		}
		return super.getPortalShortNameForHelpdesk(helpdeskID);
	}
}
