package com.calvodex.mdh;

/**
 * The helpdesk that the current request works in.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}
}
