/*
 * Lists the ids of requests or tasks found by a query whose joins and filter come from two hooks,
 * which add nothing here.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.*;

/** Activities: the requests or tasks the current user may see. */
public class ActivitiesUtil {

	public List<Long> getActivityIds(String module) throws Exception {
		// A module of request in any letter case reads WorkOrder; anything else, including null,
		// reads TaskDetails.
		String table = "request".equalsIgnoreCase(module) ? "WorkOrder" : "TaskDetails", key = table.equals("WorkOrder") ? "WORKORDERID" : "TASKID";
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, key));
		addDefaultJoinsToSelectQuery(module, sq);
		sq.setCriteria(getMSPmoduleAccountCriteria(module));
		List<Long> ids = new ArrayList<Long>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows(table); it.hasNext();) {
			ids.add(it.next().getLong(key));
		}
		return ids;
	}

	public void addDefaultJoinsToSelectQuery(String module, SelectQueryImpl sql) throws Exception {
	}

	public Criteria getMSPmoduleAccountCriteria(String module) throws Exception {
		// No criteria are set here, so the query is unfiltered unless a subclass supplies one.
		return null;
	}
}
