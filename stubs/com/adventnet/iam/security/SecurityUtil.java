// Stand-in for the maker's web security framework: the request path helper only.
package com.adventnet.iam.security;

import java.net.URI;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	/** The normalised path of the request without the context path, e.g. /servlet/AuthenticationServlet. */
	public static String getRequestPath(HttpServletRequest request) {
		return URI.create(request.getRequestURI().substring(request.getContextPath().length())).normalize().getPath();
	}
}
