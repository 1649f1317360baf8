/*
 * Checks the user added as a project member against the project's account. A user given by id must
 * be a requester of the project account, or of the managed-service organization when the project
 * belongs to another account. A user given by name or email is resolved in the project account
 * first, then in the organization, and the ID is written back into the bean. Failures throw
 * SDPAPIException 4001 naming user.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPProjectMemberValidator extends ProjectMemberValidator {
    
    public static final String EMAIL_ID = "email_id";
    
    public MSPProjectMemberValidator(Entity entity) {
    	super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        // Adds nothing to the parent's behaviour.
        super.validateAndPreProcess(oldBean, newBean);
    }
    
    /**
     * Validating the project memberUserID
     * @param newBean
     * @throws Exception
     */
    protected void validateProjectMember(EntityBeanObject newBean) throws Exception{
        Long memberUserID = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
        // The project ID comes from the request's entity ID map, and its account from a
        // single-entry project-to-account map.
        Long projectID = entityIDMap.get("project");
        Long accountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[] {projectID}).get(projectID);
        Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
        // True when the project itself belongs to the managed-service organization, so there is no
        // second account to fall back on.
        boolean isMSPAccountProject = mspAccountID.equals(accountID);

        if (newBean.isUserGivenField("user")) {
            JSONObject userJSON = newBean.optJSONObject("user");
            if (userJSON != null && !JSONObject.NULL.equals(userJSON)) {
                if (userJSON.has("id")) {
                    memberUserID = userJSON.getLong("id");
                    // For example, a user of the project's account passes. Otherwise a project of
                    // the MSP organization fails, while a project of another account passes only
                    // if the user belongs to the MSP organization.
                    if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(memberUserID, accountID) && (isMSPAccountProject || !MSPProjectUtil.getInstance().validateRequesterAndAccount(memberUserID, mspAccountID))) {
                        throw new SDPAPIException("sdp.api.v3.validation.requester.account.invalid", 4001, "user");
                    }
                } else if (userJSON.has("name") || userJSON.has("email_id")) {
                    String userName = userJSON.has("name") ? userJSON.optString("name") : null;
                    String userMail = userJSON.has("email_id") ? userJSON.optString("email_id") : null;
                    // The fallback lookup in the MSP organization runs only when the project is
                    // not its own and the first lookup found nobody.
                    memberUserID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, null, accountID, userMail);
                    if (memberUserID == null && !isMSPAccountProject) {
                        memberUserID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, null, mspAccountID, userMail);
                    }
                    userJSON.put("id", memberUserID);
                    newBean.put("user", userJSON);
                }
                // Also catches a name or email that matched nobody, and is skipped when user was
                // not given or is null.
                if (memberUserID == null) {
                    throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "user");
                }
            }
        }
    }	
}
