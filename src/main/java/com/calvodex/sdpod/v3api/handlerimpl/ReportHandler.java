package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPIUtil;

/**
 * Handler of entity "report": its requests go through the edition's ReportAPIUtil.
 */
public class ReportHandler extends DefaultEntityHandler {

	public ReportHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		return ReportAPIUtil.getInstance().handleOperation(apiRequest);
	}

	/** The framework's own handling of the entity's operations. */
	public APIResult handleEntityOperation(APIRequest apiRequest) throws Exception {
		return super.handleOperation(apiRequest);
	}

	/** Only the reports the user may see, by ReportAPIUtil's scoping over the report and its folder. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if (!query.getTableList().contains(Table.getTable("CustomReport_Folder"))) {
			query.addJoin(new Join("CustomReport", "CustomReport_Folder", new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"}, Join.INNER_JOIN));
		}
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), ReportAPIUtil.getInstance().getReportScopingCriteria(apiRequest.userId)));
	}
}
