/*
 * Reads a purchase order id from the Struts form or from a request parameter, loads the WorkOrder
 * rows joined to it through WorkOrderToPurchaseOrder, and puts them and the id on the request
 * before forwarding to showList.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.workorder.form.WOToPOAssociationListForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Lists the requests associated with a purchase order (form poid, else parameter purchaseOrderID)
 * into the request attribute associatedRequests.
 */
public class WOToPOAssociationListAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The form's poid wins; the parameter is read only when the form is missing or its poid is
		// null.
		Long poId = form == null ? null : ((WOToPOAssociationListForm) form).getPoid();
		if (poId == null && request.getParameter("purchaseOrderID") != null) {
			// A non-numeric parameter throws NumberFormatException out of execute.
			poId = Long.valueOf(request.getParameter("purchaseOrderID"));
		}
		List<Row> requests = new ArrayList<Row>();
		// With no id the query is skipped, and the page still gets an empty list.
		if (poId != null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
			// Only WorkOrder columns are selected, so the rows are read back from the WorkOrder
			// table and not from the link table.
			query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			query.addJoin(new Join("WorkOrderToPurchaseOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL));
			for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("WorkOrder"); it.hasNext();) {
				requests.add(it.next());
			}
		}
		// May be null when no id was found; the page gets it either way.
		request.setAttribute("purchaseOrderID", poId);
		request.setAttribute("associatedRequests", requests);
		return mapping.findForward("showList");
	}
}
