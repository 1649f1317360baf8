package com.calvodex.servicedesk.authentication.handler;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;

/**
 * Sign-in through an identity provider: whether it is on and its settings for a request. The
 * edition's handler is registered under "SDAuthHandler".
 */
public abstract class SDAuthHandler {

	public static SDAuthHandler getInstance() {
		return (SDAuthHandler) ServiceDeskUtil.getUtilClassInstance("SDAuthHandler", null);
	}

	public abstract boolean isSamlEnabled(HttpServletRequest request) throws Exception;

	public abstract SamlSettings getSamlSettings(HttpServletRequest request) throws Exception;

	public abstract Properties getSPSettings(HttpServletRequest request) throws Exception;

	/** Roles granted for the sign-in on top of the user's own: none. */
	public List getDynamicRoles(HttpServletRequest request) {
		return new ArrayList();
	}
}
