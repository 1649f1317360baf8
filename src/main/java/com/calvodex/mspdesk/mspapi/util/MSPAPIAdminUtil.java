package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Account-wide permissions of API and admin users.
 */
public class MSPAPIAdminUtil {

	private static MSPAPIAdminUtil instance = new MSPAPIAdminUtil();

	public static MSPAPIAdminUtil getInstance() {
		return instance;
	}

	/** Whether the user sees the data of every account (SDAdmin), so no account check applies. */
	public boolean canUserViewAll(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
	}
}
