/*
 * Guards the work-order to purchase-order association list by account. For users other than the
 * system user and without view-all rights, it finds the purchase order's account. If the user is
 * not authorized for that account, it forwards to AuthError; otherwise the parent action runs.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.workorder.form.WOToPOAssociationListForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPWOToPOAssociationListAction extends WOToPOAssociationListAction {
	
	@Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Long userId = ServiceDeskUtil.getInstance().getUserId();
    	if(!ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
    		WOToPOAssociationListForm wpalForm = (WOToPOAssociationListForm) form;
    		Long purchaseOrderID = wpalForm.getPoid();
    		// The form's poid comes first, and the purchaseOrderID request parameter is used only
    		// when it is null.
    		if(purchaseOrderID == null){
    			String poidStr = request.getParameter("purchaseOrderID");
    			try {
    				// An absent or non-numeric parameter leaves purchaseOrderID null, and then no
    				// account check is made.
    				purchaseOrderID = Long.valueOf(poidStr);
    			}
    			catch(Exception e){
    				//gobble
    			}
    		}
    		if(purchaseOrderID != null) {            		
    			Long accId = MSPDeskUtil.getInstance().getPOAccountId(purchaseOrderID);
        		if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())){
        			return mapping.findForward("AuthError");
        		}
    		}
    	}
		return super.execute(mapping,form,request,response);
	}
}
