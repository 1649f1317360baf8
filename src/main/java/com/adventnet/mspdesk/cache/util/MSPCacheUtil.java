package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;

/** MSP values cached by name; an entry lasts until one of the tables it was built from is written. */
public class MSPCacheUtil {

	private static final String MSP = "MSP";

	/** The cached value, or null. The value is shared: callers only read it (readOnly). */
	public static Object getFromCache(String key, ArrayList tableNames, boolean readOnly) {
		return CacheUtil.getFromCache(key, MSP);
	}

	public static void addToCache(String key, Object value, ArrayList tableNames) {
		CacheUtil.addToCache(key, MSP, value, tableNames);
	}
}
