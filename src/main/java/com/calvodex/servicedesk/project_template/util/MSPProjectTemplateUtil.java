package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectTemplateUtil extends ProjectTemplateUtil {
	private static Logger logger = Logger.getLogger(MSPProjectTemplateUtil.class.getName());
	private static MSPProjectTemplateUtil mspProjectTemplateUtil 		= null;

	private static final String PROJ_TEMP_ASSOC_ACCS_LIST			= "PROJ_TEMP_ASSOC_ACCS_LIST";
	private static final String CHANGE_TEMP_ASSOC_ACCS_LIST			= "CHANGE_TEMP_ASSOC_ACCS_LIST";
	public static final String PROJECT		= "PROJECT";
	public static final String CHANGE		= "CHANGE";
	public static final String RELEASE		= "RELEASE";

	/**
	 * Lazily creates one shared instance. The method is synchronized so concurrent first calls
	 * cannot create two instances.
	 */
	public static synchronized MSPProjectTemplateUtil getInstance() throws Exception {
		if (mspProjectTemplateUtil == null) {
			mspProjectTemplateUtil = new MSPProjectTemplateUtil();
		}
		return mspProjectTemplateUtil;
	}

	/**
	 * Returns account JSON of available and associated accounts for the given template
	 */
	public JSONObject getTemplateAccountJSON(Long projTempID, String module) throws Exception {
		JSONObject projTempAccJSON = null;
		try {
			projTempAccJSON = new JSONObject();

			JSONArray available_accs   = new JSONArray();
			JSONArray associated_accs = new JSONArray();
			Boolean checkAll = true;

			Map allAccountsMap = AccountUtil.getInstance().getAllAccounts_ReadOnly();

			Iterator accountIter = allAccountsMap.keySet().iterator();

			// A template id of 0 skips the lookup, so every account is listed as available and
			// checkall stays true. A null id throws here, and the catch below turns that into a
			// logged failure.
			List accList = projTempID.equals(0L) ? new ArrayList() : getAccountsForTemplate(projTempID, module);

			// A template with no mapped accounts counts as global. All accounts then go to
			// available and checkall stays true.
			if(!accList.isEmpty()) {
				checkAll = false;
				while(accountIter.hasNext()) {
					Long accId = (Long)accountIter.next();
					String accName = (String)allAccountsMap.get(accId);

					JSONObject accJSON = new JSONObject();
					accJSON.put("id", accId);
					accJSON.put("name", accName);

					if(accList.contains(accId)) {
						associated_accs.put(accJSON);
					}
					else {
						available_accs.put(accJSON);
					}
				}
			}
			else {
				while(accountIter.hasNext()) {
					Long accId = (Long)accountIter.next();
					String accName = (String)allAccountsMap.get(accId);

					JSONObject accJSON = new JSONObject();
					accJSON.put("id", accId);
					accJSON.put("name", accName);

					available_accs.put(accJSON);
				}
			}

			projTempAccJSON.put("available_accounts", available_accs);
			projTempAccJSON.put("associated_accounts", associated_accs);
			projTempAccJSON.put("checkall", checkAll);
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in getting accounts JSON for project template {0}", projTempID);
			e.printStackTrace();
		}
		return projTempAccJSON;
	}

	/**
	 * Returns list of account id's for the given project template
	 */
	public List<Long> getAccountsForProjectTemplate(Long projTempID) throws Exception {
		return getAccountsForTemplate(projTempID, PROJECT);
	}

	/**
	 * Returns list of account id's for the given project, change or release template
	 */
	public List<Long> getAccountsForTemplate(Long projTempID, String module) throws Exception {
		List<Long> projectTemplateAccounts = null;

		String accountIdColumn = "ACCOUNTID";
		String cacheKey = null, templateTable = null, mappingTable = null, templateIdColumn = null;

		// Any module other than CHANGE or RELEASE, including null, uses the project template
		// tables.
		if(CHANGE.equals(module)) {
			cacheKey = CHANGE_TEMP_ASSOC_ACCS_LIST; 
			templateTable = "ChangeTemplate";
			mappingTable = "ChangeTempAccMapping";
			templateIdColumn = "TEMPLATEID";
		}
		else if (RELEASE.equals(module)) {
			cacheKey = "RELEASE_TEMP_ASSOC_ACCS_LIST";
			templateTable = "TemplateDefinition";
			mappingTable = "TemplateAccMapping";
			templateIdColumn = "TEMPLATE_ID";
		}
		else 				{ 	
			cacheKey = PROJ_TEMP_ASSOC_ACCS_LIST;
			templateTable = "ProjectTemplate";
			mappingTable = "ProjectTempAccountMapping";
			templateIdColumn = "PROJECTTEMPLATEID";
		}

		try {
			// Each module has its own cache key, so the same numeric id is never shared across
			// project, change and release templates.
			projectTemplateAccounts = (ArrayList)CacheUtil.getFromCache(cacheKey, projTempID);

			if(projectTemplateAccounts == null) {
				projectTemplateAccounts = new ArrayList<Long>();

				SelectQueryImpl sql = new SelectQueryImpl(new Table(mappingTable));
				sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
				sql.addJoin(new Join(mappingTable, "SDOrganization", new String[] { accountIdColumn }, new String[] { "ORG_ID" }, Join.INNER_JOIN));

				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
				sql.setCriteria(new Criteria(new Column(mappingTable, templateIdColumn), projTempID, QueryConstants.EQUAL));

				DataObject dob = DataAccessUtil.getInstance().get(sql);
				logger.log(Level.INFO, "Account DO for project template {0} is {1}", new Object[]{projTempID, dob});

				// A template with no mapping rows leaves the list empty. That empty list is still
				// cached, which records the template as global.
				if(!dob.isEmpty()) {
					Iterator iter = dob.getRows(mappingTable);

					while(iter.hasNext()) {
						Row projTempAccRow = (Row)iter.next();
						Long accountId = (Long)projTempAccRow.get(accountIdColumn);
						projectTemplateAccounts.add(accountId);
					}
				}

				//cache the template accounts
				List tables = new ArrayList();
				tables.add(templateTable);
				tables.add(mappingTable);
				// The cache entry is registered against both the template table and the mapping
				// table.
				CacheUtil.addToCache(cacheKey, projTempID, projectTemplateAccounts, tables);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in getting accounts for project template {0}", projTempID);
			e.printStackTrace();
			throw e;
		}
		return projectTemplateAccounts;
	}

	/**
	 * Returns a criteria for retrieving all the project templates applicable for the logged in user
	 */
	public Criteria getProjectTemplateScopeCriteria() throws Exception {
		return getTemplateScopeCriteria("ProjectTemplate", "PROJECTTEMPLATEID", "ProjectTempAccountMapping", "ACCOUNTID");
	}

	/**
	 * Returns a criteria for retrieving all the templates applicable for the logged in user
	 */
	public Criteria getTemplateScopeCriteria(String templateTable, String templateIdColumn, String mappingTable, String accountIdColumn) throws Exception {
		//For MSP, we need to get the list of template ids based on the requester account association
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(templateTable));
		subQuery.addSelectColumn(Column.getColumn(templateTable, templateIdColumn));

		Join join   = new Join(templateTable, mappingTable, new String[] {templateIdColumn}, new String[] {templateIdColumn}, Join.LEFT_JOIN);
		subQuery.addJoin(join);

		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		Long userAccountID = AccountUtil.getInstance().getRequesterAccount(loggedInUserID);

		Column accountIdColumnObj = Column.getColumn(mappingTable, accountIdColumn);
		
		//Criteria to retrieve all the global templates, along with those owned by the user's account
		Criteria scopeCri = new Criteria(accountIdColumnObj, null, QueryConstants.EQUAL);
		// A requester sees global templates plus those mapped to their own requester account.
		scopeCri = scopeCri.or(new Criteria(accountIdColumnObj, userAccountID, QueryConstants.EQUAL));

		if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)) {
			//If a logged in user is a technician, they can see all the templates associated with the technician's accounts
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
			// A technician also sees templates mapped to any of the accounts returned for the
			// technician.
			scopeCri = scopeCri.or(new Criteria(accountIdColumnObj, userAccounts.toArray(), QueryConstants.IN));
		}

		subQuery.setCriteria(scopeCri);

		DerivedColumn derivedCol = new DerivedColumn(templateIdColumn, subQuery);
		// Limits the template table to the ids the subquery returns, so this criteria applies to
		// queries on templateTable.
		return new Criteria(Column.getColumn(templateTable, templateIdColumn), derivedCol, QueryConstants.IN);
	}

	/**
	 * Returns true if the logged in user has permissions to view the given project template
	 */
	public boolean isUserAuthorizedToViewProjTemplate(Long projTempID) throws Exception {
		return isUserAuthorizedToViewTemplate(projTempID, PROJECT);
	}

	/**
	 * Returns true if the logged in user has permissions to view the given template
	 */
	public boolean isUserAuthorizedToViewTemplate(Long projTempID, String module) throws Exception {
		List<Long> tempAccounts = getAccountsForTemplate(projTempID, module);

		int accountsLen = tempAccounts.size();
		// An empty account list means the template is global and anyone may view it.
		if(accountsLen == 0) { 
			//the template is global
			return true;
		}
		else {
			Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
			Long userAccountID = AccountUtil.getInstance().getRequesterAccount(loggedInUserID);
			
			if(tempAccounts.contains(userAccountID)) {
           		 	//if account is associated to the template then requester associated with that account can view the template
				return true;
			}
			else if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)) {
				//If a logged in user is a technician, they can see all the templates associated with the technician's accounts
				ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
				
				// One shared account between the technician and the template is enough to grant
				// view. With no overlap the method reaches the final false.
				for(int itr=0; itr<accountsLen; itr++) {
					if(userAccounts.contains(tempAccounts.get(itr))) {
						return true;
					}
				}
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns a criteria for retrieving all the users who are applicable as members for the given project template
	 */
	public Criteria getProjectTemplateMemberCriteria(Long projectTemplateID) throws Exception {
		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();

		//Select only those users whose account is account of MSP org id
		Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL);

		List<Long> tempAccounts = getAccountsForProjectTemplate(projectTemplateID);

		int accountsLen = tempAccounts.size();
		// The member pool is widened only when exactly one account is mapped. With no accounts or
		// several, members come only from the MSP organization.
		if(accountsLen == 1) {
			Long projectTemplateAccountID = tempAccounts.get(0);
			//if the template belongs to a single account other than the MSP org, users of that account are included too
			if(!mspAccountID.equals(projectTemplateAccountID)) {
				accountCri = accountCri.or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectTemplateAccountID, QueryConstants.EQUAL));
			}
		}
		return accountCri;
	}

	/**
	 * Returns a criteria on SDUser.USERID that keeps only users whose RequesterAccountMapping row
	 * matches the member criteria above.
	 */
	public Criteria getAllowedProjectTemplateMembersCriteria(Long projectTemplateID) throws Exception {
		Criteria accountCri = getProjectTemplateMemberCriteria(projectTemplateID);

		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
		subQuery.setCriteria(accountCri);
		
		DerivedColumn dc = new DerivedColumn("USERID", subQuery);

		return new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.IN);
	}
}
