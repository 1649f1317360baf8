/*
 * Strips account advisory fields from the response after the base transformation, depending on the
 * caller's role and on whether requester advisories are enabled.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.Map;
import java.util.logging.Logger;

public class AccountAdvisoryTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(AccountAdvisoryTransformer.class.getName());

	public AccountAdvisoryTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if( ! ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts") ){	// Just remove those columns if user does not have ViewAccounts permission
			entityJson.remove("added_by");
			entityJson.remove("show_to_requester");
		}
		// Either check alone removes show_to_requester. It therefore stays only for a user with
		// ViewAccounts while the requester advisory feature is on, whereas added_by depends on the
		// role alone.
		if( ! FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED ){	// Just remove the field if the requester advisory is not enabled
			entityJson.remove("show_to_requester");
		}
	}

}
