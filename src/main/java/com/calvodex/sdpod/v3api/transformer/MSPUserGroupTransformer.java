/*
 * Puts the account name in front of user group names when the groups are listed under an
 * announcement. Outside that navigation the parent's output is unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPUserGroupTransformer extends UserGroupTransformer{
	
	public MSPUserGroupTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if (navInfo != null && navInfo.getParentEntity() != null && "announcement".equalsIgnoreCase(navInfo.getParentEntity().getName())) { // No I18N
			// getJSONObject throws if account is missing, so user groups under an announcement
			// need an account object with a name.
			String accountName = entityJSON.getJSONObject("account").getString("name"); // No I18N
			String ug_name = entityJSON.optString("name"); // No I18N
			// For example, account A and group G give "A » G", while a missing name gives "A » "
			// because optString defaults to an empty string.
			ug_name = accountName + " " + '\u00BB' + " " + ug_name;
			entityJSON.put("name", ug_name); // No I18N
		}
	}
	
}
