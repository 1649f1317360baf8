/*
 * Validates and prepares a project bean against its account before the parent project validation
 * runs. validateAndPreProcess resolves the account id from the old and new beans and stores it as
 * the current thread's account. It then checks the template, site, requester and department
 * against that account, skipping some checks on an add where account and site are both absent. A
 * requester or department given by name (or email) is resolved to an id within the account and
 * written back into the bean. The account key is removed just before the parent's
 * validateAndPreProcess is called.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import org.json.JSONObject;

public class MSPProjectValidator extends ProjectValidator {

	public MSPProjectValidator(Entity entity) {
		super(entity);
	}

	public static final String EMAIL_ID = "email_id";

	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Any operation other than UPDATE is handled as an add by the checks below.
		boolean isUpdateCall = APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE);

		boolean isAccountNotGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("account", newBean); //NO I18N

		// True only on an add with no usable account; on an update it is always false, so the site
		// step below always runs.
		boolean isAccountNotUserGivenInAdd = !isUpdateCall && isAccountNotGivenOrNull;

		boolean isSiteNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("site", newBean); //NO I18N

		// Every account check that follows uses this id.
		Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(2, oldBean, newBean, isUpdateCall);

		// Placed before the lookups below so that code running on this thread sees this account.
		AccountUtil.getInstance().setThreadLocalAccount(accountID);

		mspProjChgValidUtil.validateAccountAndTemplate(accountID, newBean.getEntityBeanObject("template"), entity);

		// The site is validated or defaulted unless this is an add that gave no account.
		if (!isAccountNotUserGivenInAdd) {
			validateProjectAccountAndSite(accountID, newBean, isUpdateCall);
		}

		boolean isAccountAndSiteNotGivenInAdd = isAccountNotUserGivenInAdd && isSiteNotUserGivenOrNull;
		
		boolean skipDeptValidation = false;
		boolean skipRequesterValidation = false;

		// On an add with neither account nor site, only one of the two checks runs. With no
		// department, the requester check is skipped and the department check finds nothing to do.
		// With a department, the department check is skipped and the requester check runs. In
		// every other case both run.
		if (isAccountAndSiteNotGivenInAdd) {
			boolean isDeptNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("department", newBean); //NO I18N
			if (isDeptNotUserGivenOrNull) {
				skipRequesterValidation = true;
			} else {
				skipDeptValidation = true;
			}
		}

		if (!skipRequesterValidation) {
			validateAccountAndRequester(accountID, newBean);
		}

		if (!skipDeptValidation) {
			validateAccountAndDepartment(accountID, newBean);
		}

		// Done after every check that reads the account, so the parent validation receives a bean
		// without it.
		removeAccountFromBean(newBean);

		super.validateAndPreProcess(oldBean, newBean);
	}

	/**
	 * A given site is checked against the account. A missing site gets the account's default on an
	 * add and is left alone on an update.
	 */
	protected void validateProjectAccountAndSite(Long accountID, EntityBeanObject newBean, boolean isUpdateCall) throws Exception {
		if (newBean.opt("site") != null) {
			mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
		}
		else if(!isUpdateCall) {
			mspProjChgValidUtil.setDefaultSiteForEntity(newBean, accountID);
		}
	}

	/**
	 * An absent or JSON-null requester passes. An id is used as given; otherwise name and/or email
	 * are looked up within the account and the found id is written back into the requester object.
	 * A requester with none of these keys, or one that resolves to nothing, throws 4001, as does
	 * one not linked to the account.
	 */
	protected void validateAccountAndRequester(Long accountID, EntityBeanObject newBean) throws Exception {

		Long requesterID = null;

		JSONObject requesterJSON = newBean.optJSONObject("requester");

		if (requesterJSON != null && !JSONObject.NULL.equals(requesterJSON)) {
			if (requesterJSON.has("id")) {
				requesterID = requesterJSON.getLong("id");
			}
			else if (requesterJSON.has("name") || requesterJSON.has(MSPProjectValidator.EMAIL_ID)) {

				// optString is only called when the key exists, so a missing name or email reaches
				// the lookup as null.
				String requesterName = requesterJSON.has("name") ? requesterJSON.optString("name") : null;
				String requesterMail = requesterJSON.has(MSPProjectValidator.EMAIL_ID) ? requesterJSON.optString(MSPProjectValidator.EMAIL_ID) : null;

				requesterID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, requesterName, null, accountID, requesterMail);
				requesterJSON.put("id", requesterID);
				newBean.put("requester", requesterJSON);
			}
			
			if (requesterID == null) {
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "requester");
			}

			if(!MSPProjectUtil.getInstance().validateRequesterAndAccount(requesterID, accountID)) {
				throw new SDPAPIException("sdp.api.v3.validation.requester.account.invalid", 4001, "requester");
			}
		}
	}
	
	/**
	 * An absent or JSON-null department passes. A given id must belong to the account. A name is
	 * looked up within the account and the found id is written back. A department with neither
	 * key, or a name with no match, throws 4001.
	 */
	protected void validateAccountAndDepartment(Long accountID, EntityBeanObject newBean) throws Exception {
		JSONObject departmentJSON = newBean.optJSONObject("department");
		if (departmentJSON != null && !JSONObject.NULL.equals(departmentJSON)) {
			
			Long departmentID = null;

			if (departmentJSON.has("id")) {
				departmentID = departmentJSON.getLong("id");
				if (!MSPProjectUtil.getInstance().validateAccountAndDepartment(departmentID, accountID)) {
					throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid", 4001, "department");
				}
			}
			else if(departmentJSON.has("name")) {
				departmentID = MSPProjectUtil.getInstance().getDeptIDWithAccountIDandDeptName(accountID, departmentJSON.getString("name"));
				departmentJSON.put("id", departmentID);
				newBean.put("department", departmentJSON);
			}
			
			if (departmentID == null) {
				throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid", 4001, "department");
			}
		}
	}
	
	protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
		newBean.remove("account");
	}
}
