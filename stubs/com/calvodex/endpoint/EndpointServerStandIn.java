// Stand-in for the endpoint-management server (a server that commands other machines), which is not
// rebuilt. It answers the plug-in servlet calls the service desk makes: its build number, and the id
// of a customer by name, and the adding of a customer (action addCustomer, as the server's own customer
// add). Both take the API key, the init-param apiKey.
package com.calvodex.endpoint;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndpointServerStandIn extends HttpServlet {

	public static final int BUILD_NUMBER = 110000;
	private static final Map<String, Long> customers = new ConcurrentHashMap<String, Long>();
	private static final AtomicLong nextId = new AtomicLong(1);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String action = req.getParameter("action");
		if ("getBuildNumber".equals(action)) {
			resp.getWriter().print(BUILD_NUMBER);
		} else if (!"getCustomerID".equals(action) && !"addCustomer".equals(action)) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} else if (!getInitParameter("apiKey").equals(req.getParameter("apiKey"))) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} else {
			String name = req.getParameter("customerName");
			Long id = name == null ? null : "addCustomer".equals(action) ? customers.computeIfAbsent(name.toLowerCase(), n -> nextId.getAndIncrement()) : customers.get(name.toLowerCase());
			resp.setContentType("text/xml; charset=UTF-8");
			resp.getWriter().print("<DCResponse>" + (id == null ? "" : "<CustomerInfo customerId=\"" + id + "\"/>") + "</DCResponse>");
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doGet(req, resp);
	}
}
