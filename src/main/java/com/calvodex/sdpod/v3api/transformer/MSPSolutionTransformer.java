/*
 * Adds an is_global flag to solution JSON and hides super user groups from its user_group_mapping.
 * After the parent transform, is_global comes from MSPDeskUtil for the solution's id and the
 * Solution module id. Unless the license is SCP or the request is internal, every mapping entry
 * whose id is a super user group is dropped, and the key is removed when no entries remain.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionTransformer extends SolutionTransformer {

	public MSPSolutionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// is_global is set on every call, before any license or request check.
		entityJSON.put("is_global", MSPDeskUtil.getInstance().isAssociatedToAllAcc(entityJSON.getId(), MSPDeskUtil.getInstance().getMSPModuleId("Solution")));
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A missing API request counts as external, so filtering still runs when there is no
		// request context.
		if(!ServiceDeskUtil.isSCPLicense() && (apiRequest== null || apiRequest.isInternalReq != true)){
			if(entityJSON.has("user_group_mapping")){
				if(!entityJSON.isNull(("user_group_mapping")))
				{
				 JSONArray user_group_json = entityJSON.getJSONArray("user_group_mapping");
				 JSONArray finalUgJson = new JSONArray();
				 // For example, ids [1, 2, 3] where 2 is a super user group give [1, 3], and if
				 // all three were super user groups the key would be removed rather than left as
				 // an empty array; each entry needs an id that getLong can read.
				 for(int i=0;i<user_group_json.length();i++){
					 JSONObject ugjson = user_group_json.getJSONObject(i);
					 Long ugId = ugjson.getLong("id");
					 if(!MSPUserGroupUtil.getInstance().isSuperUserGroup(ugId)){
						 finalUgJson.put(ugjson);
					 }
				 }
				 if(finalUgJson.isEmpty()){
					 entityJSON.remove("user_group_mapping");
				 }else{
					 entityJSON.put("user_group_mapping",finalUgJson);
				 }
				}
			}
		}
	}
	
}
