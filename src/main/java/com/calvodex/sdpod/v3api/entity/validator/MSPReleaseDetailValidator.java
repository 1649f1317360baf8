/*
 * Adds account checks to release validation. validateAndPreProcess resolves the account id and
 * validates the site against it before the parent preprocessing. validate reads the account from
 * the current bean and checks template, category, assets and configuration items against it. On an
 * add every check runs; on an update only fields present in the diff are checked.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPReleaseDetailValidator extends ReleaseDetailValidator {

	Logger logger = Logger.getLogger(MSPReleaseDetailValidator.class.getName());
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();

	public MSPReleaseDetailValidator(Entity entity) throws Exception {
		super(entity);
	}


	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

		// Requests for this entity go straight to the parent and skip every account check below.
		if (apiRequest.entity.getName().equals("release_to_release_role")) {			//No I18 for Entity names
			return super.validate(diff, currentBean, apiRequest);
		}

		boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
		Long accountID = currentBean.getEntityBeanObject("account").getId();

		// The template is checked before the parent validation; the remaining checks run only
		// after the parent returns true.
		if (!isUpdateCall || diff.containsKey("template")) {
			mspProjChgValidUtil.validateAccountAndTemplate(accountID, currentBean.getEntityBeanObject("template"), entity);
		}

		boolean originalReturn = super.validate(diff, currentBean, apiRequest);

		// A false result from the parent is returned as is, skipping the category, asset and CI
		// checks.
		if (!originalReturn) {
			return false;
		}

		if (!isUpdateCall || diff.containsKey("category")) {
			mspProjChgValidUtil.validateCategoryAndAccount(currentBean.getEntityBeanObject("category"), accountID);
		}
		if (!isUpdateCall || diff.containsKey("assets")) {
			mspProjChgValidUtil.validateAssetsVsAccount(currentBean.optJSONArray("assets"), accountID);
		}
		if (!isUpdateCall || diff.containsKey("configuration_items")) {
			mspProjChgValidUtil.validateCIsVsAccount(currentBean.optJSONArray("configuration_items"), accountID);
		}

		return true;
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {		
		APIRequest apiRequest = APIContext.getAPIRequest();
		boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);

		Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(3, oldBean, newBean, isUpdateCall);

		// Unlike the project validator, the site is checked here on every call, whether or not one
		// was given.
		mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);

		super.validateAndPreProcess(oldBean, newBean);
	}
	

}
