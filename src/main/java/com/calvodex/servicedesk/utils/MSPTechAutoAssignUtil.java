/*
 * Adds "account" as a technician auto-assign rule criterion. Rule option 32 maps to the
 * WorkOrderAccountMapping account column, the ACCOUNTID field is named "account", a localized
 * metadata fragment describes its conditions, and value maps are filled with the accounts the
 * current user can see. The instance comes from a holder class and prefers a configured
 * TECHAUTOASSIGN_UTIL class over a direct construction.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPTechAutoAssignUtil extends TechAutoAssignUtil {

    public static final Integer accountOption = 32;

    public static Logger logger = Logger.getLogger(MSPTechAutoAssignUtil.class.getName());

    public MSPTechAutoAssignUtil() throws Exception {
        super();
    }

    /**
     * Initialized on the first getInstance call through class loading. If construction throws, the
     * error is logged and instance stays null.
     */
    private static class ObjectHolder {
        public static MSPTechAutoAssignUtil instance = null;
        static {
            try {
                ServiceDeskUtil.getInstance();
                // A configured class must be MSPTechAutoAssignUtil or a subclass for this cast to
                // succeed.
                instance = (MSPTechAutoAssignUtil) ServiceDeskUtil.getUtilClassInstance("TECHAUTOASSIGN_UTIL", null);
                if (instance == null) {
                    instance = new MSPTechAutoAssignUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Unable to instantiate class for MSPTechAutoAssignUtil:", e);
            }
        }
    }

    public static MSPTechAutoAssignUtil getInstance() {
        return ObjectHolder.instance;
    }

    @Override
    protected Column getCriteriaColumn(int rule) throws Exception {
        if (rule == accountOption) {
            return Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID");
        }
        return super.getCriteriaColumn(rule);
    }

    protected String getAccountMetaInfoForTAARules() throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String is = bnd.getString("sdp.admin.group.user.addgroup.condition.is");
        String isempty = bnd.getString("sdp.requests.fieldFormRules.criteria.is_empty");
        String accountStr = bnd.getString("sdp.msp.common.account");
        // Returns a key/value fragment with a trailing comma, meant to be placed inside a larger
        // JSON object. Display names come from the current user's resource bundle.
        return "\"account\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\"" + is + "\"},{\"name\":\"is empty\",\"display_name\":\"" + isempty + "\"}],\"href\":\"/requests/account\",\"display_name\":\"" + accountStr + "\",\"type\":\"lookup\"},";
    }

    protected void handleMapValuesForTAARules(String rulestring, Map ht, Map htWithDeleted) throws Exception {
        if ("ACCOUNTID".equalsIgnoreCase(rulestring)) {
            // Both maps receive the same account list for the current user.
            ht.putAll(AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
            htWithDeleted.putAll(AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
        }
    }

    @Override
    protected void initFieldsMap(){
        super.initFieldsMap();
        fieldsMap.put("ACCOUNTID", "account");
    }
}
