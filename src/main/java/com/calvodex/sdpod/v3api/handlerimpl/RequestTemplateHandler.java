package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.Iterator;
import org.json.JSONObject;

/** Request templates; /request_templates/{id}/_copy adds a copy (input fields override the source's) with the source's approval configuration per account. */
public class RequestTemplateHandler extends DefaultEntityHandler {

	public RequestTemplateHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		Long source = apiRequest.entityId;
		if (!"copy".equals(apiRequest.convenienceOperationName) || source == null) {
			return super.handleOperation(apiRequest);
		}
		DataObject sourceDO = getEntityDO(source);
		if (!sourceDO.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		JSONObject copy = new JSONObject(convertToJSON(apiRequest, sourceDO).toMap()), given = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		copy.remove("id");
		for (String key : given == null ? new JSONObject().keySet() : given.keySet()) {
			copy.put(key, given.get(key));
		}
		apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), copy), entity, null);
		apiRequest.convenienceOperationName = null;
		apiRequest.operation = EntityOperation.ADD;
		apiRequest.entityId = null;
		APIResult result = super.handleOperation(apiRequest);
		DataObject configs = DataAccessUtil.getInstance().get("ServiceTempAccMapping", new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), source, QueryConstants.EQUAL));
		DataObject copied = DataAccessUtil.getInstance().constructDataObject();
		for (Iterator<Row> it = configs.getRows("ServiceTempAccMapping"); it.hasNext();) {
			Object account = it.next().get("ACCOUNTID");
			if (account != null) {
				Row row = new Row("ServiceTempAccMapping");
				row.set("TEMPLATEID", apiRequest.entityId);
				row.set("ACCOUNTID", account);
				copied.addRow(row);
			}
		}
		DataAccessUtil.getInstance().add(copied);
		ServiceTemplateUtil.getInstance().copyApprovalDetails(source, apiRequest.entityId, false);
		return result;
	}
}
