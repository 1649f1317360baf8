/*
 * Reads the product's build number from GlobalConfig through GlobalConfigUtil.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Facts of the installed product: its build number (GlobalConfig BuildNumber/Product).
 */
public class SDDataManager {

	private static SDDataManager instance = new SDDataManager();

	public static SDDataManager getInstance() {
		return instance;
	}

	public String getBuildNumber() {
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue("BuildNumber", "Product");
		} catch (Exception e) {
			// A read failure becomes an unchecked exception, so callers need no throws clause. A
			// missing row returns null rather than throwing.
			throw new IllegalStateException("Build number unreadable", e);
		}
	}
}
