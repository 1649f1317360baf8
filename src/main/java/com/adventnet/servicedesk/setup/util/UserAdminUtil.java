/*
 * Treats any user who fails ServiceDeskUtil's technician check as a requester.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.*;

public class UserAdminUtil {

	private static UserAdminUtil instance = new UserAdminUtil();

	public static UserAdminUtil getInstance() {
		return instance;
	}

	public boolean isRequester(Long userId) throws Exception {
		return !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}
}
