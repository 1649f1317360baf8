/*
 * Extends the notification content form so that account details can appear in notification
 * content. Each of the project, task and comment variable maps first takes the base map and then
 * adds an AccountName entry. replaceMSPVariables resolves the account of a project or milestone
 * from the form and substitutes account dollar variables into the content.
 */
package com.calvodex.servicedesk.notification.form;

import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;

import java.util.HashMap;

import org.apache.struts.action.ActionForm;

public class MSPNotificationContentForm extends NotificationContentForm {


	@Override
	protected HashMap getProjectVariableMap() {
		HashMap variableToForm = super.getProjectVariableMap();
		variableToForm.put("AccountName", "AccountName");
		return variableToForm;
	}


	@Override
	protected HashMap getTaskVariableMap() {
		HashMap variableToForm = super.getTaskVariableMap();
		// Tasks point AccountName at Disp_AccountId, while the project and comment maps point it
		// at AccountName.
		variableToForm.put("AccountName", "Disp_AccountId");
		return variableToForm;
	}


	@Override
	protected HashMap getCommentVariableMap() {
		HashMap variableToForm = super.getCommentVariableMap();
		variableToForm.put("AccountName", "AccountName");
		return variableToForm;
	}


	protected String replaceMSPVariables(String content, ActionForm form) throws Exception {
		String module = getModule();
		String methodVar = "AccountId";
		Object value = null;
		// Only the MileStone and Project modules resolve an account, through the form's Projectid
		// value. For any other module, or a project with no account, the content is returned
		// unchanged.
		if("MileStone".equals(module) || "Project".equals(module)) {
			methodVar = "Projectid";
			Long projectID = (Long)SDFormUtil.getInstance().getFormMethodReturnValue(methodVar, form);
			value = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectID);
		}
		if(value != null) {
			Long accID = (Long) value;
			content = AccountAPIUtil.getInstance().replaceAccountDollarVariables(content, accID);
		}
		return content;
	}


}
