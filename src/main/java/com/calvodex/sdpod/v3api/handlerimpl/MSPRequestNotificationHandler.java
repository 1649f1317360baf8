/*
 * Prepares a request notification's recipients before the parent class turns it into a data
 * object. Under an MSP license it can add the request account's managers to CC. For conversation
 * notifications without an explicit TO key, it then moves CC into TO. Finally it passes all three
 * address lists to the blocked-email filter, and rejects a notification left with no TO address
 * unless the transient notification settings allow skipping base validation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestNotificationHandler extends RequestNotificationHandler {

    public MSPRequestNotificationHandler(Entity entity) {
        super(entity);
    }
    private static Logger logger = Logger.getLogger(MSPRequestNotificationHandler.class.getName());

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        // All conditions must hold: an MSP license, sendAccManagersEnabled present and true, and a
        // linked request whose id is used to find the account.
        if (ServiceDeskUtil.getInstance().isMSPLicense() && notifyBean.has("sendAccManagersEnabled") && notifyBean.getBoolean("sendAccManagersEnabled") == true && notifyBean.has("request")) {
            Long woID = notifyBean.getJSONObject("request").getLong("id");
            Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
            // The managers table is keyed by user id with a details list per user. Index 2 of that
            // list is read as the email address.
            Hashtable accManagers = AccountUtil.getInstance().getAccManagersForAccount(new Long(accountID));
            if (!accManagers.isEmpty()) {
                JSONArray ccArray;
                if (notifyBean.getEmailCC() != null) {
                    ccArray = notifyBean.getEmailCC();
                } else {
                    ccArray = new JSONArray();
                }
                // Each manager with a non-null email is appended to the existing CC array, or to a
                // new one when CC was unset.
                Iterator accmgrs = accManagers.keySet().iterator();
                while (accmgrs.hasNext()) {
                    Long managerId = (Long) accmgrs.next();
                    ArrayList userDetails = (ArrayList) accManagers.get(managerId);
                    String emailId = (String) userDetails.get(2);                    
                    if (emailId != null) {
                        JSONObject accEmailJson = new JSONObject();
                        accEmailJson.put("email_id", emailId);
                        ccArray.put(accEmailJson);
                    }
                }
                notifyBean.setEmailCC(ccArray);
            }
        }

        // Conversation notifications without a TO key use the CC list as recipients: CC is copied
        // to TO and then replaced with an empty array.
        if ((!notifyBean.has("to")) && notifyBean.getNotificationType() != null && "conversation".equals(notifyBean.getNotificationType())) {//No I18N
            JSONArray ccArray = notifyBean.getEmailCC();
            if (ccArray != null && !ccArray.equals("")) {//No I18N
                notifyBean.setEmailTO(ccArray);
                notifyBean.setEmailCC(new JSONArray());
            }
        }

        HashMap<String, Object> allMailIdMap = new HashMap<>();
        allMailIdMap.put("TO", notifyBean.getEmailTO());
        // CC and BCC default to empty arrays so the filter gets all three keys even when they are
        // unset. TO is passed as-is and may be null.
        allMailIdMap.put("CC", (notifyBean.getEmailCC() != null) ? notifyBean.getEmailCC() : new JSONArray());
        allMailIdMap.put("BCC", (notifyBean.getEmailBCC() != null) ? notifyBean.getEmailBCC() : new JSONArray());
        MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(allMailIdMap);
        // A null or empty TO list fails with error code 4001 on the to field unless the transient
        // object allows skipping base validation.
        if (notifyBean.getEmailTO() == null || notifyBean.getEmailTO().length() < 1) {
            if (NotificationV3APIUtil.getNotificationTransientObject(apiRequest).getCanSkipNotifyBaseValidation() == false) {
                throw new SDPAPIException("TO Address is blocked", 4001, "to");
            }
        }
        return super.convertToDO(apiRequest);
    }
   
}
