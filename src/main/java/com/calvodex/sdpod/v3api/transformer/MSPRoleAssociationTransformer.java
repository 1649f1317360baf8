/*
 * Rewrites the site name inside a support group's role association JSON so that it begins with the
 * owning account's name. After the parent transforms the entity, and only for the
 * support_group_role_association entity, AccountUtil maps the site id to an account, and that
 * account's name is put before the site name with a » separator.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class MSPRoleAssociationTransformer extends RoleAssociationTransformer {

	public MSPRoleAssociationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// Other role association entities, and records without support_group, pass through
		// unchanged.
		if("support_group_role_association".equals(this.entity.getName()) && entityJSON.has("support_group")){
			JSONObject supGroupJSON = entityJSON.getEntityBeanObject("support_group");
			// optJSONObject returns null when site is JSON null or not an object, so such records
			// are skipped instead of throwing.
			if(supGroupJSON.has("site") && supGroupJSON.optJSONObject("site")!=null){
				Long siteID = supGroupJSON.getJSONObject("site").getLong("id");
				Long accID = AccountUtil.getInstance().getAccountForSite(siteID);
				String accountName = AccountUtil.getInstance().getAccountName(accID);
				String siteAccName = accountName + " " +'\u00BB' + " " +supGroupJSON.getJSONObject("site").getString("name");
				supGroupJSON.getJSONObject("site").put("name", siteAccName);
				entityJSON.putOpt("support_group", supGroupJSON);
			}
		}
	}

}
