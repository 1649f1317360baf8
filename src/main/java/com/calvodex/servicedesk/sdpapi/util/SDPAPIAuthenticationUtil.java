package com.calvodex.servicedesk.sdpapi.util;

/**
 * Checks of API calls made with restricted credentials; the edition's class adds the allowed URLs
 * (conf/allowedV3Urls.json, conf/allowedV1Urls.json) and the local-call check.
 */
public class SDPAPIAuthenticationUtil {
}
