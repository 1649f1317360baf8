package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as the product's actions read it.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper {

	public SDRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
