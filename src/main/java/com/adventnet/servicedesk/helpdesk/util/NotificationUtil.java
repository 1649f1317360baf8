package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The notification rules turned on: GlobalConfig rows of category Notification, one per
 * notification type, PARAMVALUE "true" when on.
 */
public class NotificationUtil {

	private static NotificationUtil instance = new NotificationUtil();

	public static NotificationUtil getInstance() {
		return instance;
	}

	public boolean isNotificationEnabled(String notificationType) throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(notificationType, "Notification"));
	}
}
