/*
 * Gives each APIRequest one NotificationTransientObject, created and stored on first use so that
 * later calls on the same request share its state.
 */
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.*;

public class NotificationV3APIUtil {

	public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
		Object obj = apiRequest.getTransientValue(NotificationConstants.NOTIFICATION_TRANSIENT_OBJECT);
		if (obj == null) {
			apiRequest.setTransientValue(NotificationConstants.NOTIFICATION_TRANSIENT_OBJECT, obj = new NotificationTransientObject());
		}
		return (NotificationTransientObject) obj;
	}
}
