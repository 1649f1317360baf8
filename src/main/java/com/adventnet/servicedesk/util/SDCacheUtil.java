package com.adventnet.servicedesk.util;

import java.util.List;

/** Service desk values cached by name; an entry lasts until one of the tables it was built from is written. */
public class SDCacheUtil {

	public static Object getFromCache(String key) {
		return CacheUtil.getFromCache(key, "SD");
	}

	public static void addToCache(String key, Object value, List tableNames) {
		CacheUtil.addToCache(key, "SD", value, tableNames);
	}
}
