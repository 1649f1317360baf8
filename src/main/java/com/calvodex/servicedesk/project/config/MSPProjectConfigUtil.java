package com.calvodex.servicedesk.project.config;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.util.MSPProjectConfigUtilStub;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class MSPProjectConfigUtil extends ProjectConfigUtil implements MSPProjectConfigUtilStub {

	protected static MSPProjectConfigUtil mspProjectConfigUtil = null;
	private static Logger logger = Logger.getLogger(MSPProjectConfigUtil.class.getName());
	
	private static XSSEncoder xssEncoder = null;

	/**
	 * Lazy singleton guarded by the class lock; xssEncoder is reassigned on every call.
	 */
	public static synchronized MSPProjectConfigUtil getInstance() {
		if (mspProjectConfigUtil == null) {
			mspProjectConfigUtil = new MSPProjectConfigUtil();
		}
		xssEncoder = XSSEncoder.getInstance();
		return mspProjectConfigUtil;
	}
	
	/**
	 * Below function gets all the allowed sites for the requester for the specified project.
	 * Sites of the requester's account are added when the project has no account or belongs to the requester's account.
	 */
	public void getAllSitesForRequesters(Map sites, Long projectId, Long userId) throws Exception {
		Long userAccountID = AccountUtil.getInstance().getRequesterAccount(userId);
		Long projectAccountID = projectId != null ? getProjectAccountID(projectId) : null;
		// The requester must belong to an account, or equals throws. A null project account gives
		// false here.
		boolean isOwnAccountProject = userAccountID.equals(projectAccountID);
		// Sites are added only for projects with no account or with the requester's own account;
		// otherwise the map is left untouched.
		if(projectAccountID == null || isOwnAccountProject) {
			sites.putAll(AccountUtil.getInstance().getSitesForAccount(userAccountID));
		}
		
	}
	
	/**
	 * Below function gets the user's sites for the technicians wherein the sites selection is based on the project.
	 * That is, the sites belong to the account of the project, or to the account set in the thread local
	 * when no project account is found.
	 */
	public Map getSitesForTechnicians(Long projectId, Long userId) throws Exception {
		Long projectAccountID = projectId != null ? getProjectAccountID(projectId) : null;
		// With no project account, the account stored under key "1" in MSPThreadLocal is used.
		if(projectAccountID == null) {
			projectAccountID = getThreadLocalAccountinAddProject();
		}
		return AccountUtil.getInstance().getSitesForAccount(projectAccountID, userId);
	}

	public Long getProjectAccountID(Long projectId) throws Exception {
		Long accountID = null;
		if (projectId != null) {
			// Returns null when the project has no entry in the account map.
			accountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[] { projectId }).get(projectId);
		}
		return accountID;
	}
	
	public Long getThreadLocalAccountinAddProject() throws Exception{
		String accountIDStr = (String)MSPThreadLocal.get().get("1");
		// Throws NumberFormatException if no account is stored under key "1".
		return Long.valueOf(accountIDStr);
	}

	public HashMap<String, Object> getProjectAssociationDetailsMap(Long projectid) throws Exception {
		HashMap<String, Object> projectAssociationDetailsMap = new HashMap<>(3);
		AccountUtil accountUtil = AccountUtil.getInstance();
		Long projectAccountID = getProjectAccountID(projectid);
		Long mspAccountID = accountUtil.getMSPOrganization();
		
		boolean canShowCreateAssociations = false;
		boolean isProjectAccountAccessible = false;
		boolean isMSPAccountAccessible = accountUtil.isUserPermittedForAccount(mspAccountID, null,false);
		// For a project owned by the MSP organization, associations are shown without any access
		// check. isProjectAccountAccessible stays false, so the persisted account below falls
		// through to MSP or the first user account.
		if (mspAccountID.equals(projectAccountID)) {
			canShowCreateAssociations = true;
	    } else {
	        isProjectAccountAccessible = accountUtil.isUserPermittedForAccount(projectAccountID, null,false);
	    	canShowCreateAssociations = isProjectAccountAccessible || isMSPAccountAccessible ;
	    }
		
		projectAssociationDetailsMap.put("canShowCreateAssociations", canShowCreateAssociations);
		
		if (canShowCreateAssociations) {
			 // The New Change & Existing Requests URLs carry the account to persist.
			 // Priority order of persistent account for both these sections will be: Project Account, MSP Account and First Account in User Accounts List
			Long newChangePersistAccountID = null;
			if(isProjectAccountAccessible) {
				newChangePersistAccountID = projectAccountID;
			}
			else if(isMSPAccountAccessible) {
				newChangePersistAccountID = mspAccountID;
			}
			else {
				// The user's account list must be non-empty here.
				newChangePersistAccountID = accountUtil.getUserAccounts().get(0);
			}
			// For account 42 this gives "&persistentAccountId=42&persistAccountID=false".
			projectAssociationDetailsMap.put("newChangeURLPersistentAccount",
						"&persistentAccountId=" + newChangePersistAccountID + "&persistAccountID=false");
			projectAssociationDetailsMap.put("existingRequestsURLPersistentAccount",
						"&WF_PROJECTREQUEST_ACCOUNTID=" + newChangePersistAccountID);
	    }
		return projectAssociationDetailsMap;
	}


}
