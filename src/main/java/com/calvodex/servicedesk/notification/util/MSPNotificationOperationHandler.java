/*
 * Shares one lazily created handler and copies a request's account object into the desktop JSON
 * object.
 */
package com.calvodex.servicedesk.notification.util;

import org.json.JSONObject;

public class MSPNotificationOperationHandler extends NotificationOperationHandler {

	public static MSPNotificationOperationHandler mspNotif = null;

	public static MSPNotificationOperationHandler getInstance() {
		if(mspNotif == null) {
			mspNotif = new MSPNotificationOperationHandler();
		}
		return mspNotif;
	}

	public void loadAccObjInDesktopObj(JSONObject request, JSONObject desktopObj) {		
		JSONObject account = null;
		// An account that prints as "null" is stored as null, which org.json's put treats as
		// removing the key.
		if(!"null".equals(request.get("account").toString())){
			account = request.getJSONObject("account");
		}
		desktopObj.put("account", account);
	}

}
