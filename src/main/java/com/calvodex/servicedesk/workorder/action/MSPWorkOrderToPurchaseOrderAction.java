/*
 * Checks account access before work-order and purchase-order association changes. For non-system
 * users without view-all rights, it collects purchase order ids from the request according to the
 * operation parameter and looks up each id's account. It forwards to AuthError at the first
 * unauthorized account; otherwise the parent action runs.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPWorkOrderToPurchaseOrderAction extends WorkOrderToPurchaseOrderAction{
	
	private static Logger logger = Logger.getLogger(MSPWorkOrderToPurchaseOrderAction.class.getName());
	
	@Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Long userId = ServiceDeskUtil.getInstance().getUserId();
    	if(!ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
    		ArrayList<Long> poIds = new ArrayList<Long>();
    		String operation = request.getParameter("operation");
    		
    		// Request-side operations carry a single id in purchaseOrderID.
    		if("detach_requests".equals(operation) || "associate_requests".equals(operation)){
    			if(request.getParameter("purchaseOrderID") != null) {
    				// A non-numeric id is not caught here, so its NumberFormatException leaves
    				// execute.
    				poIds.add(Long.valueOf(request.getParameter("purchaseOrderID")));
    			}
    		}
    		else if("associate_po".equals(operation) || "detach_po".equals(operation)) {
    			// PO-side operations carry one or more ids as checkbox values.
    			if(request.getParameterValues("checkbox") != null) {
    				String checkedIds[] = request.getParameterValues("checkbox");
    				for(String s : checkedIds) {
    					poIds.add(Long.valueOf(s));
    				}
    			}
    		}
    		// Any other operation leaves poIds empty, so no account check runs.
    		if(!poIds.isEmpty()) {
    			for(Long poId: poIds) {
    				Long accId = MSPDeskUtil.getInstance().getPOAccountId(poId);
    				// Every id must pass, since the first unauthorized account ends the action
    				// with AuthError.
    				if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())){
    					return mapping.findForward("AuthError");
        			}
    			}    			
    		}    		
    	}
		return super.execute(mapping,form,request,response);
	}
}
