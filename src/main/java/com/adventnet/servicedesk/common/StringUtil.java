package com.adventnet.servicedesk.common;

/**
 * Text helpers.
 */
public class StringUtil {

	private static StringUtil instance = new StringUtil();

	public static StringUtil getInstance() {
		return instance;
	}

	/**
	 * The text without its HTML tags (line breaks become spaces), cut to maxLength characters and
	 * ended with "..." when longer; a cut entity is dropped.
	 */
	public String getUnHTMLTrimmedString(String html, int maxLength) {
		String text = html.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "").trim();
		if (text.length() <= maxLength) {
			return text;
		}
		text = text.substring(0, maxLength);
		int amp = text.lastIndexOf('&');
		return (amp >= 0 && text.indexOf(';', amp) < 0 ? text.substring(0, amp) : text) + "...";
	}
}
