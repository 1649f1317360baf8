/*
 * Wraps the default entity handling with three extras for request templates. An add or update
 * without a convenience name is handled normally, and then each entry of approval_configurations
 * is written through updateConfig for the resulting id. _approvers is answered directly from
 * ServiceTemplateUtil. _copy rewrites the request in place into a plain add built from the source
 * record, runs it, then duplicates the source's account mappings and approval details onto the new
 * id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.servicedesk.utils.*;
import java.util.*;
import org.json.*;

/** Request templates (approval_configurations written per account); /request_templates/_approvers answers the approvers to choose from (of the accountId's account, else the MSP organisation's); /request_templates/{id}/_copy adds a copy (input fields override the source's) with the source's approval configuration per account. */
public class RequestTemplateHandler extends DefaultEntityHandler {

	public RequestTemplateHandler(Entity entity) {
		super(entity);
	}

	/** A requester's form offers the templates of their user groups (and those of none). */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		crit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		// Only requesters are narrowed; other users get the base criteria unchanged.
		return UserAdminUtil.getInstance().isRequester(apiRequest.userId) ? crit.and(ServiceTemplateUtil.getInstance().getRequesterTemplateCriteria(apiRequest.userId)) : crit;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		Long source = apiRequest.entityId;
		// This must be collection-level: with an id, "approvers" fails the copy test below and
		// goes to the default handling.
		if ("approvers".equals(apiRequest.convenienceOperationName) && source == null) {
			// The UPDATE roles serve as the permission for reading approvers; a refusal is error
			// 4002.
			if (!isAuthorized(new AuthInfo(), entity.getRoles(EntityOperation.UPDATE), null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return reply("approvers", ServiceTemplateUtil.getInstance().getServiceApproverDetails());
		}
		if (!"copy".equals(apiRequest.convenienceOperationName) || source == null) {
			// The input is captured before the default handling runs, and the write test comes
			// after it, so apiRequest.entityId is whatever that handling leaves there.
			JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
			APIResult result = super.handleOperation(apiRequest);
			boolean write = input != null && apiRequest.convenienceOperationName == null && apiRequest.entityId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE);
			JSONArray configs = write ? input.optJSONArray("approval_configurations") : null;
			for (int i = 0; configs != null && i < configs.length(); i++) {
				updateConfig(apiRequest.entityId, configs.getJSONObject(i));
			}
			return result;
		}
		DataObject sourceDO = getEntityDO(source);
		// A missing source gives error 4007 before anything is written.
		if (!sourceDO.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		JSONObject copy = new JSONObject(convertToJSON(apiRequest, sourceDO).toMap()), given = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		// Dropping the id makes the add create a new record; the given keys then replace the
		// copied values one by one.
		copy.remove("id");
		for (String key : given == null ? new JSONObject().keySet() : given.keySet()) {
			copy.put(key, given.get(key));
		}
		// The request becomes a plain add with no convenience name or id. After it runs,
		// apiRequest.entityId is read as the new template's id.
		apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), copy), entity, null);
		apiRequest.convenienceOperationName = null;
		apiRequest.operation = EntityOperation.ADD;
		apiRequest.entityId = null;
		APIResult result = super.handleOperation(apiRequest);
		DataObject configs = DataAccessUtil.getInstance().get("ServiceTempAccMapping", new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), source, QueryConstants.EQUAL));
		DataObject copied = DataAccessUtil.getInstance().constructDataObject();
		for (Iterator<Row> it = configs.getRows("ServiceTempAccMapping"); it.hasNext();) {
			Object account = it.next().get("ACCOUNTID");
			// Mappings without an account are skipped; each other one is re-created for the copy.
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

	/** Writes a template's approval configuration for {"account"} (none: the default workflow): "sla", the flags and "levels" {"<stage>": {"name", "approvers": ["<user id>" or "<id>_orgRoleId"]}}. */
	private void updateConfig(Long templateId, JSONObject config) throws Exception {
		HashMap<String, String[]> approvers = new HashMap<String, String[]>();
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		// A missing levels object means no stages, so only the flags and SLA are written.
		JSONObject levels = config.optJSONObject("levels") == null ? new JSONObject() : config.getJSONObject("levels"), account = config.optJSONObject("account"), sla = config.optJSONObject("sla");
		for (String stage : levels.keySet()) {
			// Stage keys must be numeric. Stage "2" with name "L2" and approvers [5,
			// "7_orgRoleId"] gives names {2: "L2"} and "Stage2Approval" → ["5", "7_orgRoleId"].
			names.put(Integer.valueOf(stage), levels.getJSONObject(stage).optString("name", null));
			approvers.put("Stage" + stage + "Approval", levels.getJSONObject(stage).getJSONArray("approvers").toList().stream().map(String::valueOf).toArray(String[]::new));
		}
		// With no account the configuration is written under "0", with no sla null is passed, and
		// every absent flag reads as false.
		MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(account == null ? "0" : account.get("id").toString(), templateId.toString(), sla == null ? null : sla.getLong("id"),
				config.optBoolean("auto_approval"), config.optBoolean("all_should_approve"), config.optBoolean("first_response"), config.optBoolean("assign_tech_if_approved"), approvers, names);
	}
}
