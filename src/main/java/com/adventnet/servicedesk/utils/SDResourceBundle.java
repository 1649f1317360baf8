package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

/**
 * Messages of ApplicationResources.properties in the request's locale; a missing key reads as itself.
 */
public class SDResourceBundle {

	private ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request) {
		this(request == null ? Locale.getDefault() : request.getLocale());
	}

	public SDResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ApplicationResources", locale);
	}

	/** The user's messages; users have no language of their own, so the default locale's. */
	public SDResourceBundle(Long userId) {
		this(Locale.getDefault());
	}

	public static SDResourceBundle getDefaultLocaleResourceBundle() {
		return new SDResourceBundle(Locale.getDefault());
	}

	public String getString(String key, Object... args) {
		try {
			String text = bundle.getString(key);
			return args.length == 0 ? text : MessageFormat.format(text, args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
