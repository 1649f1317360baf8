package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the product's list-view controllers.
 */
public class SDTableRetrieverAction extends TableRetrieverAction {

	private static final String[] TOTAL_COLUMNS = {"TIMESPENT", "TOTAL_CHARGE", "BILLABLE_TIMESPENT"};

	/**
	 * A view naming its accountColumn ("Table.COLUMN") keeps to the account of the request, when one is
	 * chosen, and to the user's accounts when the user may not view all (MSPThreadLocal "14" false, or
	 * a view-scope role when "14" is not set).
	 */
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		String column = viewCtx.getModel().getProperty("accountColumn");
		if (column == null) {
			return;
		}
		Column accountColumn = Column.getColumn(column.substring(0, column.indexOf('.')), column.substring(column.indexOf('.') + 1));
		Long accountId = MSPThreadLocal.getAccountId();
		Criteria account = accountId != null && accountId != 0 ? new Criteria(accountColumn, accountId, QueryConstants.EQUAL) : null;
		Object viewAll = MSPThreadLocal.get().get("14");
		if (viewAll == null && !viewCtx.getRequest().isUserInRole("SDAdmin")) {
			// a list view opened, not exported: the user's view-scope roles, as the export sets "14"
			for (String role : new String[] {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"}) {
				viewAll = viewCtx.getRequest().isUserInRole(role) ? Boolean.FALSE : viewAll;
			}
		}
		try {
			if (Boolean.FALSE.equals(viewAll)) {
				account = APIFrameworkUtil.mergeCriteria(account, new Criteria(accountColumn, AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()).toArray(), QueryConstants.IN));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the user's accounts", e);
		}
		if (account != null) {
			query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), account));
		}
	}

	/**
	 * Work-log lists: the totals of time spent, charge and billable time go to the request attribute
	 * DUMMY as [shown, actual] pairs in that order (billable time at 4 and 5).
	 */
	@Override
	public void postModelFetch(ViewContext viewCtx, List<Map<String, Object>> rows) throws Exception {
		boolean workLogs = false;
		for (Row column : viewCtx.getModel().getColumnConfigRows()) {
			workLogs |= "BILLABLE_TIMESPENT".equals(column.get("COLUMNALIAS"));
		}
		if (!workLogs) {
			return;
		}
		HttpServletRequest req = viewCtx.getRequest();
		ArrayList<Object> totals = new ArrayList<Object>();
		for (String alias : TOTAL_COLUMNS) {
			double sum = 0;
			for (Map<String, Object> row : rows) {
				sum += row.get(alias) == null ? 0 : ((Number) row.get(alias)).doubleValue();
			}
			if ("TOTAL_CHARGE".equals(alias)) {
				totals.add(com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(sum));
				totals.add(sum);
			} else {
				totals.add(CommonUtil.getInstance().getHrs_MinsFromMillis((long) sum, req));
				totals.add((long) sum);
			}
		}
		req.setAttribute("DUMMY", totals);
	}
}
