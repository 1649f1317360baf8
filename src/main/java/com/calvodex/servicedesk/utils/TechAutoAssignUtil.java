package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.*;

/** Technician auto-assign rules: conditions on request columns, by rule code (1: site, else template). */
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
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0).and(column, value, 0));
		return !DataAccessUtil.getInstance().get(sq).isEmpty();
	}
}
