package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Request (work order) reads.
 */
public class WorkOrderUtil {

	private static WorkOrderUtil instance = new WorkOrderUtil();

	public static WorkOrderUtil getInstance() {
		return instance;
	}

	/** The value of a column of the row of tableName whose idColumn is requestId, or null. */
	public Object getRequestValue(String tableName, String columnName, Long requestId, String idColumn) throws Exception {
		return DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), requestId, 0), columnName);
	}
}
