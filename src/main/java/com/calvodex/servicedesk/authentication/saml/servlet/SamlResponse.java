/*
 * Consumes a SAMLResponse posted for a configuration id. doPost asks the edition's SDAuthHandler
 * whether SAML is on, then has SamlUtil read the assertion using the handler's SAML and SP
 * settings. It resolves or creates the domain named in the assertion and looks up the AaaLogin row
 * whose NAME equals the NameID. On success it writes the user, login name, domain and the
 * handler's roles as JSON; each failure becomes an HTTP error.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.authentication.handler.SDAuthHandler;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Assertion consumer of SAML configuration id: reads the identity provider's SAMLResponse, finds the
 * user of its NameID and the domain it names, and replies with them and the roles the handler grants for
 * the sign-in in JSON.
 */
public class SamlResponse extends HttpServlet {

	private static Logger logger = Logger.getLogger(SamlResponse.class.getName());

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			SDAuthHandler handler = SDAuthHandler.getInstance();
			// The check runs before the assertion is read, so nothing is parsed while SAML is off.
			if (!handler.isSamlEnabled(request)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "SAML sign-in is off");
				return;
			}
			Properties assertion = SamlUtil.readAssertion(request.getParameter("SAMLResponse"), handler.getSamlSettings(request), handler.getSPSettings(request));
			// The domain is resolved before the user lookup, so a domain named by an assertion is
			// added even when its NameID matches no login. A missing or non-numeric id parameter
			// throws here and ends as a 400.
			Long domainId = createDomainIfNotExists(assertion.getProperty("domain"), Long.valueOf(request.getParameter("id")));
			Row login = DBUtilities.getInstance().getTheFirstRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), assertion.getProperty("nameId"), QueryConstants.EQUAL));
			if (login == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unknown user");
				return;
			}
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().print(new JSONObject().put("status", "success").put("user_id", login.get("USER_ID")).put("login_name", login.get("NAME"))
					.put("domain_id", domainId == null ? JSONObject.NULL : domainId).put("roles", handler.getDynamicRoles(request)));
		} catch (SecurityException e) {
			// Any SecurityException raised in the steps above is answered with 401 and its
			// message. This catch must come before the generic Exception catch to take effect.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
		} catch (Exception e) {
			// Other failures are logged at INFO with the exception. The client gets a generic 400
			// that does not carry the cause.
			logger.log(Level.INFO, "SAML response refused", e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAML response");
		}
	}

	/** Id of the user's domain of that name, added when missing; null for no domain. */
	protected Long createDomainIfNotExists(String domainName, Long spId) {
		// An assertion without a domain attribute yields a null domain_id in the reply.
		if (domainName == null) {
			return null;
		}
		try {
			Row domain = DBUtilities.getInstance().getTheFirstRow("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			if (domain == null) {
				domain = new Row("DomainInfo");
				domain.set("DOMAINNAME", domainName);
				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				dobj.addRow(domain);
				DataAccessUtil.getInstance().add(dobj);
			}
			return (Long) domain.get("DOMAINID");
		} catch (Exception e) {
			// Lookup and insert failures are logged and turned into null, so a domain problem
			// never stops the sign-in reply.
			logger.log(Level.WARNING, "Domain not added", e);
			return null;
		}
	}
}
