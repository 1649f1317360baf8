/*
 * Adds three convenience operations and otherwise defers to PreDefaultEntityHandler. Each one
 * checks roles first: SDAdmin alone for the AI dataset, the entity's GET roles otherwise. The job
 * sheet requires the record to exist and copies the DataGenerator map into JSON; the activity list
 * takes ids from ActivitiesUtil and expands them with getPartialData; the AI dataset copies every
 * column of the rows of three tables. getMetaInfoFor overlays the template form's mandatory flags
 * onto the field metadata.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.*;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.utils.ActivitiesUtil;
import com.calvodex.servicedesk.sdpai.utils.AIWorkOrderUtil;
import com.calvodex.servicedesk.service.DataGenerator;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.*;
import org.json.*;

/**
 * Requests and tasks (the activities): /{plural}/_activities lists those of the user's account
 * scope, /{plural}/{id}/_print_jobsheet answers the record's job sheet data; for requests,
 * /requests/_ai_dataset/{action} answers the AI training data (SDAdmin) and the _metainfo of a
 * template (input {"request": {"template": {"id": …}}}) marks the fields its form makes mandatory.
 */
public class ActivityHandler extends PreDefaultEntityHandler {

	public ActivityHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		// A job sheet also needs an id; without one, print_jobsheet falls through to the inherited
		// handling.
		boolean request = "request".equals(entity.getName()), jobSheet = "print_jobsheet".equals(operation) && apiRequest.entityId != null;
		// ai_dataset is served only for the request entity; on any other entity it goes to the
		// inherited handler.
		if (!jobSheet && !"activities".equals(operation) && !(request && "ai_dataset".equals(operation))) {
			return super.handleOperation(apiRequest);
		}
		JSONArray roles = "ai_dataset".equals(operation) ? new JSONArray().put("SDAdmin") : entity.getRoles(EntityOperation.GET);
		// The check is made with a fresh AuthInfo and no record bean.
		if (!isAuthorized(new AuthInfo(), roles, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		if (jobSheet) {
			// The record is read first, so an id with no row gives 4007 rather than an empty
			// sheet.
			if (!getEntityDO(apiRequest.entityId).containsTable(entity.getTableName())) {
				throw new SDPAPIException(4007);
			}
			DataGenerator generator = (DataGenerator) ServiceDeskUtil.getUtilClassInstance("DataGenerator", null);
			JSONObject sheet = new JSONObject();
			(request ? generator.getWorkOrderData(apiRequest.entityId) : generator.getTaskData(apiRequest.entityId)).forEach((k, v) -> sheet.put(k, v == null ? JSONObject.NULL : v));
			return reply("jobsheet", sheet);
		} else if ("activities".equals(operation)) {
			List<Long> ids = ((ActivitiesUtil) ServiceDeskUtil.getUtilClassInstance("ACTIVITIES_UTIL", null)).getActivityIds(entity.getName());
			// An empty id list answers an empty array without reading anything.
			return reply(entity.getPlural(), ids.isEmpty() ? new JSONArray() : getPartialData(ids.toArray(), null));
		}
		AIModule module = new AIModule();
		// The operation's parameter is passed on as the module's action.
		module.put("action", apiRequest.convenienceOperationParam);
		DataObject dataSet = ((AIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", null)).getDataSet(module);
		JSONObject data = new JSONObject();
		for (String table : new String[]{"WorkOrder", "CategoryDefinition", "RequestTemplate_List"}) {
			for (Iterator<Row> it = dataSet.getRows(table); it.hasNext();) {
				Row row = it.next();
				JSONObject record = new JSONObject();
				row.getColumns().forEach(c -> record.put(c, row.get(c)));
				// append gathers the rows under their table name as an array, so a table with no
				// rows gets no key at all.
				data.append(table, record);
			}
		}
		return reply("ai_dataset", data);
	}

	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject meta = super.getMetaInfoFor(apiRequest), input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		JSONObject template = input == null ? null : input.optJSONObject("template");
		if ("request".equals(entity.getName()) && template != null) {
			// Only for requests whose input names a template: that template's form details are
			// read for a new request with the current user type.
			List<FieldDetail> details = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, template.opt("id"), ServiceDeskUtil.getInstance().getUserType(), null, "new", null, false);
			for (Field field : entity.getFields()) {
				for (FieldDetail detail : details) {
					JSONObject fieldMeta = meta.getJSONObject("fields").optJSONObject(field.getName());
					// A detail marks a field only when its name matches the column, the field is
					// stored and it lives in the entity's own table (case ignored), so fields of
					// other tables keep their flags.
					if (fieldMeta != null && field.isStored() && detail.getName().equals(field.getColumnName()) && field.getTableName().equalsIgnoreCase(entity.getTableName())) {
						fieldMeta.put("mandatory", detail.isMandatory());
					}
				}
			}
		}
		return meta;
	}
}
