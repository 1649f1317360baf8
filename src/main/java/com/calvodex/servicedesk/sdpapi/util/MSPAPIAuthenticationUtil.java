/*
 * Decides whether an API call is allowed by matching its path and HTTP method against allow-lists.
 * The lists are read once, when the class loads, from JSON files in the conf directory under the
 * server home. The v3 list is read first; the v1 list is read only under an SCP license. Each
 * entry has a regex "path", a "method" and an optional "for_mobile_app_only" string flag. Callers
 * get the shared instance through getInstance.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAPIAuthenticationUtil extends SDPAPIAuthenticationUtil {
	private static Logger logger = Logger.getLogger(MSPAPIAuthenticationUtil.class.getName());
	private static MSPAPIAuthenticationUtil authenticationUtil = null;
	public static JSONArray v3UrlsJsons;
	public static JSONArray v1UrlsJsons;
	static {
		loadAllowedUrls();
	}
	public static synchronized MSPAPIAuthenticationUtil getInstance() {
		if (authenticationUtil == null) {
			authenticationUtil = new MSPAPIAuthenticationUtil();
		}
		return authenticationUtil;
	}

	public boolean isAllowedAPI(String urlPath, String urlMethod, boolean isV3API) {
		return isAllowedAPI(urlPath, urlMethod, isV3API, null);
	}

	/**
	 * Scans the entries in file order and returns true on the first one whose method matches
	 * case-insensitively and whose regex matches the whole path. A v3 call from any of the three
	 * mobile client names passes even mobile-only entries. Other callers skip mobile-only entries
	 * and keep scanning. A null path or method yields false.
	 */
	public boolean isAllowedAPI(String urlPath, String urlMethod, boolean isV3API, String requestFrom) {
		JSONArray urlsJsons = new JSONArray();
		if (isV3API) {
			urlsJsons = v3UrlsJsons;
		} else {
			urlsJsons = v1UrlsJsons;
		}
		int urlsLength = urlsJsons.length();
		if (urlPath != null && urlMethod != null) {
			for (int i = 0; i < urlsLength; i++) {
				JSONObject urlObj = urlsJsons.getJSONObject(i);
				String path = urlObj.getString("path");
				String method = urlObj.getString("method");
				boolean forMobileAppOnly = false;
				if (urlObj.has("for_mobile_app_only")) {
					forMobileAppOnly = Boolean.parseBoolean(urlObj.getString("for_mobile_app_only"));
				}
				if (urlMethod.equalsIgnoreCase(method) && urlPath.matches(path)) {
					if (isV3API && ("sdpmobilenative".equalsIgnoreCase(requestFrom)
							|| "sdpmobilenative_new".equalsIgnoreCase(requestFrom)
							|| "sdp_mobile".equalsIgnoreCase(requestFrom))) {
						return true;
					}
					if (!forMobileAppOnly) {
						return true;
					}
				}
			}

		}
		return false;
	}

	public boolean isRequestFromLocalhost(HttpServletRequest request) throws Exception {
			String localIP=request.getLocalAddr();
			String requestFromIP=request.getRemoteAddr();
			if(localIP.equals(requestFromIP)) {
				return true;
			}
		return false;
	}
	
	private static void loadAllowedUrls() {
		try {
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf"
					+ File.separator + "allowedV3Urls.json";
			File file = new File(filePath);
			String fileContent = FileUtils.readFileToString(file, "UTF-8");
			JSONObject fileJson = new JSONObject(fileContent);
			v3UrlsJsons = fileJson.getJSONArray("urls");
			if(ServiceDeskUtil.isSCPLicense()){
				filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf"
						+ File.separator + "allowedV1Urls.json";
				file = new File(filePath);
				fileContent = FileUtils.readFileToString(file, "UTF-8");
				fileJson = new JSONObject(fileContent);
				v1UrlsJsons = fileJson.getJSONArray("urls");
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Error While loading allowed Entities", e);
		}
	}
}
