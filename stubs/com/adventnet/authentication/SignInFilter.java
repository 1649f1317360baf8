// Stand-in for the sign-in service: HTTP Basic against the seeded login names and passwords (AaaLogin).
// It sets the current user and the account of the request (parameter accountId, absent = 0 = all
// accounts) for the thread, and clears both after the request. A requester's own calls (not the web
// client's) from another machine have restricted API access (SDPAPIAuthenticationUtil.RESTRICTED).
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {

	private List<String> openPaths = Arrays.asList();

	public void init(FilterConfig config) {
		String paths = config.getInitParameter("open-paths");
		if (paths != null) {
			openPaths = Arrays.asList(paths.trim().split("\\s*,\\s*"));
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String path = request.getRequestURI().substring(request.getContextPath().length());
		try {
			String[] login = credentials(request);
			Row user = login == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaLogin",
					new Criteria(Column.getColumn("AaaLogin", "NAME"), login[0], 0).and(new Criteria(Column.getColumn("AaaLogin", "PASSWORD"), login[1], 0, true)));
			if (user == null && !openPaths.contains(path)) {
				((HttpServletResponse) res).setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\"");
				((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			Long userId = user == null ? null : (Long) user.get("USER_ID");
			if (userId != null && !"XMLHttpRequest".equals(request.getHeader("X-Requested-With")) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)
					&& !SDPAPIAuthenticationUtil.getInstance().isRequestFromLocalhost(request)) {
				request.setAttribute(SDPAPIAuthenticationUtil.RESTRICTED, Boolean.TRUE);
			}
			ServiceDeskUtil.setCurrentUser(userId);
			String accountId = request.getParameter("accountId");
			AccountThreadLocal.setAccountId(accountId == null || accountId.isEmpty() ? 0L : Long.valueOf(accountId));
			chain.doFilter(userId == null ? request : new HttpServletRequestWrapper(request) {
				public boolean isUserInRole(String role) {
					try {
						return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
					} catch (Exception e) {
						return false;
					}
				}
			}, res);
		} catch (IOException | ServletException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			ServiceDeskUtil.clearCurrentUser();
			MSPThreadLocal.set(null);
		}
	}

	private static String[] credentials(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
	}

	public void destroy() {
	}
}
