/*
 * Checks that a contract's parent contract and assets belong to its account before the parent
 * validator runs. The account ID comes from AccountAPIUtil and feeds both checks. Each check runs
 * on add, and on update only when its field differs between the old and new beans, per
 * performValidation. Any failure throws SDPAPIException with code 4001 naming the offending field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPContractEntityValidator extends ContractEntityValidator {

    public MSPContractEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess (EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // accountId is later compared with accountId.equals, so the checks below need it non-null
        // whenever they run.
        Long accountId = AccountAPIUtil.getInstance().validateAccountInBean(oldBean, newBean, apiRequest);
        // The parent contract is checked before the assets, and the first failure stops the
        // request.
        validateParentContract(accountId, newBean, oldBean, apiRequest);
        validateAssets(accountId, newBean, oldBean, apiRequest);
        super.validateAndPreProcess(oldBean, newBean);
    }

    private void validateAssets (Long accountId, EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception{
        if (!performValidation("assets", newBean, oldBean, apiRequest)) {
            return;
        }

        // A missing or null assets key, or an empty array, means nothing to check.
        if (newBean.has("assets") && !newBean.isNull("assets")) {
            JSONArray assetArr = newBean.getJSONArray("assets");
            if (!assetArr.isEmpty()) {
                //To check whether the assetIDs provided in assets key is valid or not.
                for (int i = 0; i < assetArr.length(); i++) {
                    JSONObject assetObj = assetArr.getJSONObject(i);
                    Long assetId = assetObj.getLong("id");
                    Long assetAccId = MSPDeskUtil.getInstance().getAssetAccountID(assetId);
                    // An asset from another account, or one with no account (a null result), is
                    // allowed only if the account's shared assets include it.
                    if (!accountId.equals(assetAccId)) {
                        // The shared list is fetched again for each mismatched asset. It is
                        // compared by CI ID, so the asset's resource ID is converted first.
                        Vector<Long> sharedAssets = MSPDeskUtil.getInstance().getSharedAssets(accountId, null, null);
                        Long assetCiid = CMDBUtil.getInstance().getCIIDForResourceId(assetId);
                        if (!sharedAssets.contains(assetCiid))
                            throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "assets", 4001, "assets");
                    }
                }

            }
        }
    }

    private void validateParentContract(Long accountId, EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception{

        if (!performValidation("parent_contract", newBean, oldBean, apiRequest)) {
            return;
        }

        if (newBean.has("parent_contract") && !newBean.isNull("parent_contract")) {
            JSONObject parentObj = newBean.getJSONObject("parent_contract");
            // The parent must be given by id, since getLong throws without it.
            Long parentContractId = parentObj.getLong("id");

            // Reads the parent contract's ACCOUNTID from ContractAccountMapping. A parent with no
            // mapping returns null, which never equals accountId, so it is rejected.
            Long accID = (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping",
                    new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), parentContractId,
                            QueryConstants.EQUAL),
                    "ACCOUNTID");
            if (!accountId.equals(accID))
                throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "parent_contract", 4001, "parent_contract");
        }
    }
    
    /**
     * Returns true for ADD. For UPDATE it returns true only if the diff of the two beans contains
     * the field, and false for any other operation.
     */
    private boolean performValidation (String field, EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
        boolean performValidation = false;
        if (apiRequest.operation == EntityOperation.ADD) {
            performValidation = true;
        } else if (apiRequest.operation == EntityOperation.UPDATE) {
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            if (diff.containsKey(field)) {
                performValidation = true;
            }
        }
        return performValidation;
    }

	/**
	 * Returns true unconditionally.
	 */
	public boolean removeAccountFromBean() throws Exception {
		return true;
	}
}
