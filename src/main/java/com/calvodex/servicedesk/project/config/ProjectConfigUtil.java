package com.calvodex.servicedesk.project.config;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Settings of the project pages. The edition's class is registered as "ProjectConfigUtil".
 */
public class ProjectConfigUtil {

	private static ProjectConfigUtil instance = null;

	public static synchronized ProjectConfigUtil getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("ProjectConfigUtil", null);
			instance = util == null ? new ProjectConfigUtil() : (ProjectConfigUtil) util;
		}
		return instance;
	}
}
