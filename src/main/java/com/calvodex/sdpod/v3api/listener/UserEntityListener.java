package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;

import java.util.HashMap;

/**
 * Users and technicians written through the API. A user added with a login and an e-mail gets
 * the login by mail.
 */
public class UserEntityListener implements EntityListener {

	/** The handling of a user just added; the written rows are the request's "userDO". */
	public void afterUserAdd(EntityEvent event) throws Exception {
		handleAfterDBEventForAdd(event.request, event.getEntity().getName(), (DataObject) event.request.getTransientValue("userDO"), (UserBean) event.new_beanobj);
	}

	protected void handleAfterDBEventForAdd(APIRequest apiRequest, String entityName, DataObject addDO, UserBean inputJSON) throws Exception {
		if (inputJSON.isLoginEnabled() && !inputJSON.optString("email_id").trim().isEmpty()) {
			sendMailForLogin(inputJSON, inputJSON.getId());
		}
	}

	public void sendMailForLogin(EntityBeanObject inputJSON, Long userID) throws Exception {
		HashMap details = new HashMap();
		details.put("userID", userID);
		details.put("email", inputJSON.optString("email_id"));
		details.put("userName", inputJSON.optString("login_name"));
		details.put("userPwd", inputJSON.optString("password"));
		details.put("fullName", inputJSON.optString("name"));
		NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, details);
	}
}
