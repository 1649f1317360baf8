/*
 * Once the parent validation passes, checks on add and update that the mapped site belongs to the
 * account given in the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSiteIPMappingValidator extends SiteIPMappingValidator {

	private static Logger logger = Logger.getLogger(SiteIPMappingValidator.class.getName());

	public MSPSiteIPMappingValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		boolean isValid = super.validate(diff, currentBean, req);
		if(isValid) {
			EntityOperation entityOperation = req.operation;
		
			// A null operation, or any operation other than add or update, skips the account
			// check.
			if(entityOperation != null && (entityOperation.equals(EntityOperation.ADD) || entityOperation.equals(EntityOperation.UPDATE))){
				Long accId =  currentBean
						.getJSONObject("account").getLong("id"); // ACCOUNT ID IS GIVEN BY THE USER
				Long siteId =  currentBean.getJSONObject("site").getLong("id");
				// Compared with accId.equals, so a null result from getAccountForSite counts as a
				// mismatch. For example, site 12 belonging to account 3 while the bean says 4
				// throws 4001 naming both fields.
				if (!accId.equals(AccountUtil.getInstance().getAccountForSite(siteId))) {
					ArrayList<String> fileds = new ArrayList<>();
					fileds.add("account");
					fileds.add("site");
					throw new SDPAPIException(4001, fileds);
				}
			}
		}
		// A false result from the parent is returned without the account check.
		return isValid;
	}
}
