package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.usermerge.MSPUserMergeUtil;

/**
 * Users (and, through TechnicianEntityHandler, technicians). Every user has its SDUser row, a
 * login row (AaaLogin) only while it has a login name and an account row only while it has an
 * account; the password is never replied. The rows
 * written are kept in the request as "userDO".
 */
public class UserHandler extends DefaultEntityHandler {

	public UserHandler(Entity entity) throws Exception {
		super(entity);
	}

	/** GET /users/_merge_list[/{text}]: the users to merge (name or e-mail holding the text), for those who may update users. */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (!"merge_list".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		if (!isAuthorized(new AuthInfo(), entity.getRoles(EntityOperation.UPDATE), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("merge_list");
		er.setData(MSPUserMergeUtil.getInstance().getUserMergeList(apiRequest.convenienceOperationParam, false));
		return new APIResult(er);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		if (!dObj.containsTable("SDUser")) {
			Row user = new Row("SDUser");
			user.set("USERID", dObj.getFirstValue(entity.getTableName(), entity.getKeyColumn()));
			dObj.addRow(user);
		}
		return keepUserRows(apiRequest, dObj);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		keepUserRows(apiRequest, dObj);
	}

	private DataObject keepUserRows(APIRequest apiRequest, DataObject dObj) {
		Row login = dObj.getFirstRow("AaaLogin");
		if (login != null && login.get("NAME") == null) {
			dObj.deleteRow(login);
		}
		Row account = dObj.getFirstRow("RequesterAccountMapping");
		if (account != null && account.get("ACCOUNTID") == null) {
			dObj.deleteRow(account);
		}
		apiRequest.setTransientValue("userDO", dObj);
		return dObj;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		bean.remove("password");
		return bean;
	}
}
