/*
 * Serves contracts with three extra operations and adjusts reference choices and writes. _renew
 * must be an ADD and _sub_contracts or _renewals a GET, each with the id of an existing contract,
 * and each is authorised with an AuthInfo holding that contract's JSON. Renewal goes to
 * ContractApiUtil, while the listings read ids through ContractUtil's queries and expand them with
 * getPartialData. Parent contract and asset choices are narrowed through ContractUtil by the
 * contract's account. Adds and edits keep ISMAINCONTRACT in line with the SubContract row, and an
 * edit also passes name, description and dates to ContractUtil.updateContract.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ContractApiUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maintenance contracts (MaintenanceContract). A contract with a parent is a sub contract (a
 * SubContract row, ISMAINCONTRACT false). POST /contracts/{id}/_renew renews one; GET
 * /contracts/{id}/_sub_contracts and _renewals list its sub contracts and the contracts renewing it.
 * The parent contracts and assets offered, and edits, go through the edition's ContractUtil.
 */
public class ContractEntityHandler extends DefaultEntityHandler {

	public ContractEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String op = apiRequest.convenienceOperationName;
		boolean renew = "renew".equals(op);
		if (!renew && !"sub_contracts".equals(op) && !"renewals".equals(op)) {
			return super.handleOperation(apiRequest);
		}
		// The request's operation must match: _renew only as an add, the listings only as a get,
		// and all of them need an id; otherwise 4007.
		EntityOperation operation = renew ? EntityOperation.ADD : EntityOperation.GET;
		if (apiRequest.operation != operation || apiRequest.entityId == null) {
			throw new SDPAPIException(4007);
		}
		DataObject dobj = getEntityDO(apiRequest.entityId);
		// An id with no contract row also gives 4007, the same as a wrong operation.
		if (!dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		// a renewal adds a contract from this one, so it needs the add roles and access to this one
		AuthInfo info = new AuthInfo();
		info.originalEntity = entity;
		info.originalEntityOperation = operation;
		info.oldBean = convertToJSON(apiRequest, dobj);
		// The AuthInfo is left on apiRequest for the steps that follow.
		apiRequest.authInfo = info;
		if (!isAuthorized(info, entity.getRoles(operation), info.oldBean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		if (renew) {
			return ContractApiUtil.getInstance().renew(apiRequest);
		}
		SelectQuery query = "renewals".equals(op) ? ContractUtil.getInstance().getRenewdDetail(apiRequest.entityId) : ContractUtil.getInstance().getChildDetail(apiRequest.entityId);
		List<Object> ids = ids(DataAccessUtil.getInstance().get(query));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPlural());
		er.setData(ids.isEmpty() ? new JSONArray() : getPartialData(ids.toArray(), null));
		return new APIResult(er);
	}

	/**
	 * Collects the key column of each row of the contract table; rows of other tables in the data
	 * object are ignored.
	 */
	private List<Object> ids(DataObject dobj) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		for (Iterator<Row> it = dobj.getRows(entity.getTableName()); it.hasNext();) {
			ids.add(it.next().get(entity.getKeyColumn()));
		}
		return ids;
	}

	/** A parent contract is one of those of the contract's account (given, else stored), or of the user's when there is none. */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		crit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		// Only the contract's own parent_contract field is narrowed; any other reference keeps the
		// inherited criterion.
		if (referringEntity != entity || !"parent_contract".equals(referringField.getName())) {
			return crit;
		}
		Long accountId = accountOf(thisEntityJSON, referringEntityId);
		ContractUtil util = ContractUtil.getInstance();
		// With no account known, the choices come from ContractUtil.getParentContracts for this
		// contract; otherwise from those of that account. The ids are merged in as an IN on the
		// contract key.
		List<Object> ids = ids(accountId == null ? util.getParentContracts(referringEntityId) : util.getParentContractForAcc(accountId, referringEntityId));
		return APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), ids.toArray(), QueryConstants.IN));
	}

	private static Long accountOf(JSONObject contract, Long id) throws Exception {
		JSONObject account = contract == null ? null : contract.optJSONObject("account");
		// A given account id comes first; failing that, a stored contract's ContractAccountMapping
		// row is read; a new contract without an account gives null. Example:
		// {"account":{"id":"12"}} gives 12 through toString, so both string and number ids work.
		return account != null && account.has("id") ? Long.valueOf(account.get("id").toString()) : id == null ? null
				: (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), id, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/**
	 * The assets a contract may take are those of ContractUtil.getContractAssets; those offered
	 * (_allowed_values) are of the contract's account (MSPThreadLocal "1", with "14" whether the user may view all).
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		// Only the assets field is narrowed further.
		if (!"assets".equals(referringField.getName())) {
			return criteria;
		}
		List<Object> assets = new ArrayList<Object>();
		// kept is a copy of the thread-local map taken before any change, so the finally block can
		// put it back as it was.
		HashMap local = MSPThreadLocal.get(), kept = new HashMap(local);
		Long accountId = accountOf(referEntJSON, id);
		// The account keys are set only for _allowed_values with a known account; other calls run
		// getContractAssets with the thread's values unchanged.
		if (accountId != null && "allowed_values".equals(apiRequest.convenienceOperationName)) {
			local.put("1", String.valueOf(accountId));
			local.put("14", MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId));
		}
		try {
			// Assets are read with only the contract id given, and the ids come from the result's
			// Resources rows.
			for (Iterator<Row> it = DataAccessUtil.getInstance().get(ContractUtil.getInstance().getContractAssets(null, null, null, id, null)).getRows("Resources"); it.hasNext();) {
				assets.add(it.next().get("RESOURCEID"));
			}
		} finally {
			// Restores the map even if the read throws, so later work on this thread does not see
			// the account set here.
			local.clear();
			local.putAll(kept);
		}
		// The asset ids are merged in as an IN on Resources.RESOURCEID.
		return APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Resources", "RESOURCEID"), assets.toArray(), QueryConstants.IN));
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// Runs on the built data object, so a new contract is flagged before it is stored.
		setParentRows(dobj);
		return dobj;
	}

	/** The contract's own values are written through ContractUtil.updateContract. */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		Row main = setParentRows(dobj);
		ContractDefForm form = new ContractDefForm();
		// The form carries only the id, name, description and dates taken from the main row.
		form.setContractID(String.valueOf(apiRequest.entityId));
		form.setContractName((String) main.get("CONTRACTNAME"));
		form.setDescription((String) main.get("DESCRIPTION"));
		form.setFromDate((Long) main.get("FROMDATE"));
		form.setToDate((Long) main.get("TODATE"));
		ContractUtil.getInstance().updateContract(form, null, "API");
	}

	/**
	 * A SubContract row without a parent is deleted, so clearing parent_contract turns a sub
	 * contract back into a main one. ISMAINCONTRACT is then true exactly when no SubContract row
	 * remains. Example: PARENTCONTRACTID 7 keeps the row and sets false, while null deletes it and
	 * sets true.
	 */
	private Row setParentRows(DataObject dobj) {
		Row sub = dobj.getFirstRow("SubContract");
		if (sub != null && sub.get("PARENTCONTRACTID") == null) {
			dobj.deleteRow(sub);
			sub = null;
		}
		Row main = dobj.getFirstRow(entity.getTableName());
		main.set("ISMAINCONTRACT", sub == null);
		dobj.updateRow(main);
		return main;
	}
}
