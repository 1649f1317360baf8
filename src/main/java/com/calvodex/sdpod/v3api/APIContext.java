/*
 * Holds the API request the current thread serves in a ThreadLocal, so code deep in a handler can
 * reach it without passing it along; APIServlet.execute sets it and afterwards puts back the outer
 * request.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** The API request the current thread serves. */
public class APIContext {

	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest request) {
		// Null removes the entry rather than storing null, so putting back an absent outer request
		// clears the thread.
		if (request == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(request);
		}
	}

	public static NavigationInfo getNavigationInfo() {
		APIRequest request = REQUEST.get();
		return request == null ? null : request.navigationInfo;
	}

	public static Long getLoggedInUserId() {
		APIRequest request = REQUEST.get();
		// Falls back to the thread's signed-in user when no API request runs or the request has no
		// userId.
		return request != null && request.userId != null ? request.userId : ServiceDeskUtil.getInstance().getUserId();
	}
}
