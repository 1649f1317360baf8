/*
 * Checks that an MSP solution's accounts, user groups and owners agree. validate returns false for
 * a solution that is added, or updated, with no associated accounts unless is_global is true.
 * validateAndPreProcess takes the add or update path, gathers the groups, owners and accounts that
 * apply, and passes them to the two checks. The group check validates and also rewrites
 * user_group_mapping on the new bean, adding an account's super group where no chosen group covers
 * that account; the owner check only throws.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;

public class MSPSolutionValidator extends SolutionValidator{

	public MSPSolutionValidator(Entity entity) {
		super(entity);
	}

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The base rules run first, and a false from them is returned before any account rule is
        // looked at.
        if(!super.validate(diff,currentBean,apiRequest)) {
            return false;
        }
        // On add, a missing or empty associated_accounts passes only when is_global is present and
        // true; an absent is_global counts as false, and the method returns false rather than
        // throwing.
        if(apiRequest.operation == EntityOperation.ADD){
            if(!currentBean.has("associated_accounts") || currentBean.getJSONArray("associated_accounts").isEmpty()) {
                if (!currentBean.has("is_global") || (currentBean.has("is_global") && !currentBean.getBoolean("is_global"))) {
                    return false;
                }
            }
        }else if(apiRequest.operation == EntityOperation.UPDATE){
            // On update the rule fires only when the request set associated_accounts to an empty
            // array, and is_global is read from the current bean; leaving accounts untouched never
            // fails here.
            if(diff.containsKey("associated_accounts")) {
                JSONArray accounts = (JSONArray) diff.get("associated_accounts").getNewValue();
                if(accounts.isEmpty()) {
                    if (!currentBean.has("is_global") || (currentBean.has("is_global") && !currentBean.getBoolean("is_global"))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean,newBean);

        // The operation comes from the request held in APIContext, so this must run inside an API
        // call; operations other than add and update skip both checks.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.operation == EntityOperation.ADD){
            validateEntityForAdd(newBean);
        }else if(apiRequest.operation == EntityOperation.UPDATE) {
            // The diff is computed here from the old and new beans rather than received, and it
            // decides which checks validateEntityForUpdate runs.
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean,newBean);
            validateEntityForUpdate(diff, newBean);
        }
    }

    /**
     * A changed user_group_mapping triggers the group check and a changed owner triggers the owner
     * check. A changed associated_accounts triggers both, with the solution's own groups (less the
     * super groups, added again for the accounts they cover) and owners where those did not change.
     * If accounts did not change but a check runs, the accounts stored on the old bean in authInfo
     * are used.
     */
    private void validateEntityForUpdate(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception {
        JSONArray userGroups = new JSONArray();
        boolean doUgAccValidation = false;
        if(diff.containsKey("user_group_mapping")) {
            userGroups = (JSONArray) diff.get("user_group_mapping").getNewValue();
            doUgAccValidation = true;
        }
        JSONArray owners = new JSONArray();
        boolean doTechAccValidation = false;
        if(diff.containsKey("owner")) {
            owners = (JSONArray) diff.get("owner").getNewValue();
            doTechAccValidation = true;
        }
        JSONArray associatedAccounts = new JSONArray();
        if(diff.containsKey("associated_accounts")) {
            associatedAccounts = (JSONArray) diff.get("associated_accounts").getNewValue();
            doUgAccValidation = true;
            doTechAccValidation = true;
            // Kept super groups are dropped so that only the super groups of the new accounts get
            // added back; for example, kept groups [g1, sX] with sX a super group become [g1]
            // here.
            if(!diff.containsKey("user_group_mapping") && newBean.has("user_group_mapping") && !newBean.isNull("user_group_mapping")) {
                JSONArray keptGroups = newBean.getJSONArray("user_group_mapping");
                for(int i = 0;i<keptGroups.length();i++){
                    if(!MSPUserGroupUtil.getInstance().isSuperUserGroup(keptGroups.getJSONObject(i).getLong("id"))){
                        userGroups.put(keptGroups.getJSONObject(i));
                    }
                }
            }
            if(!diff.containsKey("owner") && newBean.has("owner") && !newBean.isNull("owner")) {
                owners = newBean.getJSONArray("owner");
            }
        }else if(doUgAccValidation || doTechAccValidation){
            APIRequest apiRequest = APIContext.getAPIRequest();
            associatedAccounts = apiRequest.authInfo.oldBean.getJSONArray("associated_accounts");
        }

        if(doUgAccValidation) {
            validateUsergroupsAndAccounts(userGroups, associatedAccounts, newBean);
        }
        // An empty owner list skips the owner check, so clearing the owners never fails on
        // accounts.
        if(doTechAccValidation && !owners.isEmpty()){
            validateOwnersAndAccounts(owners,associatedAccounts);
        }
    }

    private void validateEntityForAdd(EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONArray userGroups = new JSONArray();
        if(newBean.has("user_group_mapping") && !newBean.isNull("user_group_mapping")){
            userGroups = newBean.getJSONArray("user_group_mapping");
        }
        JSONArray owners = new JSONArray();
        if(newBean.has("owner")){
            owners = newBean.getJSONArray("owner");
        }
        JSONArray associatedAccounts = new JSONArray();
        // A global solution is checked against the account list from AccountUtil, whose second
        // argument tells whether the caller holds the SDAdmin role; otherwise associated_accounts
        // is read from the bean.
        if(newBean.has("is_global") && newBean.getBoolean("is_global")){
            associatedAccounts = AccountUtil.getInstance().getAccountsAsJSON(true ,ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId));
        }else{
            associatedAccounts = newBean.getJSONArray("associated_accounts");
        }
        // The group check always runs on add, so even with no groups given, each account that has
        // a super group gets it added to user_group_mapping.
        validateUsergroupsAndAccounts(userGroups, associatedAccounts, newBean);
        if(!owners.isEmpty()) {
            validateOwnersAndAccounts(owners, associatedAccounts);
        }
    }

    private void validateOwnersAndAccounts(JSONArray owners, JSONArray associatedAccounts) throws Exception {
        ArrayList<Long> associatedAccountsList = new ArrayList<Long>();
        if(!associatedAccounts.isEmpty()){
            for(int i = 0;i<associatedAccounts.length();i++){
                Long accId = associatedAccounts.getJSONObject(i).getLong("id");
                associatedAccountsList.add(accId);
            }
        }
        if(!owners.isEmpty()) {
            for(int i = 0;i<owners.length();i++){
                Long techId = owners.getJSONObject(i).getLong("id");
                // Each owner must share at least one account with the solution: the technician's
                // accounts from MSPUserAPIUtil are intersected with the account ids, and an empty
                // result throws on the owner field. With no accounts at all, every owner fails.
                Vector techAssociatedAccs = MSPUserAPIUtil.getInstance().getTechnicianAccountMappingCache(techId);
                techAssociatedAccs.retainAll(associatedAccountsList);
                if(techAssociatedAccs.isEmpty()){
                    throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid",4001,"owner");
                }
            }
        }
    }

    private void validateUsergroupsAndAccounts(JSONArray userGroups, JSONArray associatedAccounts, EntityBeanObject newBean) throws Exception {
        ArrayList<Long> associatedUsergroups = new ArrayList<Long>();
        if(!userGroups.isEmpty()){
            for(int i = 0;i<userGroups.length();i++){
                Long ugId = userGroups.getJSONObject(i).getLong("id");
                associatedUsergroups.add(ugId);
            }
        }
        // All group-to-account mapping rows are loaded once and then filtered in memory for each
        // account.
        DataObject ugAccDo = MSPUserGroupUtil.getInstance().getUserGroupAccMapDO();
        for (int i = 0;i<associatedAccounts.length();i++){
            boolean groupAlreadyPresent = false;
            Long superGrpId = null;
            Long accId = associatedAccounts.getJSONObject(i).getLong("id");
            Criteria accCrit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
            Iterator it = ugAccDo.getRows("UserGroupsAccMapping",accCrit);
            while (it.hasNext()){
                Row r = (Row) it.next();
                Long ugId = r.getLong("USERGROUPID");
                boolean isSuperGrp = r.getBoolean("ISSUPERGROUP");
                if(isSuperGrp) {
                    superGrpId = ugId;
                }
                // A requested id is removed after its first match, so a group covering two
                // accounts counts only for the first one. The second account, lacking a match of
                // its own, gets its super group added.
                if(associatedUsergroups.contains(ugId)){
                    groupAlreadyPresent = true;
                    associatedUsergroups.remove(ugId);
                }
            }
            // For accounts [A, B] and groups [g1], with g1 mapped to A and super groups sA and sB:
            // A matches g1 and adds nothing, while B matches nothing and adds sB, giving [g1, sB].
            // If an account has several super group rows, the last one read is used.
            if(!groupAlreadyPresent && superGrpId !=null){
                EntityBeanObject ugBean = EntityBeanObject.getNewBeanObject(Entity.getByName("user_group"));
                ugBean.put("id", superGrpId);
                userGroups.put(ugBean);
            }

        }
        // Any id still pending is mapped to none of the accounts and fails the request; only when
        // none remain is the extended list written back to the bean.
        if(!associatedUsergroups.isEmpty()){
            throw new SDPAPIException("sdp.msp.userrgoup.account.validation",4001,"user_group_mapping");
        }
        newBean.put("user_group_mapping", userGroups);
    }
}
