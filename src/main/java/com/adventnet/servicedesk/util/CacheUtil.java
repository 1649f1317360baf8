package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values cached under a key and an id. An entry lasts until one of the tables it was built from
 * is written.
 */
public class CacheUtil {

	private static final Map<String, Entry> CACHE = new ConcurrentHashMap<String, Entry>();

	private static class Entry {
		Object value;
		List<String> tables;
		long changes;
	}

	/** The cached value, or null when there is none or its tables changed since it was cached. */
	public static Object getFromCache(String key, Object id) {
		Entry entry = CACHE.get(key + "/" + id);
		if (entry == null || entry.changes != DataAccess.getChangeCount(entry.tables)) {
			return null;
		}
		return entry.value;
	}

	public static void addToCache(String key, Object id, Object value, List tableNames) {
		Entry entry = new Entry();
		entry.value = value;
		entry.tables = new ArrayList<String>(tableNames);
		entry.changes = DataAccess.getChangeCount(entry.tables);
		CACHE.put(key + "/" + id, entry);
	}
}
