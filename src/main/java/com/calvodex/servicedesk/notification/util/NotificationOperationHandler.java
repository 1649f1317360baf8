package com.calvodex.servicedesk.notification.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/**
 * Notification operations. The edition's class is registered as "NotificationOperationHandler".
 */
public class NotificationOperationHandler {

	private static NotificationOperationHandler instance = null;

	public static synchronized NotificationOperationHandler getInstance() {
		if (instance == null) {
			Object handler = ServiceDeskUtil.getUtilClassInstance("NotificationOperationHandler", null);
			instance = handler == null ? new NotificationOperationHandler() : (NotificationOperationHandler) handler;
		}
		return instance;
	}

	/** The in-app (desktop) notification of a request (v3 JSON): its id, subject and the message, with the edition's details. */
	public JSONObject getDesktopNotificationObj(JSONObject request, String message) {
		JSONObject desktopObj = new JSONObject();
		desktopObj.put("id", request.opt("id"));
		desktopObj.put("subject", request.opt("subject"));
		desktopObj.put("message", message);
		loadAccObjInDesktopObj(request, desktopObj);
		return desktopObj;
	}

	public void loadAccObjInDesktopObj(JSONObject request, JSONObject desktopObj) {
	}
}
