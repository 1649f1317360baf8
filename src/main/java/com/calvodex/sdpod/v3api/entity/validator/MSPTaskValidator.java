/*
 * Adjusts and checks the account on MSP tasks before the base task rules run. preProcess drops the
 * account of a general task that was sent as null. When no diff is given, it fills the account in
 * from the linked request, project, milestone or other entity. Under an MSP license it also
 * requires the owner or marked owner of a general task to be a technician of that task's account.
 * validate then requires an account on general tasks when that setting is on.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPTaskValidator extends TaskValidator {
    public static final String ASSOCIATED_ENTITY = "associated_entity";
    public static final String MARKED_OWNER = "marked_owner";
    public static final String OWNER = "owner";

    public static final String GENERAL = "general";

    public MSPTaskValidator(Entity entity) {
        super(entity);
    }


    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        String associatedEntity = currentBean.getString(ASSOCIATED_ENTITY);
        boolean isGeneralTask = associatedEntity.equals(GENERAL);
        boolean isAccountUserGiven = currentBean.isUserGivenField("account");
        JSONObject accountJSON = currentBean.optJSONObject("account");
        boolean isAccountNull = accountJSON == null;
        // The account id is read before anything below removes or fills in the account, so the
        // owner check later uses only the account the bean carried on entry.
        Long accountID = !isAccountNull ? accountJSON.getLong("id") : null;

        // Explicitly nulling the account of a general task removes it from the bean. The
        // TaskAccountMapping rows for this task id are deleted only when the diff shows the
        // account changed, after a transaction is begun on the current request and its beginNewTxn
        // flag is cleared.
        if (isGeneralTask && isAccountUserGiven && isAccountNull) {
            if (diff != null && diff.containsKey("account")) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                apiRequest.beginTxn();
                apiRequest.beginNewTxn = false;
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), currentBean.getLong("id"), QueryConstants.EQUAL));
            }
            removeAccountFromBean(currentBean);
        } else if (diff == null) {
            if (!isGeneralTask) {
                Long entityID = currentBean.getJSONObject(associatedEntity).getLong("id");
                Long entityAccountID = null;

                if (associatedEntity.equals("request")) {
                    entityAccountID = MSPDeskUtil.getInstance().getWOAccountId(entityID);
                } else if (associatedEntity.equals("project")) {
                    entityAccountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{entityID}).get(entityID);
                } else if (associatedEntity.equals("milestone")) {
                    // A milestone is resolved through its parent project, whose account is used.
                    Long parentProjectID = MileStoneUtil.getInstance().getParentProjectID(entityID);
                    entityAccountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{parentProjectID}).get(parentProjectID);
                } else {
                    entityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(associatedEntity, entityID);
                }

                if (entityAccountID != null) { //add account to Bean based on the associated entity
                    currentBean.put("account", EntityBeanUtil.getTempObject("account", entityAccountID));
                }
            }
        }

        // An account derived above never reaches this check, because the check needs a general
        // task and the account id taken on entry.
        if (ServiceDeskUtil.isMSPLicense() && isGeneralTask && accountID != null) {
            boolean isMarkedOwnerUserGiven = currentBean.isUserGivenField(MARKED_OWNER);
            boolean isOwnerUserGiven = currentBean.isUserGivenField(OWNER);
            if (isAccountUserGiven || isMarkedOwnerUserGiven || isOwnerUserGiven) { //validate marked owner and owner only when the account or any owner is given
                Long ownerID = null;
                String ownerValidationField = null;
                // owner takes precedence over marked_owner when both are present, and the error
                // names whichever field was checked.
                JSONObject ownerJSON = currentBean.optJSONObject(OWNER);
                if (ownerJSON != null) {
                    ownerID = ownerJSON.getLong("id");
                    ownerValidationField = OWNER;
                } else {
                    ownerJSON = currentBean.optJSONObject(MARKED_OWNER);
                    if (ownerJSON != null) {
                        ownerID = ownerJSON.getLong("id");
                        ownerValidationField = MARKED_OWNER;
                    }
                }

                if (ownerID != null) {
                    // The owner must be one of the keys in the technician map that AccountUtil
                    // returns for this account and the current user.
                    Map techMap = AccountUtil.getInstance().getAccountTechs(new Long[]{accountID}, ServiceDeskUtil.getInstance().getUserId());
                    if (!techMap.containsKey(ownerID)) {
                        throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid", 4001, ownerValidationField);
                    }
                }
            }
        }

        // The base preProcess runs last, so it sees the account as set or removed above.
        super.preProcess(diff, currentBean);
    }

    protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
        newBean.remove("account");
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }

        if (GENERAL.equals(currentBean.getString(ASSOCIATED_ENTITY)) && MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory()) {
            EntityOperation oper = apiRequest.operation;
            // With the setting on, a null account on a general task fails on add, but on update it
            // fails only when account is part of the diff, so updates that leave the account alone
            // pass.
            if ((oper.equals(EntityOperation.ADD) || (oper.equals(EntityOperation.UPDATE) && diff.containsKey("account"))) && currentBean.isNull("account")) {
                throw new SDPAPIException(4012, "account");
            }
        }

        return true;
    }
}
