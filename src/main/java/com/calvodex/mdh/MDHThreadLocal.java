package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The helpdesk that the current request works in.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();

	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	/** Extra per-request values, e.g. "addAsGlobalAttachment". */
	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void setAdditionalInfo(String key, Object value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = new ThreadLocal<Boolean>();

	/** Whether user checks are skipped for work done on behalf of the system (null when never set). */
	public static Boolean skipUserValidation() {
		return SKIP_USER_VALIDATION.get();
	}

	public static void setUserSkipValidation(Boolean skip) {
		SKIP_USER_VALIDATION.set(skip);
	}

	public static Long getUserId() {
		return ServiceDeskUtil.getInstance().getUserId();
	}

	/** Helpdesk 0 is the ESM directory, the common portal above all helpdesks. */
	public static boolean isESMDirectory() {
		return Long.valueOf(0L).equals(HELPDESK.get());
	}

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}
}
