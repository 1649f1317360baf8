package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Method;

/**
 * Reads form bean properties by name.
 */
public class SDFormUtil {

	private static SDFormUtil instance = new SDFormUtil();

	public static SDFormUtil getInstance() {
		return instance;
	}

	/** The value of the form's getter for the property (e.g. "Projectid" calls getProjectid()). */
	public Object getFormMethodReturnValue(String property, Object form) throws Exception {
		Method getter = form.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1));
		return getter.invoke(form);
	}
}
