/*
 * Adds account awareness to site handling. A referring_accounts operation lists, page by page, the
 * accounts mapped to one site through AccountSiteMapping. Creating an account's default site also
 * points that account's DEFAULTSITEID at the new site. Reads are scoped by the account-site
 * mapping, and site names in rule and problem workflow lists get the account name appended.
 * Authorization adds a site ownership check for SDAccountAdmin users.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Like;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSiteEntityHandler extends SiteEntityHandler
{
	private static Logger logger = Logger.getLogger(MSPSiteEntityHandler.class.getName());
	public MSPSiteEntityHandler(Entity entity)
	{
		super(entity);
	}
	/**
	 * Only the referring_accounts convenience operation is handled here; every other operation
	 * goes to the base handler.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception{
		String operation = apiRequest.convenienceOperationName;
		if("referring_accounts".equals(operation))
			return getReferringAccounts(apiRequest);
		return super.handleOperation(apiRequest);
	}
	
	private APIResult getReferringAccounts(APIRequest apiRequest)
	{
	    	EntityMessages em = new EntityMessages();
	    	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("referring_accounts");
	    	// A failure while building the list is logged and returned as a failure message inside
	    	// the response instead of being thrown, and in that case no data is set.
	    	try
	    	{
	    		er.setData(getReferringAccountsArray(apiRequest));
	    	}
	    	catch (Exception ex)
	    	{
	    		em.addFailure(ex);
	    		logger.log(Level.SEVERE,ex.getMessage(),ex);
	    	}
	    	er.addMessages(em);
	    	return new APIResult(er);
	}
	
	private JSONObject[] getReferringAccountsArray(APIRequest apiRequest) throws Exception
	{
		Long siteId=apiRequest.entityId;
		List<JSONObject> outputList = new ArrayList<JSONObject>();

		// A missing site id fails with 4007, and a null or JSON-null input body fails with 4001,
		// since JSONObject.NULL.equals also returns true for a plain null.
		if (siteId != null)
		{
			JSONObject inputJSON = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;

			if (!JSONObject.NULL.equals(inputJSON))
			{
				// A site id of 0 is replaced by null, so null, not 0, is what goes into the IN
				// criteria below.
				if (siteId == 0)
				{
					siteId = null;
				}

				ArrayList sites = new ArrayList();
				sites.add(siteId);
				SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
				// The inner join keeps only accounts that have a mapping row, and the criteria
				// limits those rows to the single site in the list.
				query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.INNER_JOIN));

				query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
				query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
				query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
				query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), sites.toArray(), QueryConstants.IN));

				// Paging, sorting and searching
				ListInfo listInfo = apiRequest.inputData.getListInfo();
				if (listInfo != null)
				{
					// Missing paging values default to start index 1 and 10 rows; for example, a
					// list info with only row_count 25 gives Range(1, 25).
					Integer row_count = listInfo.getRowCount();
					if (row_count == null)
					{
						row_count = 10;
					}

					Integer start_index = listInfo.getStartIndex();
					if (start_index == null)
					{
						start_index = 1;
					}

					query.setRange(new Range(start_index, row_count));
					// Sorting
					String sort_field = listInfo.getSortField();
					// Only id and name are sortable, both ascending; any other sort field leaves
					// the query unsorted.
					if ((sort_field != null) && (!sort_field.equals("")) && (sort_field.equals("id") || sort_field.equals("name")))
					{
						if (sort_field.equals("name"))
						{
							query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
						}
						else
						{
							query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_ID"), true));
						}
					}

					// Search Logic
					Rule searchRule = listInfo.getSearchRule();
					if (searchRule != null)
					{

						// The first search expression is cast to Like, and its right operand
						// becomes text that ORG_NAME must contain. It is ANDed onto the site
						// criteria, and an empty value adds nothing.
						Like searchCondition = (Like) searchRule.getExpressions().get(0);

						String searchValue = searchCondition.getRightOperand().toString();

						if ((searchValue != null) && (!"".equals(searchValue)))
						{
							query.setCriteria(query.getCriteria().and(
									new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), searchValue, QueryConstants.CONTAINS, false)));
						}
					}

				}
				else
				{
					// Without list info, the first 10 accounts are returned.
					query.setRange(new Range(1, 10));
				}

				DataObject dobj = DataAccessUtil.getInstance().get(query);
				if ((dobj != null) && (!dobj.isEmpty()) && (dobj.containsTable("AccountDefinition")))
				{
					Iterator<Row> rows = dobj.getRows("AccountDefinition");
					while (rows.hasNext())
					{
						Row accRow = rows.next();
						JSONObject json = new JSONObject();
						// Each account row becomes an object with id and name as strings; an empty
						// result leaves the output array empty.
						json.put("id", accRow.get("ORG_ID").toString());
						json.put("name", accRow.get("ORG_NAME").toString());
						outputList.add(json);
					}
				}
			}
			else
			{
				throw new SDPAPIException(4001);

			}
		}
		else
		{
			throw new SDPAPIException(4007);
		}
		return outputList.toArray(new JSONObject[outputList.size()]);
	}
	
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dob = super.convertToDO(apiRequest);
		// For a default-site creation, the navigation parent id is taken as the account id. That
		// account's row gets DEFAULTSITEID set to the new site's SITEID and is updated inside the
		// same data object.
		if (AccountAPIUtil.getInstance().isRequestForDefaultSiteCreation(apiRequest)) {
			Long accId = apiRequest.navigationInfo.getParentId();
			Object defSite = dob.getFirstValue("SiteDefinition", "SITEID");

			Row r = DBUtilities.getInstance().getTheFirstRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL));
			r.set("DEFAULTSITEID", defSite);
			dob.updateRow(r);
		}
		return dob;
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// With the context param udf_refer_entity_fields, the account field is included whatever
		// the base rules decide.
		if (inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("udf_refer_entity_fields")) {
			if ("account".equals(field.getName())) {
				return true;
			}
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	
	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		JSONArray list = super.getPartialData(valArr, fieldName);
		int size = list.length();
		// Each base entry is cast to EntityBeanObject and may have its name rewritten in place, so
		// the base array itself is returned.
		for (int i = 0; i < size; i++) {
			EntityBeanObject eob = (EntityBeanObject) list.get(i);
			handleAccNameAppend(eob);
		}

		return list;
	}
	
	private void handleAccNameAppend(EntityBeanObject entityJSON) throws Exception
	{
		APIRequest request = APIContext.getAPIRequest();
		try
		{
			// Names change only in the rule or problem_workflows entity groups, and only when the
			// thread's account id is exactly 0. Entries whose id is missing or reads null keep
			// their name.
			if ((request != null) && ("rule".equals(request.entity.getEntityGroup()) || "problem_workflows".equals(request.entity.getEntityGroup())))
			{
				boolean appendAccountName = false;
				Long accountID = AccountThreadLocal.getAccountId();
				if ((accountID != null) && (new Long(0L).equals(accountID))) 
				{
					appendAccountName = true;
				}
				
				String siteId = entityJSON.optString("id");
	
				if (appendAccountName && (siteId != null) && (!"null".equals(siteId)))
				{
					String siteName = entityJSON.getString("name");
					siteName = AccountUtil.getInstance().getAccAppendedName(siteName, siteId);
					entityJSON.put("name", siteName);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so a failed lookup leaves that name unchanged and
			// does not fail the list.
			logger.log(Level.SEVERE, "Exception occurred while appending Account for Site", e);
		}
	}
	

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// After base scoping, the account scope links SiteDefinition.SITEID to
		// AccountSiteMapping.SITEID and filters on ACCOUNTID.
		AccountAPIUtil.getInstance().applyAccountScopeForAPI(apiRequest, query, "SiteDefinition", "SITEID", "AccountSiteMapping", "SITEID", "ACCOUNTID");
	}
        
    @Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		boolean authorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!authorized)
		{
			return false;
		}

		// A default-site creation that passed the base check skips the ownership test below.
		if (AccountAPIUtil.getInstance().isRequestForDefaultSiteCreation(apiRequest))
		{
			return true;
		}

		// Account admins on the site entity must hold every targeted site: the bulk ids plus the
		// bean id, or else the request's entity id. For example, targets 5 and 7 against user
		// sites keyed {5} fail, and with no targets the test is skipped.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin", apiRequest.userId) && apiRequest.entity.getName().equals("site")) {
			ArrayList<Long> siteIds = new ArrayList<Long>();
			if (apiRequest.isBulkOperation())
			{
				Long[] ids = apiRequest.inputData.getEntityIDs();
				if (ids != null)
				{
					siteIds.addAll(Arrays.asList(ids));
				}
			}
			Long siteId = (eob != null && eob.getId() != null) ? eob.getId() : apiRequest.entityId;
			if (siteId != null)
			{
				siteIds.add(siteId);
			}
			if (!siteIds.isEmpty())
			{
				Map userSites = ServiceDeskUtil.getInstance().getUserSites(apiRequest.userId);
				if (!userSites.keySet().containsAll(siteIds)) {
					return false;
				}
			}
		}
		return true;
	}
}
