package com.calvodex.servicedesk.utils;

import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integration with the AD management product: of the domains it reports for a technician (authInfo
 * domainNameList, with the actions per domain in domainsVsActionList), those where an action may run.
 */
public class AdmpIntegUtil {

	public JSONArray getAllowedDomains(JSONObject authInfo, String action, HashMap additionalProps) {
		JSONArray domains = authInfo.getJSONArray("domainNameList"), allowed = new JSONArray();
		JSONObject actions = authInfo.getJSONObject("domainsVsActionList");
		for (int i = 0; i < domains.length(); i++) {
			String domain = domains.getJSONObject(i).getString("DOMAIN_NAME");
			if (actions.has(domain) && isActionAllowedForUser(new JSONArray(actions.getString(domain)), action)) {
				allowed.put(domains.getJSONObject(i));
			}
		}
		return allowed;
	}

	public boolean isActionAllowedForUser(JSONArray domainActions, String action) {
		for (int i = 0; i < domainActions.length(); i++) {
			if (domainActions.getString(i).equalsIgnoreCase(action)) {
				return true;
			}
		}
		return false;
	}
}
