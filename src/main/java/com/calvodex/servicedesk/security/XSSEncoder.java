package com.calvodex.servicedesk.security;

import com.adventnet.client.util.web.WebClientUtil;

/**
 * Encodes text placed into HTML.
 */
public class XSSEncoder {

	private static XSSEncoder instance = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return instance;
	}

	/** The text with &amp;, &lt;, &gt; and quotes escaped; null reads as "". */
	public String encodeHTML(String text) {
		return WebClientUtil.getEscapedStringForForm(text);
	}
}
