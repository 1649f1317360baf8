/*
 * Builds the criteria for which assets may be picked on a request or request maintenance in an MSP
 * setup. It gathers the requester, site and account ids from several places: the thread-local
 * account, the list search criteria, the input JSON, the current request bean and, on update, the
 * stored bean. The superclass criteria are then narrowed to the requester's site and to the
 * account. For accounts that are not the MSP organization, shared or user-owned assets are ORed
 * back in. Site allowed values skip the parent's scoping for account managers.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetEntityHandler extends AssetEntityHandler {

	private static Logger logger = Logger.getLogger(MSPAssetEntityHandler.class.getName());

	public MSPAssetEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Keeps the criteria passed in before the superclass changes them, because the
		// shared-asset branch below is scoped by them.
		Criteria baseCri = toReturn;
		toReturn = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);

		Long userId = null;
		Long deptId = null;
		Long siteId = null;
		if ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
			// Read once; when true, the requester site restriction further down is skipped.
			boolean defaultConfigVal = HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
			Long accountID = AccountThreadLocal.getAccountId();
			// search_criteria may be one object or an array, so it is normalized into an array
			// before scanning.
			if (apiRequest.inputData.listInfoObj != null) {
				JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
				if (listInfo.has("search_criteria")) {
					JSONArray searchCriteria = new JSONArray();
					if ((listInfo.get("search_criteria")) instanceof JSONArray) {
						searchCriteria = (JSONArray) listInfo.get("search_criteria");
					} else if ((listInfo.get("search_criteria")) instanceof JSONObject) {
						searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
					}
					for (int i = 0; i < searchCriteria.length(); i++) {
						JSONObject crit = searchCriteria.getJSONObject(i);
						// site.id is honored only when the thread account id is exactly 0, while
						// user.id is taken at any time. The loop breaks on the first match, so
						// only one id is extracted: with [user.id=5, site.id=9], userId becomes 5
						// and the site entry is left in place.
						if (("site.id").equals(crit.get("field")) && accountID != null && accountID == 0) {
							// An unparsable value is logged and leaves the id null, but the entry
							// is still removed from the array.
							try {
								siteId = new Long(crit.get("value").toString());
							} catch (NumberFormatException nfe) {
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}
							searchCriteria.remove(i);
							break;
						} else if (("user.id").equals(crit.get("field"))) {
							try {
								userId = new Long(crit.get("value").toString());
							} catch (NumberFormatException nfe) {
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}
							searchCriteria.remove(i);
							break;
						}
					}
				}
			}
			// The input JSON is keyed by the referring entity name, for example "request".
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
			if (inputJSON != null && userId == null && inputJSON.has("requester")) {
				// optLong gives 0 when the requester has no id, so userId can end up 0 rather than
				// null.
				userId = inputJSON.getJSONObject("requester").optLong("id");
			}
			if (inputJSON != null && siteId == null && inputJSON.has("site")) {
				siteId = inputJSON.getJSONObject("site").optLong("id");
			}
			if (inputJSON != null && accountID == null && inputJSON.has("account")) {
				accountID = inputJSON.getJSONObject("account").optLong("id");
			}
			if ("request".equals(referringEntity.getName())) {
				// Site and account found on the current request bean override any values collected
				// so far.
				MSPWorkOrder woBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
				if (woBean != null) {
					if(woBean.has("site"))
					siteId = woBean.getJSONObject("site").optLong("id");
					if(woBean.has("account"))
					accountID = woBean.getJSONObject("account").optLong("id");
				}

			}
			// On update, the stored bean fills only ids that are still null; request_maintenance
			// has no account fallback.
			if (apiRequest.operation.equals(EntityOperation.UPDATE)) {

				if ("request".equals(referringEntity.getName())) {
					MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.authInfo.oldBean;
					if (userId == null)
						userId = oldBean.getRequesterID();
					if (siteId == null)
						siteId = oldBean.getSiteID();
					if (accountID == null)
						accountID = oldBean.getAccountID();
					}
                
				if ("request_maintenance".equals(referringEntity.getName())) {
					RequestMaintenance oldBean = (RequestMaintenance) apiRequest.authInfo.oldBean;
					if (userId == null) {
						userId = oldBean.getRequesterID();
					}
					if (siteId == null) {
						siteId = oldBean.getSiteID();
					}
				}
			}
			// An unknown or 0 account is derived from the site, so a site-only request still gets
			// an account filter.
			if (siteId != null && (accountID == null || accountID == 0)) {
				accountID = AccountUtil.getInstance().getAccountForSite(siteId);
			}

			// The requester site restriction applies only when all of these hold: a user id is
			// known, the config flag is off, the user is not a technician, View_All_Sites is
			// false, and the user lacks SDAccountManager.
			if (userId != null && !defaultConfigVal && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)) {
				toReturn = toReturn.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), QueryConstants.EQUAL));
				
			}
			// A null or 0 account adds no account filter, and the shared-asset branch is skipped.
			if (accountID != null && accountID != 0) {
				toReturn = toReturn.and(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));
				// For a non-MSP-organization account, the added branch is (shared assets OR owned
				// by the user OR owned by the user's department) AND (original criteria AND type
				// not Consumable or Software). It is ORed with the account-restricted criteria, so
				// such assets appear even outside the account.
				if (!(AccountUtil.getInstance().isMSPOrganization(accountID))) {
					Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID, "Resources");
					Criteria typeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), new String[] { "Consumable", "Software" }, QueryConstants.NOT_IN);
					baseCri = baseCri == null ? typeCriteria : baseCri.and(typeCriteria);
					if (userId != null) {
						Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
						deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
						if (deptId != null) {
							userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL));
						}
						shareAssetCriteria = shareAssetCriteria.or(userCrit);
					}
					shareAssetCriteria = shareAssetCriteria.and(baseCri);
					toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);
				}
			}
		}
		
		return toReturn;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Account managers get site choices with the parent's modification skipped entirely.
		if ("site".equals(referEnt.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			return baseCrit;
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
	}
}
