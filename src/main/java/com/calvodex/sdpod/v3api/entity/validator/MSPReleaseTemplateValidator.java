/*
 * Stops a release template from being made the default while it is tied to specific accounts, then
 * runs the parent validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPReleaseTemplateValidator extends ReleaseTemplateValidator {

	Logger logger = Logger.getLogger(MSPReleaseTemplateValidator.class.getName());
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	public MSPReleaseTemplateValidator(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {

		// The check runs only when is_default is in the diff and its new value is true. A null
		// diff skips it. For example, setting is_default to true with two associated accounts
		// throws; with none it passes.
		if (diff != null && diff.containsKey("is_default") && currentBean.getBoolean("is_default")) {
			if (currentBean.getJSONArray("associated_accounts").length() > 0) {
				
				throw new SDPAPIException("release.template.default.all.accounts.only", 4001, "is_default");
			}
		}

		return super.validate(diff, currentBean, apiRequest);
	}

}
