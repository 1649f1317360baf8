package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Global settings of table GlobalConfig.
 */
public class GlobalConfigUtil {

	private static GlobalConfigUtil instance = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return instance;
	}

	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)), "PARAMVALUE");
	}
}
