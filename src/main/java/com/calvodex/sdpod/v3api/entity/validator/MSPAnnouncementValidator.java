/*
 * Extends announcement validation so that each associated account reaches the announcement through
 * a user group. After the parent checks, any account in associated_accounts that is not already
 * covered by the account of a listed user group gets its super group appended to user_groups.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.util.HashSet;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAnnouncementValidator extends AnnouncementValidator {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderValidator.class.getName());
    
    public MSPAnnouncementValidator(Entity entity) {
        super(entity);
    }
    
    
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject inputData) throws Exception {
        super.validateAndPreProcess(oldBean, inputData);
        inputData.has("user_groups");
        JSONArray userGroupsjArray = inputData.has("user_groups")? inputData.getJSONArray("user_groups"): null;
  	    JSONArray mappedAccounts = inputData.has("associated_accounts") ?inputData.getJSONArray("associated_accounts") : null;
 	    if(mappedAccounts != null) {
 	    		// Holds the account of each user group already on the input.
 	    		HashSet<Long> accSet = new HashSet<Long>();
 	    		if(userGroupsjArray == null) {
 	    			userGroupsjArray = new JSONArray();
 	    		} else {
 	    			for(int i=0;i<userGroupsjArray.length();i++){
 	     			JSONObject ugJson = userGroupsjArray.getJSONObject(i);
 	     			Long ugId = ugJson.getLong("id");
 	     			Long accID = MSPUserGroupUtil.getInstance().getAccForUG(ugId);
 	     			accSet.add(accID);
 	     		}
 	    		}
  	    		for(int i=0;i<mappedAccounts.length();i++){
  	    			JSONObject accJson = mappedAccounts.getJSONObject(i);
  	    			Long accountIdL = accJson.getLong("id");
  	    			
  	    			// Example: if the listed groups map to account 5 and the associated accounts
  	    			// are 5 and 7, only account 7's super group is appended.
  	    			if(accSet.isEmpty() || !accSet.contains(accountIdL)) {
  	    			    try {
  	    			        
  						Long sgrpid = MSPUserGroupUtil.getInstance().getSuperGroup(accountIdL);
  						// A new user group bean carrying only the super group id is appended as
  						// the reference.
  						EntityBeanObject userGroup = EntityBeanObject.getNewBeanObject(Entity.getByName("user_group"));
  						userGroup.setId(sgrpid);
  						userGroupsjArray.put(userGroup);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        throw ex;
                    }
  	    			}
  	    		}
             // Written back only when non-empty, so an empty associated_accounts with no
             // user_groups leaves the input unchanged.
             if(userGroupsjArray.length() != 0){
  	    		inputData.put("user_groups", userGroupsjArray);
            }
 	    }

    }

}
