/*
 * Adds or removes rows of the WorkOrderToPurchaseOrder link table for each id in the checkbox
 * parameter. One side of each pair is fixed by the operation and the other side comes from the
 * checkbox. New links are collected in one DataObject and written together at the end, while
 * removals are deleted one pair at a time as the loop reaches them.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Associates or detaches requests and purchase orders. associate_requests / detach_requests: the
 * purchase order purchaseOrderID with the requests in checkbox; associate_po / detach_po: the
 * request woID with the purchase orders in checkbox.
 */
public class WorkOrderToPurchaseOrderAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String operation = request.getParameter("operation");
		String[] ids = request.getParameterValues("checkbox");
		boolean byPO = "associate_requests".equals(operation) || "detach_requests".equals(operation);
		boolean byRequest = "associate_po".equals(operation) || "detach_po".equals(operation);
		// An unknown operation or no ticked boxes changes nothing, and the action still forwards
		// to success.
		if (ids != null && (byPO || byRequest)) {
			// With associate_requests, purchaseOrderID=4 and checkbox=[10,11], fixedId is 4 and
			// the pairs are (10,4) and (11,4).
			Long fixedId = Long.valueOf(request.getParameter(byPO ? "purchaseOrderID" : "woID"));
			boolean associate = operation.startsWith("associate");
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			for (String id : ids) {
				Long woId = byPO ? Long.valueOf(id) : fixedId;
				Long poId = byPO ? fixedId : Long.valueOf(id);
				Criteria crit = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL));
				// The existence check means associating a pair that is already linked, or
				// detaching one that is not, does nothing.
				boolean exists = !DataAccessUtil.getInstance().get("WorkOrderToPurchaseOrder", crit).isEmpty();
				if (associate && !exists) {
					Row row = new Row("WorkOrderToPurchaseOrder");
					row.set("WORKORDERID", woId);
					row.set("PURCHASEORDERID", poId);
					dobj.addRow(row);
				} else if (!associate && exists) {
					// Deleted at once by the same criteria, so this happens before any of the
					// batched adds below are written.
					DataAccessUtil.getInstance().delete(crit);
				}
			}
			// Skips the add call when every pair already existed or the operation was a detach.
			if (!dobj.isEmpty()) {
				DataAccessUtil.getInstance().add(dobj);
			}
		}
		return mapping.findForward("success");
	}
}
