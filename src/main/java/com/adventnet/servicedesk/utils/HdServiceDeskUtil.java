package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Help desk settings: the default configuration flags (GlobalConfig category DefaultConfig).
 */
public class HdServiceDeskUtil {

	private static HdServiceDeskUtil instance = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance() {
		return instance;
	}

	public static Object getUtilClassInstance(String key, Object arg) {
		return ServiceDeskUtil.getUtilClassInstance(key, arg);
	}

	public boolean isSystemUserInAPI() {
		return ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}

	/** A default configuration flag; false when it is not set. */
	public Boolean getDefaultConfigValue(String key) throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("DefaultConfig", key);
	}

	/** Whether the status stops the request's clock (StatusDefinition.ISPENDING); false for none. */
	public boolean getIsPending(Long statusId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0), "ISPENDING"));
	}
}
