/*
 * Builds the job-sheet data of one request or task: a query that selects every column of the row
 * with the given id, and a map from each sheet variable to its [column, table]. getData runs the
 * query and reads each variable's column from the first row of its table, so the map and the query
 * must name the same table. The query builders are protected and the maps public, so a subclass
 * can swap the query or extend the variables.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a request or task for the job sheet: its query, and the variables of the sheet, each
 * mapped to [column, table] of that query.
 */
public class DataGenerator {

	protected SelectQuery getWorkorderSQL(Long workorderID) throws Exception {
		return query("WorkOrder", "WORKORDERID", workorderID);
	}

	protected SelectQuery getTaskSQL(Long taskID) throws Exception {
		return query("TaskDetails", "TASKID", taskID);
	}

	/**
	 * Selects all columns of the table, limited to rows whose key column equals the id;
	 * getWorkorderSQL and getTaskSQL differ only in table and key.
	 */
	private static SelectQuery query(String table, String key, Long id) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable(table));
		sql.addSelectColumn(Column.getColumn(table, "*"));
		sql.setCriteria(new Criteria(Column.getColumn(table, key), id, QueryConstants.EQUAL));
		return sql;
	}

	/**
	 * Index 0 of each list is the column and index 1 the table, the order in which getData reads
	 * them.
	 */
	public HashMap<String, List> getWorkHash() throws Exception {
		HashMap<String, List> hash = new HashMap<String, List>();
		hash.put("RequestId", Arrays.asList("WORKORDERID", "WorkOrder"));
		hash.put("Subject", Arrays.asList("TITLE", "WorkOrder"));
		hash.put("Description", Arrays.asList("DESCRIPTION", "WorkOrder"));
		return hash;
	}

	public HashMap<String, List> getTaskHash() throws Exception {
		HashMap<String, List> hash = new HashMap<String, List>();
		hash.put("TaskId", Arrays.asList("TASKID", "TaskDetails"));
		hash.put("Title", Arrays.asList("TITLE", "TaskDetails"));
		hash.put("Description", Arrays.asList("DESCRIPTION", "TaskDetails"));
		return hash;
	}

	public Map<String, Object> getWorkOrderData(Long workorderID) throws Exception {
		return getData(getWorkorderSQL(workorderID), getWorkHash());
	}

	public Map<String, Object> getTaskData(Long taskID) throws Exception {
		return getData(getTaskSQL(taskID), getTaskHash());
	}

	/** Variable to value: the column of the first row of its table, null when the query holds none. */
	private static Map<String, Object> getData(SelectQuery sql, Map<String, List> hash) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		// Keeps the order in which the variable map iterates, which for a HashMap is not the order
		// of the put calls.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, List> e : hash.entrySet()) {
			String table = (String) e.getValue().get(1);
			// RequestId maps to [WORKORDERID, WorkOrder], so its value is the WORKORDERID of the
			// first WorkOrder row.
			data.put(e.getKey(), dobj.containsTable(table) ? dobj.getFirstRow(table).get((String) e.getValue().get(0)) : null);
		}
		return data;
	}
}
