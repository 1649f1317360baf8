package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import org.json.JSONObject;

/**
 * The contract operations of the v3 API beside add, update and delete: renew. The class
 * registered under "ContractApiUtil" serves them.
 */
public class ContractApiUtil {

	private static ContractApiUtil instance;

	public static synchronized ContractApiUtil getInstance() throws Exception {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("ContractApiUtil", null);
			instance = util instanceof ContractApiUtil ? (ContractApiUtil) util : new ContractApiUtil();
		}
		return instance;
	}

	/** The renewal of the request's contract (authInfo.oldBean). */
	public APIResult renew(APIRequest apiRequest) throws Exception {
		return renewContract(apiRequest, apiRequest.convenienceOperationName);
	}

	/**
	 * Adds a contract that renews the old one: its name, description, cost, parent and assets,
	 * with the input's contract values over them ({"contract": {...}} or the contract object
	 * itself). Without dates the new period follows the old one and is as long. The new contract
	 * keeps the old one as the contract it renews (RENEWEDFROM).
	 */
	protected APIResult renewContract(APIRequest apiRequest, String operation) throws Exception {
		EntityBeanObject old = apiRequest.authInfo.oldBean;
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject given = input.optJSONObject("contract") != null ? input.getJSONObject("contract") : input;
		JSONObject contract = new JSONObject();
		for (String key : new String[]{"name", "description", "cost", "parent_contract", "assets"}) {
			if (!old.isNull(key)) {
				contract.put(key, old.get(key));
			}
		}
		Long from = (Long) FieldTypes.valueOf(apiRequest.entity.getFieldByName("active_from"), old.opt("active_from"));
		Long till = (Long) FieldTypes.valueOf(apiRequest.entity.getFieldByName("active_till"), old.opt("active_till"));
		if (till != null) {
			contract.put("active_from", till);
			if (from != null) {
				contract.put("active_till", till + (till - from));
			}
		}
		for (String key : given.keySet()) {
			contract.put(key, given.get(key));
		}
		APIRequest add = new APIRequest();
		add.userId = apiRequest.userId;
		add.entity = apiRequest.entity;
		add.operation = EntityOperation.ADD;
		add.inputData = new InputData(new JSONObject().put("contract", contract), add.entity, null);
		APIResult result;
		APIContext.setAPIRequest(add);
		try {
			result = add.entity.getHandlerInstance().handleOperation(add);
		} finally {
			APIContext.setAPIRequest(apiRequest);
		}
		DataObject dobj = DataAccessUtil.getInstance().get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), add.entityId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("MaintenanceContract");
		row.set("RENEWEDFROM", old.getId());
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
		return result;
	}
}
