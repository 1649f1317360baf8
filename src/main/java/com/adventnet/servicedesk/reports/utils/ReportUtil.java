/*
 * Keeps per-user report properties in a concurrent in-memory map for the life of the singleton;
 * nothing is persisted, so the values are lost on restart.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Report properties of users, keyed "<userId>_<name>", kept while the server runs.
 */
public class ReportUtil {

	private static ReportUtil instance = new ReportUtil();
	/**
	 * ConcurrentHashMap rejects nulls, so a null key or value passed to put, or a null key passed
	 * to get, throws NullPointerException.
	 */
	private final Map<String, String> userReportProperties = new ConcurrentHashMap<String, String>();

	public static ReportUtil getInstance() {
		return instance;
	}

	public void setUserReportProperties(String key, String value) {
		userReportProperties.put(key, value);
	}

	public String getUserReportProperties(String key) {
		return userReportProperties.get(key);
	}
}
