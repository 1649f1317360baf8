/*
 * Adds account and site checks for managed-service changes on top of ChangeValidator.
 * validateAndPreProcess resolves the account from the old and new beans and checks the template
 * against it. It then validates the given site, keeps the stored one or sets a default, and checks
 * the requester against that account and site. validate checks the change manager against the
 * account and site held on the current bean. It also re-checks assets and category on add, or on
 * update when they appear in the diff. For the change_to_change_role entity only the role's user
 * is checked, against the account of the parent change, and both methods end by delegating to the
 * parent class.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPChangeValidator extends ChangeValidator {

	public static final String EMAIL_ID = "email_id";

	/**
	 * One static helper obtained from getInstance is shared by every validator instance; it holds
	 * the account, site, CI, category and template checks.
	 */
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	
	public MSPChangeValidator(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		String entityName = apiRequest.entity.getName();
		// Role-assignment requests skip every account and site check here and only run the
		// parent's validate.
		if(!entityName.equals("change_to_change_role")) {
			boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
			Long accountID = currentBean.getJSONObject("account").getLong("id");
			// Both reads use getJSONObject and getLong, which throw if account or site is absent.
			// The change-manager check below runs when the manager is user-given or the diff
			// contains site, because a new site can leave an existing manager unmapped.
			Long siteID = currentBean.getJSONObject("site").getLong("id");
			
			// Validate the change manager and its site mapping for a change.
			validateUserAndSiteAssociation("change_manager", true, currentBean, accountID, siteID,currentBean.isUserGivenField("change_manager") || ((diff != null) && diff.containsKey("site")), null);
			// On add, assets are always checked. On update, they are checked only when assets is a
			// key of the diff, and optJSONArray yields null when the bean has none.
			if(!isUpdateCall || diff.containsKey("assets")) {
				//Validate assets belongs to change account.
				mspProjChgValidUtil.validateCIsVsAccount(currentBean.optJSONArray("assets"),accountID);
			}
			if(!isUpdateCall || diff.containsKey("category")) {
				// Validate Category with accounts
				mspProjChgValidUtil.validateCategoryAndAccount(currentBean.getEntityBeanObject("category"), accountID);
			}
		}
		// The result always comes from the parent, so this override can only add failures, by
		// throwing.
		return super.validate(diff, currentBean, apiRequest);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = apiRequest.entity.getName();
		if (entityName.equals("change_to_change_role")) {
			// Validate change role
			if (newBean.isUserGivenField("role")) {
				// The change ID comes from the request's entity ID map, and the account is looked
				// up from that change. There is no site, so validateUserAndSiteAssociation
				// receives null and the user must pass the requester-and-account check.
				Long changeID = (Long) APIFrameworkUtil.getEntityIDMap(apiRequest).get("change");
				Long accountID = AccountUtil.getInstance().getAccountForChange(changeID);
				validateRoleAndUserAssociation(newBean, accountID, null);
			}
			super.validateAndPreProcess(oldBean, newBean);
			// The early return keeps role requests out of the account, template and site handling
			// below.
			return;
		}
		boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
		boolean isAccountNotGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("account", newBean);
		// True only when adding a change without an account value.
		boolean isAccountNotUserGivenInAdd = !isUpdateCall && isAccountNotGivenOrNull;
		boolean isSiteNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("site", newBean);
		Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(1, oldBean, newBean, isUpdateCall);
		mspProjChgValidUtil.validateAccountAndTemplate(accountID, newBean.getEntityBeanObject("template"), entity);
		Long siteID;
		// When an account was given, or on update, the site is validated, kept or defaulted
		// against the account. Otherwise it is read straight from the bean, which throws if site
		// is missing.
		if (!isAccountNotUserGivenInAdd) {
			siteID = validateChangeAccountAndSite(accountID, newBean, isUpdateCall);
		} else {
			siteID = newBean.getJSONObject("site").getLong("id");
		}
		// The requester check is skipped only for an add with neither account nor site given. An
		// add with a site but no account still checks the requester.
		boolean skipRequesterValidation = isAccountNotUserGivenInAdd && isSiteNotUserGivenOrNull;
		if (!skipRequesterValidation) {
			// Validate requester needs to be present and the site mapping.
			validateUserAndSiteAssociation("change_requester", false, newBean, accountID, siteID,
					newBean.isUserGivenField("change_requester"), null);
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * A user-given site is validated against the account. An update without a site keeps the
	 * bean's current site, and an add without one gets the account's default site.
	 */
	protected Long validateChangeAccountAndSite(Long accountID, EntityBeanObject newBean, boolean isUpdateCall) throws Exception {
		Long siteID = null;
		if (newBean.isUserGivenField("site")) {
			siteID = mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
		} else if (isUpdateCall) {
			siteID = newBean.getJSONObject("site").getLong("id");
		} else {
			siteID = mspProjChgValidUtil.setDefaultSiteForEntity(newBean, accountID);
		}
		return siteID;
	}
	
	/**
	 * Passes when the user is a technician of the site, or, for fields not limited to technicians,
	 * a requester of the account. A null siteID always fails the technician test. A user given by
	 * name or email is looked up in the account, and the found ID is written back into the bean.
	 * displayName, defaulting to fieldName, names the field in the error.
	 */
	protected void validateUserAndSiteAssociation(String fieldName, boolean isTechnicianOnlyField,
			EntityBeanObject newBean, Long accountID, Long siteID, boolean userGivenField, String displayName)
			throws Exception {
		if (displayName == null) {
			displayName = fieldName;
		}
		if (userGivenField) {
			JSONObject userJSON = newBean.optJSONObject(fieldName);
			if (userJSON != null && !JSONObject.NULL.equals(userJSON)) {
				Long userID = null;
				if (userJSON.has("id")) {
					userID = userJSON.getLong("id");
					// For a technician-only field such as change_manager, any user not mapped to
					// the site fails. For change_requester, a user outside the site passes only if
					// validateRequesterAndAccount accepts them for the account.
					if ((siteID == null || !MSPDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(userID)) && (isTechnicianOnlyField || !MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, true))) {
						throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, displayName);
					}
				} else if (!isTechnicianOnlyField && (userJSON.has("name") || userJSON.has("email_id"))) {
					String userName = userJSON.has("name") ? userJSON.optString("name") : null;
					String userMail = userJSON.has("email_id") ? userJSON.optString("email_id") : null;
					// The lookup passes the account and mail but no site. A null result is stored,
					// then rejected just below.
					userID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, null, accountID, userMail);
					userJSON.put("id", userID);
					newBean.put(fieldName, userJSON);
				}
				if (userID == null) {
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, displayName);
				}
			}
		}
	}
	
	/**
	 * Returns at once when label_id holds a non-null value. Otherwise the role's name, taken from
	 * name or resolved from id, becomes the display name in errors about the role's user.
	 */
	protected void validateRoleAndUserAssociation(EntityBeanObject roleBean, Long accountID, Long siteID)
			throws Exception {
		if (!roleBean.isNull("label_id")) {
			return;
		}
		String roleName = null;
		JSONObject roleDefn = roleBean.getJSONObject("role");
		if (roleDefn.has("name")) {
			roleName = roleDefn.getString("name");
		} else if (roleDefn.has("id")) {
			// If the role id is not in the map, roleName stays null and errors fall back to naming
			// the field user.
			roleName = (String) CMQueryUtil.getInstance().getRoleIdVsDisplayName().get(roleDefn.optLong("id"));
		}
		// Validate users needs to be present and the site mapping.
		validateUserAndSiteAssociation("user", false, roleBean, accountID, siteID, true, roleName);
	}
}
