package com.calvodex.servicedesk.utils;

import java.util.Locale;

/**
 * Number formatting of the web client.
 */
public class CommonUtil {

	/** The number with two decimals ("" for null). */
	public static String getDoubleAsString(Double d) {
		return d == null ? "" : String.format(Locale.ROOT, "%.2f", d);
	}
}
