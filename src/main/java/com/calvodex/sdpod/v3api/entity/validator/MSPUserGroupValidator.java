/*
 * Ties MSP user groups to one account. validate requires a non-zero account id and requires
 * criteria unless the request marks the group as a super group. It also checks that any department
 * or department.site values in the criteria belong to that account. preProcess then appends an
 * account criterion to the group's criteria.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPUserGroupValidator extends UserGroupValidator {

    public MSPUserGroupValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // A false from the base validate becomes the result, but the criteria checks below still
        // run and can throw.
        Boolean toReturn = true;
        if (!super.validate(diff, currentBean, apiRequest))
            toReturn = false;
        else if(!MSPUserAPIUtil.getInstance().jsonKeyExistCheck(currentBean, "account") || currentBean.getJSONObject("account").getLong("id") == 0L)
            throw new SDPAPIException(4001, "account");
        // isSuperGroup is a transient value on the request; when it is unset or false, the group
        // must carry criteria or fail with 4012 on criteria.
        Boolean isSuperGroup = (Boolean) apiRequest.getTransientValue("isSuperGroup");
        if((isSuperGroup != null && isSuperGroup) || UserAPIUtil.getInstance().jsonKeyExistCheck(currentBean, "criteria")){
            Long accountId = currentBean.getJSONObject("account").getLong("id");
            if(currentBean.has("criteria")){
                ArrayList<String> accountScopedFields = new ArrayList<String>(Arrays.asList("department", "department.site"));
                JSONArray criteriaJsonArray = currentBean.getJSONArray("criteria");
                for(int index = 0; index < criteriaJsonArray.length(); index++){
                    JSONObject criteriaFieldJson = criteriaJsonArray.getJSONObject(index);
                    String criteriaFieldName = criteriaFieldJson.getString("field");
                    if(accountScopedFields.contains(criteriaFieldName)) {
                        JSONArray fieldValues = new JSONArray();
                        // A criterion may give a values array or a single value. Either way the
                        // ids are checked one by one, and JSON null entries are skipped.
                        if(criteriaFieldJson.has("values"))
                            fieldValues = criteriaFieldJson.getJSONArray("values");
                        else
                            fieldValues.put(criteriaFieldJson.get("value"));
                        for(int valueIdx = 0; valueIdx < fieldValues.length(); valueIdx++){
                            if(fieldValues.get(valueIdx).equals(null)) continue;
                            Long fieldValue = fieldValues.getLong(valueIdx);
                            switch (criteriaFieldName){
                                case "department":
                                    // Each department or site id must resolve to the group's
                                    // account, so a department from another account fails on that
                                    // field.
                                    if(!MSPUserAPIUtil.getInstance().getAccountForDepartment(fieldValue).equals(accountId))
                                        throw new SDPAPIException(4001, "department");
                                    break;

                                case "department.site":
                                    if(!AccountUtil.getInstance().getAccountForSite(fieldValue).equals(accountId))
                                        throw new SDPAPIException(4001, "department.site");
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            throw new SDPAPIException(4012, "criteria");
        }
        return toReturn;
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        Long accountId = currentBean.getJSONObject("account").getLong("id");
        // The account criterion is added after any existing criteria, with condition is, operator
        // and, and the id as a string. For example, for account 12 a single department criterion
        // becomes that criterion followed by account is "12".
        JSONArray criteriaJsonArray = currentBean.optJSONArray("criteria") != null ? currentBean.optJSONArray("criteria") : new JSONArray();
        JSONObject accountJson = new JSONObject();
        accountJson.put("field", "account");
        accountJson.put("values", new JSONArray().put(accountId.toString()));
        accountJson.put("condition", "is");
        accountJson.put("logical_operator", "and");
        criteriaJsonArray.put(accountJson);
        currentBean.put("criteria", criteriaJsonArray);
    }
}
