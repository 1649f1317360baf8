package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks of API calls made with restricted credentials (a requester's own calls, not the web client's,
 * from another machine: the sign-in filter marks them with the request attribute RESTRICTED). The edition's class, registered under "SDPAPIAuthenticationUtil", adds the allowed URLs
 * (conf/allowedV3Urls.json, conf/allowedV1Urls.json) and the local-call check.
 */
public class SDPAPIAuthenticationUtil {

	public static final String RESTRICTED = "restrictedAPIAccess";

	public static SDPAPIAuthenticationUtil getInstance() {
		return (SDPAPIAuthenticationUtil) ServiceDeskUtil.getUtilClassInstance("SDPAPIAuthenticationUtil", null);
	}

	/** Whether a restricted caller may call the URL with the method; requestFrom names the client app. */
	public boolean isAllowedAPI(String urlPath, String urlMethod, boolean isV3API, String requestFrom) {
		return true;
	}

	public boolean isRequestFromLocalhost(HttpServletRequest request) throws Exception {
		return false;
	}
}
