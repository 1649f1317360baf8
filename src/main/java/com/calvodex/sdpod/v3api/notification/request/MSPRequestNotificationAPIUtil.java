/*
 * Adds account-aware placeholder handling to request notifications. One shared instance is built
 * lazily; it prefers a configured util class and falls back to this class. Its methods add account
 * placeholders and account data before the parent's substitution and strip site placeholders under
 * one license. They also hand out one notification transient object per API request and flag
 * non-technicians so sender account validation can be skipped.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.MSPNotificationConstants;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestNotificationAPIUtil extends RequestNotificationAPIUtil {

    private static Logger logger = Logger.getLogger(MSPRequestNotificationAPIUtil.class.getName());

    public MSPRequestNotificationAPIUtil() {
    }

    private static class ObjectHolder {

        public static MSPRequestNotificationAPIUtil instance;

        static {
            try {
                instance = (MSPRequestNotificationAPIUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("REQUESTNOTIFICAIONAPI_UTIL", null);
                if (instance == null) {
                    instance = new MSPRequestNotificationAPIUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPRequestNotificationAPIUtil:", e);
            }
        }
    }

    public static MSPRequestNotificationAPIUtil getInstance() {
        return ObjectHolder.instance;
    }

    protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map, String notifType, ResourceBundle bnd) {

        // Account placeholders are added only when the map already holds a site or task
        // placeholder; an empty map is left alone apart from the license removals below.
        if (!map.isEmpty()) {
            boolean addAccount = false;
            if (map.containsKey("${site.name}") || map.containsKey("$TaskId")) {
                addAccount = true;
            }
            if (addAccount) {
                map.put("${account.name}", bnd.getString("sdp.msp.common.account"));
                try {
                    AccountAPIUtil.getInstance().includeAccountFieldsInMap(bnd, map, true, true);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to add account fields in dollar variable msp :", e);
                }
            }

        }
        // Site keys are removed after the account check, so a site placeholder can still trigger
        // account fields before it disappears; the same map object is mutated and returned.
        if (ServiceDeskUtil.isSCPLicense()) {
            map.remove("${site.postal_code}");
            map.remove("${site.city}");
            map.remove("${siteAddress}");
            map.remove("${site.description}");
            map.remove("${site.name}");
        }

        return map;
    }

    public void getReplacedDollarContent(String description, String subject,WorkOrder woBean, JSONObject resultJson, String templateType,NotificationBean notifyBean, String mode) throws Exception {
        // Account data is loaded into the work order only when either text uses an account
        // placeholder, so that the parent's substitution has values for them.
        if (description.contains("${account.") || subject.contains("${account.")){
            AccountAPIUtil.getInstance().includeAccountDataInBean(woBean, true);
        }
        super.getReplacedDollarContent(description,subject,woBean,resultJson,templateType,notifyBean,mode);
    }

    public static MSPNotificationTransientObject getMSPNotificationTransientObject( APIRequest apiRequest ){
    	MSPNotificationTransientObject notifyTrans = new MSPNotificationTransientObject();
    	// With no request, a fresh unattached object is returned. Otherwise one object is stored
    	// per request, so every caller within that request shares the same instance and its
    	// from-address reasons.
    	if( apiRequest != null ){
    		notifyTrans =  (MSPNotificationTransientObject) apiRequest.getTransientValue( MSPNotificationConstants.MSPNOTIFICATION_TRANSIENT_OBJECT );
    		if( notifyTrans == null ){
    			notifyTrans =  new MSPNotificationTransientObject();	// Create and set transient object only if it is null
    			apiRequest.setTransientValue( MSPNotificationConstants.MSPNOTIFICATION_TRANSIENT_OBJECT, notifyTrans );
    		}
    	}
    	return notifyTrans;
    }
    protected HashMap getTransientMapForSenderDetails() throws Exception{
        HashMap transMap =  new HashMap();
        // The flag is set only under the MSP license for users who are not technicians; in every
        // other case the map is returned empty.
        if(ServiceDeskUtil.isMSPLicense() &&  !ServiceDeskUtil.getInstance().isTechnician()){
            transMap.put("skipAccountValidationForRequester",true);
        }
        return transMap;
    }
}
