/*
 * Adds account handling to site validation. validateAndPreProcess checks the account in the bean,
 * except on requests that create a default site. doIndividualUniqueCheck makes the name check
 * scoped to the site's account instead of using the parent check.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.site.MSPSiteValidationUtil;

import java.util.Map;

public class MSPSiteEntityValidator extends SiteEntityValidator {

	public MSPSiteEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Default-site creation skips the account check entirely.
		if(!AccountAPIUtil.getInstance().isRequestForDefaultSiteCreation(apiRequest)) {
			AccountAPIUtil.getInstance().validateAccountInBean(oldBean, newBean, apiRequest);
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException,Exception {
		// Only the name field is handled here; the match on the field name ignores case.
		if("name".equalsIgnoreCase(field.getName())) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			String siteId = "";
			// siteId stays empty on an add and becomes the request's entity id on an update.
			if(apiRequest.operation == EntityOperation.UPDATE) {
				siteId = apiRequest.entityId.toString();
			}
			String siteName = currentBean.getString("name");
			// The duplicate check uses the name together with the bean's account id. For example,
			// "HQ" may exist under accounts 1 and 2, but not twice under account 1 (4008).
			Long accId = currentBean.getJSONObject("account").getLong("id");
			if(MSPSiteValidationUtil.getInstance().isDuplicateSiteName(siteId, siteName, accId)) {
				throw new SDPAPIException(4008, field.getName());
			}
			// Returns without calling the parent for name; every other field goes to the parent
			// check.
			return true;
		}
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}
	
	/**
	 * Returns true and leaves the bean untouched.
	 */
	public boolean removeAccountFromBean() throws Exception
	{
		return true;
	}
}
