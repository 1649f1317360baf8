// Stand-in for the maker's web-client framework: text helpers of the client pages.
package com.adventnet.client.util.web;

public class WebClientUtil {

	/** The text escaped for HTML markup and attribute values; null reads as "". */
	public static String getEscapedStringForForm(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
