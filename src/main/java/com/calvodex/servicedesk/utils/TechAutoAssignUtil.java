package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.*;
import org.json.JSONObject;

/** Technician auto-assign rules (TechAutoAssignRule): conditions on request columns, by rule code (1: site, else template). */
public class TechAutoAssignUtil {

	protected Map<String, String> fieldsMap = new LinkedHashMap<String, String>();

	public TechAutoAssignUtil() throws Exception {
		initFieldsMap();
	}

	protected void initFieldsMap() {
		fieldsMap.put("SITEID", "site");
		fieldsMap.put("TEMPLATEID", "template");
	}

	protected Column getCriteriaColumn(int rule) throws Exception {
		return Column.getColumn("WorkOrder", rule == 1 ? "SITEID" : "TEMPLATEID");
	}

	/** Whether the request meets a rule's condition: the rule's column holds the value. */
	public boolean isRuleMatching(Long woId, int rule, Object value) throws Exception {
		Column column = getCriteriaColumn(rule);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		if (!"WorkOrder".equals(column.getTableAlias())) {
			sq.addJoin(new Join("WorkOrder", column.getTableAlias(), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
		}
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL).and(column, value, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get(sq).isEmpty();
	}

	/** The request's technician (WorkOrderStates.OWNERID) becomes that of the first rule (by key) it meets. */
	public void assignTechnician(Long woId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("TechAutoAssignRule"));
		sq.addSelectColumn(Column.getColumn("TechAutoAssignRule", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("TechAutoAssignRule", "RULEID"), true));
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows("TechAutoAssignRule"); it.hasNext();) {
			Row rule = it.next();
			if (isRuleMatching(woId, ((Number) rule.get("RULETYPE")).intValue(), rule.get("RULEVALUE"))) {
				DataObject states = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
				Row row = states.getFirstRow("WorkOrderStates");
				if (row == null) {
					row = new Row("WorkOrderStates");
					row.set("WORKORDERID", woId);
					states.addRow(row);
				}
				row.set("OWNERID", rule.get("TECHNICIANID"));
				states.updateRow(row);
				DataAccessUtil.getInstance().update(states);
				return;
			}
		}
	}

	/** The conditions a rule may use, by field: the edition's own (account) first, then site and template, each with the values offered. */
	public JSONObject getRuleMetaInfo() throws Exception {
		JSONObject meta = new JSONObject("{" + getAccountMetaInfoForTAARules() + "\"site\":{\"href\":\"/requests/site\",\"type\":\"lookup\"},\"template\":{\"href\":\"/requests/template\",\"type\":\"lookup\"}}");
		for (Map.Entry<String, String> field : fieldsMap.entrySet()) {
			Map values = new LinkedHashMap(), withDeleted = new LinkedHashMap();
			handleMapValuesForTAARules(field.getKey(), values, withDeleted);
			if (!values.isEmpty() && meta.has(field.getValue())) {
				meta.getJSONObject(field.getValue()).put("values", values);
			}
		}
		return meta;
	}

	/** Members ("name":{…},) put before the site and template conditions. */
	protected String getAccountMetaInfoForTAARules() throws Exception {
		return "";
	}

	/** The values (id to name) offered for the rule column, and those with deleted ones. */
	protected void handleMapValuesForTAARules(String rulestring, Map ht, Map htWithDeleted) throws Exception {
	}
}
