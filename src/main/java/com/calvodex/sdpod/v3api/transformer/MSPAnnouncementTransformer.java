/*
 * Narrows announcement JSON to what the current user may see, after the base announcement
 * transformation. User groups are relabelled with their account name. Non-technicians keep only
 * groups they belong to, and technicians without SDAdmin on external requests keep only groups of
 * their own accounts. Associated accounts are dropped for non-technicians and filtered the same
 * way for those technicians. The creator is cut down to id and name except for SDAdmin technicians
 * or internal requests.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAnnouncementTransformer extends AnnouncementTransformer{

    public MSPAnnouncementTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest request = APIContext.getAPIRequest();

        if (entityJSON.has("user_groups")) {
            ArrayList<Long> usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
            JSONArray ug_array = entityJSON.getJSONArray("user_groups");
            JSONArray new_ug_Array = new JSONArray();
            int len = ug_array.length();
            for (int i=0;i<len;i++){
                // Each group entry is expected to carry an account object with both a name and an
                // id.
                EntityBeanObject ug_json = (EntityBeanObject)ug_array.getJSONObject(i);
                JSONObject accJson = ug_json.optJSONObject("account");
                String accountName = accJson.getString("name");
                String ug_name = ug_json.optString("name");
                // Example: account North and group Ops give the name "North » Ops". Every group is
                // relabelled before the visibility check, but only kept groups reach the response.
                ug_name = accountName + " " +'»'+" "+ug_name;
                ug_json.put("name",ug_name);
                boolean include = true;

                // Non-technicians are matched by group id against their own user groups; a missing
                // id reads as 0 through optLong.
                if(!ServiceDeskUtil.getInstance().isTechnician()){
                    Long ugID = ug_json.optLong("id");
                    if(!usergp.contains(ugID)){
                        include = false;
                    }
                }
                else{
                    // Technicians with SDAdmin, internal requests and calls with no current
                    // request keep every group.
                    if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && request!=null && !request.isInternalReq) {
                        ArrayList<Long> userAccs = AccountUtil.getInstance().getUserAccounts();
                        Long accId = accJson.getLong("id");
                        if(!userAccs.contains(accId)){
                            include = false;
                        }
                    }
                }
                if(include) {
                    new_ug_Array.put(ug_json);
                }
            }
            entityJSON.put("user_groups",new_ug_Array);
        }
        if (entityJSON.has("associated_accounts")){
            // Non-technicians lose the whole associated_accounts list; SDAdmin technicians,
            // internal requests and calls without a request keep it unchanged.
            if(!ServiceDeskUtil.getInstance().isTechnician()){
                entityJSON.remove("associated_accounts");
            }
            else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && request!=null && !request.isInternalReq){
                JSONArray accArray = entityJSON.getJSONArray("associated_accounts");
                ArrayList<Long> userAccs = AccountUtil.getInstance().getUserAccounts();
                JSONArray modifiedAccsArr = new JSONArray();
                for(int i=0;i<accArray.length();i++){
                    EntityBeanObject accObj = (EntityBeanObject)accArray.getJSONObject(i);
                    Long id = accObj.getLong("id");
                    if(userAccs.contains(id))
                        modifiedAccsArr.put(accObj);
                }
                entityJSON.put("associated_accounts",modifiedAccsArr);
            }
        }
        if(entityJSON.has("created_by")){
            // The condition fails only for a technician with SDAdmin. Everyone else on an external
            // request sees just the creator's id and name, each copied only when present.
            if(!ServiceDeskUtil.getInstance().isTechnician() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                if(request!=null && !request.isInternalReq){
                    JSONObject userJSON = entityJSON.optJSONObject("created_by");
                    JSONObject new_userJSON = new JSONObject();
                    if(userJSON.has("id")){
                        new_userJSON.put("id", userJSON.getLong("id"));
                    }
                    if(userJSON.has("name")){
                        new_userJSON.put("name", userJSON.getString("name"));
                    }
                    entityJSON.put("created_by",new_userJSON);
                }
            }
        }

    }
}
