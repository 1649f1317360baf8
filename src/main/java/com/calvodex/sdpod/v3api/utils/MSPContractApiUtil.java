/*
 * Before the parent renews a contract, makes the new contract's account agree with the account of
 * the contract being renewed. That account is read from ContractAccountMapping using the old
 * contract's id. If the input names an account, its id must equal that account, or an
 * SDPAPIException with code 4001 is thrown. If the account is missing or null, it is filled in and
 * the request input is rebuilt. The singleton and its logger are created together on the first
 * getInstance call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPContractApiUtil extends ContractApiUtil {
	private static Logger logger;
	private static MSPContractApiUtil util = null;

	public static MSPContractApiUtil getInstance() throws Exception {
		if (util == null) {
			util = new MSPContractApiUtil();
			logger = Logger.getLogger(MSPContractApiUtil.class.getName());
		}
		return util;
	}
	
	
	@Override
	protected APIResult renewContract(	APIRequest apiRequest, String operation) throws Exception {
		//get the parent account id of old contract 
		EntityBeanObject contractBean = apiRequest.authInfo.oldBean;
		Long oldContractId = contractBean.getId();
		
		Long parentAccId = (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), oldContractId, QueryConstants.EQUAL), "ACCOUNTID");
		
		//check the existence of account Json
		JSONObject contractJson = apiRequest.inputData.getInputJSON().getJSONObject("contract");
		if(contractJson.has(MSPEntityNameConstants.ACCOUNT) && !contractJson.isNull(MSPEntityNameConstants.ACCOUNT)) {
			Long accId = contractJson.getJSONObject(MSPEntityNameConstants.ACCOUNT).getLong("id");
			// A null parent account never equals the given id, so that case also throws.
			if(accId.equals(parentAccId)) {
				/**condition satisfies - no function required*/ 
			}else {
				throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", MSPEntityNameConstants.ACCOUNT, 4001, "account");
			}
		} else {
			JSONObject accJson = new JSONObject();
			accJson.put("id", parentAccId);
			contractJson.put(MSPEntityNameConstants.ACCOUNT, accJson);			
			// The input is replaced with new InputData so that super.renewContract reads the
			// contract with the injected account.
			apiRequest.inputData = new InputData(contractJson, apiRequest.entity, apiRequest.entityId);
		}
		
		return super.renewContract(apiRequest, operation);
	}
}
