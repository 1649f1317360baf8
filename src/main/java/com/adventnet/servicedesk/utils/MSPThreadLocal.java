package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Request-scoped MSP context. Key "1" holds the current account id as a String ("0" = all accounts).
 */
public class MSPThreadLocal {

	private static final ThreadLocal<HashMap> RESOURCES = ThreadLocal.withInitial(HashMap::new);

	public static HashMap get() {
		return RESOURCES.get();
	}

	public static void set(HashMap resources) {
		if (resources == null) {
			RESOURCES.remove();
		} else {
			RESOURCES.set(resources);
		}
	}

	public static Long getAccountId() {
		Object accountId = get().get("1");
		return accountId == null || "".equals(accountId) ? null : Long.valueOf(accountId.toString());
	}
}
