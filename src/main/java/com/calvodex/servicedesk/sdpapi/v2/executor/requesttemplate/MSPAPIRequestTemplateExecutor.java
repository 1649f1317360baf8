/*
 * Extends the request-template API executor with account-related fields for the MSP edition.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAPIRequestTemplateExecutor extends SDPAPIRequestTemplateExecutor{
	
	public MSPAPIRequestTemplateExecutor(SDPAPIForm apiForm) throws Exception {
		super(apiForm);
	}

	private static final Logger LOGGER = Logger.getLogger(MSPAPIRequestTemplateExecutor.class.getName());

	/**
	 * Adds five account attributes to the parent's attribute-to-type map. select_allaccounts
	 * parses as Boolean, and the account attributes map to the reference type strings also defined
	 * in MSPAPIFieldTypeConstants. approval_accountid shares the associated-accounts type.
	 */
	@Override
	public HashMap getFieldTypeMap() throws Exception {
		HashMap attributeToType = super.getFieldTypeMap();
		attributeToType.put("select_allaccounts", "Boolean");
		attributeToType.put("available_accounts", "ReferEntity_Available_Accs");
		attributeToType.put("associated_accounts", "ReferEntity_Associated_Accs");
		attributeToType.put("approval_accountid", "ReferEntity_Associated_Accs");
		attributeToType.put("account_user_groups", "account_user_grpups");
		return attributeToType;
	}

	@Override
	public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {
		// Logs the incoming select_allaccounts and associated_accounts parameters at INFO, then
		// passes the request to the parent unchanged.
		String servletName = "/api/v3/requesttemplate";
		LOGGER.log(Level.INFO, "The sleect all accout s : "+requestWrapper.getParameter("select_allaccounts"));
		LOGGER.log(Level.INFO, "The available_accounts s : "+requestWrapper.getParameter("associated_accounts"));
		super.invokeServerLogic(requestWrapper);
	}
}
