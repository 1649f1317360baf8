package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;

/** Request data for the AI features: requests (not trashed) labelled with their category (action categoryprediction) or template. */
public class AIWorkOrderUtil {

	/** What the query reads: the whole data set. */
	public static class QueryInfo {
	}

	protected AIWorkOrderUtil() {
	}

	/** The module's training data: WorkOrder rows with their label rows. */
	public DataObject getDataSet(AIModule aimodule) throws Exception {
		return DataAccessUtil.getInstance().get(getQuery(new QueryInfo(), aimodule, "train", true));
	}

	protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
		boolean category = "categoryprediction".equalsIgnoreCase(aimodule.getAction());
		String label = category ? "CategoryDefinition" : "RequestTemplate_List";
		String[] woId = {"WORKORDERID"}, key = {category ? "CATEGORYID" : "TEMPLATEID"};
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		if (category) {
			sq.addJoin(new Join("WorkOrder", "WorkOrderStates", woId, woId, Join.INNER_JOIN));
		}
		sq.addJoin(new Join(category ? "WorkOrderStates" : "WorkOrder", label, key, key, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("WorkOrder", isDataSetRequired ? "*" : "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn(label, "*"));
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "IS_TRASHED"), Boolean.FALSE, QueryConstants.EQUAL));
		return sq;
	}
}
