package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ContractApiUtil;

/**
 * Maintenance contracts (MaintenanceContract). A contract with a parent is a sub contract (a
 * SubContract row, ISMAINCONTRACT false). POST /contracts/{id}/_renew renews one.
 */
public class ContractEntityHandler extends DefaultEntityHandler {

	public ContractEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (!"renew".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		if (apiRequest.operation != EntityOperation.ADD || apiRequest.entityId == null) {
			throw new SDPAPIException(4007);
		}
		DataObject dobj = getEntityDO(apiRequest.entityId);
		if (!dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		// a renewal adds a contract from this one, so it needs the add roles and access to this one
		AuthInfo info = new AuthInfo();
		info.originalEntity = entity;
		info.originalEntityOperation = EntityOperation.ADD;
		info.oldBean = convertToJSON(apiRequest, dobj);
		apiRequest.authInfo = info;
		if (!isAuthorized(info, entity.getRoles(EntityOperation.ADD), info.oldBean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		return ContractApiUtil.getInstance().renew(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		setParentRows(dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		setParentRows(dobj);
	}

	private void setParentRows(DataObject dobj) {
		Row sub = dobj.getFirstRow("SubContract");
		if (sub != null && sub.get("PARENTCONTRACTID") == null) {
			dobj.deleteRow(sub);
			sub = null;
		}
		Row main = dobj.getFirstRow(entity.getTableName());
		main.set("ISMAINCONTRACT", sub == null);
		dobj.updateRow(main);
	}
}
