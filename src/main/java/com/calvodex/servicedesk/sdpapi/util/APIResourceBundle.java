package com.calvodex.servicedesk.sdpapi.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages and field labels of the XML API (ApplicationResources.properties) in the caller's locale.
 */
public class APIResourceBundle {

	private ResourceBundle bundle;

	public APIResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ApplicationResources", locale);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
