/*
 * Adds account scoping to the request action utility through a lazily built singleton. Sites are
 * labelled with their accounts. Post-type rules for a site's account are loaded through a
 * per-account cache. Menu actions are joined to their account mapping, so addAccountDetailsToMenu
 * can tag each menu with an "accountid" that isMenuOfService then filters on.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestActionExecutionUtil extends RequestActionExecutionUtil {
	private static Logger logger = Logger.getLogger(MSPRequestActionExecutionUtil.class.getName());

	protected MSPRequestActionExecutionUtil() {

	}

	/**
	 * The holder is initialized on the first getInstance call. The lookup under
	 * "REQUEST_ACTION_EXECUTION_UTIL" falls back to this class when it returns null. If the lookup
	 * throws, the error is logged and getInstance returns null.
	 */
	private static class ObjectHolder {
		public static MSPRequestActionExecutionUtil instance;
		static {
			try {
				ServiceDeskUtil.getInstance();
				instance = (MSPRequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL",null);
				if (instance == null) {
					instance = new MSPRequestActionExecutionUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPRequestActionExecutionUtil:", e);// No I18N
			}
		}
	}

	public static MSPRequestActionExecutionUtil getInstance() {
		return ObjectHolder.instance;
	}
	
	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
		JSONArray rolesArray =new JSONArray();
		Iterator rolesIter=rolesTable.entrySet().iterator();
		while(rolesIter.hasNext())
		{
			JSONObject rolesJSON=new JSONObject();
			Map.Entry roleEntry =(Map.Entry)  rolesIter.next();
			// Roles SDAccountManager, SDPointOfContact and SDGuest are dropped, so {1=SDAdmin,
			// 2=SDGuest} yields [{"id":1,"text":"SDAdmin"}].
			if(!"SDAccountManager".equals(roleEntry.getValue()) && !"SDPointOfContact".equals(roleEntry.getValue()) && !"SDGuest".equals(roleEntry.getValue()))// No i18n
			{    
				rolesJSON.put("id", roleEntry.getKey());
				rolesJSON.put("text", roleEntry.getValue());	//No I18N
				rolesArray.put(rolesJSON);
			}
		}
		return rolesArray;
	}

	public Vector getSiteVector(Vector vec) throws Exception{
		// vec holds site ids as strings, and each i-th name is paired with the i-th id below, so
		// names must come back in vec's order. Site "North" of account "Retail" becomes "North [
		// Retail ]".
		Vector siteVector = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec); // No I18N 
		int i,siz;
		siz = siteVector.size();
		
		if(siz>0) {
			for(i=0;i<siz;i++) {
				String accName = AccountUtil.getInstance().getAccountName(AccountUtil.getInstance().getAccountForSite(Long.parseLong((String)vec.get(i))));
				String siteName = (String)siteVector.get(i);
				siteVector.set(i, siteName+" [ "+accName+" ]");
				
			}
		}
		return siteVector;
	}
	
	@Override
	public JSONObject getAutoActionEditObj(HttpServletRequest request) 
			throws Exception{
		JSONObject mainJson = super.getAutoActionEditObj(request);
		String action_id = request.getParameter("action_id");        //No I18N
		// The accounts mapped to this rule in Rule_ActionsAccountMapping go under the "accounts"
		// key of the superclass's JSON.
		JSONArray accountsArray = AccountUtil.getInstance().getAccMappingList("CustomTrigger",action_id,true,"Rule_ActionsAccountMapping","RULE_ID","ACCOUNTID");    //No I18N
		mainJson.put("accounts", accountsArray);    //No I18N
		return mainJson;
	}
	
	@Override
	public DataObject getActionTriggerDO(String module,Long siteId) 
			throws Exception
	{
		// Without a site there is no account to scope by, so the superclass result is used.
		if(siteId == null){
			return super.getActionTriggerDO(module,siteId);
		}
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		// The key is per module and account: "Request" with account 5 gives
		// "Request_AUTOACTIONS_5", so all sites of one account share an entry.
		DataObject actionTriggerDO = (DataObject)SDCacheUtil.getFromCache(module+"_AUTOACTIONS_"+accountId);    //No I18N
        if(actionTriggerDO == null){
    		try
    		{
    			SelectQueryImpl sq = createRuleSelectQuery(null);
    			String[] rule_ID = new String[] {"RULEID"};    //No I18N
    			String[] accRule_ID = new String[] {"RULE_ID"};    //No I18N
    			// The left join keeps rules that have no account mapping. Those match the null
    			// ACCOUNTID branch below and so apply to every account, along with the rules
    			// mapped to this account.
    			Join accJoin = new Join("RuleDefinition", "Rule_ActionsAccountMapping", rule_ID, accRule_ID, Join.LEFT_JOIN);    //No I18N
    			sq.addJoin(accJoin);
    			Criteria module_crit = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());    //No I18N
    			module_crit = module_crit.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "POST", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));    //No I18N
    			Criteria acc_crit = new Criteria(Column.getColumn("Rule_ActionsAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);   //No I18N    	
    			acc_crit = acc_crit.or(new Criteria(Column.getColumn("Rule_ActionsAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));   //No I18N
    			sq.setCriteria(module_crit.and(acc_crit));
    			actionTriggerDO = DataAccessUtil.getInstance().get(sq);
			    // Cache the result per account
    			List tableNames = new ArrayList();
    			tableNames.add("RuleDefinition");    //No I18N
    			tableNames.add("Rule_SelectQuery");    //No I18N
    			tableNames.add("Rule_ActionsMap");    //No I18N
    			tableNames.add("Rule_ExternalAction");    //No I18N
    			tableNames.add("Rule_ActionsAccountMapping");    //No I18N
    			// The entry is stored with the five tables the query reads. If the query throws,
    			// the trace is printed, nothing is cached and null is returned.
    			SDCacheUtil.addToCache(module+"_AUTOACTIONS_"+accountId, actionTriggerDO,tableNames);    //No I18N
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
        }
		return actionTriggerDO;
	}
	
	@Override
	protected Criteria getModuleCriteria()
	{
			Criteria existingCri = super.getModuleCriteria();
			return MSPDCCommonUtil.excludeUnimplementedMenus(existingCri);
	}
	
	@Override
	public JSONObject getAllMenuDetails() throws Exception{
		// The caller's MSPThreadLocal map is restored in finally, so only the superclass call sees
		// the {"1":"0"} map, even if that call throws.
		HashMap resources = MSPThreadLocal.get();
		try{
			HashMap accMap = new HashMap();
			accMap.put("1","0");
			MSPThreadLocal.set(accMap);
			return super.getAllMenuDetails();
		}finally {
			MSPThreadLocal.set(resources);
		}
		
	}
	@Override
	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception{
			SelectQueryImpl sq=super.getMenuItemsSelectQuery();
			String[] menuIdCols={"MENUID"};    //No I18N
			// The left join still returns menus that have no mapping. All mapping columns are
			// selected so addAccountDetailsToMenu can read ACCOUNTID.
			Join join1 = new Join("MenuAction","MenuActionAccountMapping",menuIdCols,menuIdCols,Join.LEFT_JOIN);    //No I18N
			sq.addJoin(join1);
			sq.addSelectColumn(Column.getColumn("MenuActionAccountMapping", "*"));
			return sq;
	}
	@Override
	public boolean isMenuOfService(JSONObject menuDetails,Long serviceId,Long accountId){
		boolean isMenuOfService = super.isMenuOfService(menuDetails, serviceId, accountId);
		// This only narrows the superclass result. With account 5, a menu tagged 7 is rejected,
		// while an untagged menu or a null account keeps the superclass answer.
		if(isMenuOfService && accountId!=null){
			if(menuDetails.has("accountid")){					//No I18N
				isMenuOfService =  accountId.equals(menuDetails.getLong("accountid"));				//No I18N
			}
		}
		return isMenuOfService;
	}

	public JSONObject addAccountDetailsToMenu(DataObject menuListDO,Row menuRow,JSONObject menuJSON) throws Exception{
		// The mapping row is optional. Without it no "accountid" is added, and isMenuOfService
		// treats the menu as untagged. The same menuJSON object is modified and returned.
		Row menuActionAccountMappingRow = menuListDO.getRow("MenuActionAccountMapping",menuRow);
		if(menuActionAccountMappingRow != null){
			menuJSON.put("accountid", menuActionAccountMappingRow.getLong("ACCOUNTID"));
		}
		return menuJSON;
	}
}
