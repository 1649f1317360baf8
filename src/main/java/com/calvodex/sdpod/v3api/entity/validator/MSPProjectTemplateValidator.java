/*
 * Runs the default validation, then cleans up members when an update widens a project template
 * from exactly one associated account. This applies when the update gives more than one account or
 * sets checkall. It pages through the template's members whose user account is not the
 * managed-service organization, 100 rows per call of the list API, then bulk-deletes all of them.
 * Any failure after the parent validation is logged and turned into SDPAPIException 4004.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPProjectTemplateValidator extends DefaultEntityValidator {
    
    private static Logger logger = Logger.getLogger(MSPProjectTemplateValidator.class.getName());

    public MSPProjectTemplateValidator(Entity entity) {
    	super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
    {
        // The parent validation runs outside the try, so its exceptions propagate unchanged.
        super.validateAndPreProcess(oldBean, newBean);
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // getJSONArray and getBoolean throw if associated_accounts or checkall is absent, and
            // any such exception becomes 4004. checkall is read only when the new array has at
            // most one entry.
            if(EntityOperation.UPDATE == apiRequest.operation && (oldBean.getJSONArray("associated_accounts").length() == 1) && (newBean.getJSONArray("associated_accounts").length() > 1 || newBean.getBoolean("checkall"))){
                
                String reqPath = "/project_templates/" + newBean.getId() + "/members";
                // Paging is 1-based and steps by row_count, so calls start at 1, 101, 201, and so
                // on.
                int start_index = 1;
                int row_count = 100;
                Boolean hasMoreRows = true;
                JSONObject list_info = new JSONObject();  
                JSONObject searchCriteriaJSON = new JSONObject(); 
                // Only members whose user.account.id is not the MSP organization are listed, so
                // organization members stay on the template.
                searchCriteriaJSON.put("field", "user.account.id");
                searchCriteriaJSON.put("condition", "is not");
                searchCriteriaJSON.put("value", AccountUtil.getInstance().getMSPOrganization());              
                list_info.put("row_count", row_count);
                list_info.put("start_index", start_index);
                list_info.put("search_criteria", searchCriteriaJSON);
    
                List<Long> memberIds = new ArrayList<>();
                while(hasMoreRows){
    
                    APIRequest response = SDPAPIUtil.invokeListAPICall("project_template_member", list_info, reqPath , apiRequest.userId, false, false);
                    JSONObject[] resultData = (JSONObject[]) response.er.getData(); 
                    for(JSONObject member : resultData)
                        memberIds.add(member.getLong("id"));
                        
                    // The loop stops once list_info reports has_more_rows false.
                    hasMoreRows = (response.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info")).getBoolean("has_more_rows");
                    // The compound assignment advances the local counter and writes the new start
                    // into the next request.
                    list_info.put("start_index",  start_index += row_count);
                }
                logger.log(Level.INFO,"On editing project template from single to multiple accounts, members removed are " +  memberIds);

                // The bulk delete is skipped when no members matched, though the log line above is
                // written either way.
                if(!memberIds.isEmpty()){
                    Long[] idsToBeDeleted = memberIds.toArray(new Long[memberIds.size()]);
                    SDPAPIUtil.invokeBulkDelete("project_template_member", idsToBeDeleted, reqPath, apiRequest.userId, false, false, false, null, false);    
                }
            }
        } catch (Exception e) {
            // Every exception inside the try is replaced by the generic 4004 error, including
            // SDPAPIExceptions from the list and delete calls.
            logger.log(Level.SEVERE, "Exception while fetching project member list", e);
            throw new SDPAPIException(4004);
        }        
    }
    
}
