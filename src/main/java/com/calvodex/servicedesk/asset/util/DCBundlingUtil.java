package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

/**
 * State of the endpoint-management (DC) server bundled with the asset module.
 */
public class DCBundlingUtil {

	private static DCBundlingUtil instance = new DCBundlingUtil();

	public static DCBundlingUtil getInstance() {
		return instance;
	}

	/** Whether the DC server answers. */
	public boolean testDCConnection() {
		return DCCommonUtil.getInstance().getDCBuildNumber() != null;
	}
}
