package com.calvodex.servicedesk.webhook;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

/**
 * Placeholders ($Token) of a webhook's URL and payload: their length when parsing the text, and the
 * tokens offered with their labels while configuring a webhook of a module.
 */
public class WebHookUtil {

	private static final String[] REQUEST_TOKENS = {"RequestId", "Subject", "Status", "Priority", "Requester"};

	/** Length of the token the text after '$' starts with (the longest), 0 for none. */
	public int getTokenLength(String text) throws Exception {
		int length = 0;
		for (String token : REQUEST_TOKENS) {
			if (text.startsWith(token) && token.length() > length) {
				length = token.length();
			}
		}
		return length;
	}

	/** The $Token placeholders of a webhook's URL or payload text, in order. */
	public List<String> getTokens(String text) throws Exception {
		List<String> tokens = new ArrayList<String>();
		for (int i = text.indexOf('$'); i >= 0; i = text.indexOf('$', i + 1)) {
			int length = getTokenLength(text.substring(i + 1));
			if (length > 0) {
				tokens.add(text.substring(i, i + 1 + length));
			}
		}
		return tokens;
	}

	public Map getAutoCompleteMap(HttpServletRequest request, String module) throws Exception {
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		if ("request".equalsIgnoreCase(module)) {
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			for (String token : REQUEST_TOKENS) {
				tokens.put("$" + token, bnd.getString("sdp.webhook.token." + token));
			}
		}
		return tokens;
	}
}
