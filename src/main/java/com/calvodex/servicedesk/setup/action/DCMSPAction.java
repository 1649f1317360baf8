/*
 * Struts action that returns, as plain text, the customer ID the DC plugin holds for an account.
 * Both operations, "getdccusid" and "getFirstCustomerID", first check the DC connection and write
 * a localized "stopped" message if it is down. They then resolve an account name and call
 * getDCCustomerID. That method sends the name and an API key to the plugin servlet and reads the
 * customerId attribute from the returned XML. execute writes directly to the response and returns
 * null, so no Struts forward follows.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCMSPAction extends Action {

	private static Logger logger = Logger.getLogger(DCMSPAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String operation = request.getParameter("operation");
		// The connection is tested on every request, including requests whose operation matches
		// neither branch.
		boolean isDCRunning = DCBundlingUtil.getInstance().testDCConnection();

		if ((operation != null) && (operation.equalsIgnoreCase("getdccusid")))
		{
			String accountName = request.getParameter("accountName");
			if (!isDCRunning)
			{
				PrintWriter out = response.getWriter();
				out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
				out.close();
				return null;
			}
			// The accountName parameter wins; otherwise the name is looked up from accountID, and
			// a missing or non-numeric accountID makes parseLong throw out of execute.
			if (accountName == null)
			{
				String accountID = request.getParameter("accountID");
				accountName =  MSPFactory.getAccountUtil().getAccountName(Long.parseLong(accountID)); 
			}
			String dcCustomerID = getDCCustomerID(request, accountName);
			// With no ID found, the reply is "dccustomerid:-1" instead of an error message.
			if (dcCustomerID != null)
			{
				PrintWriter out = response.getWriter();
				out.print("dccustomerid:" + dcCustomerID);
				out.close();
			}
			else
			{
				PrintWriter out = response.getWriter();
				out.print("dccustomerid:-1");
				out.close();
			}
		}
		else if ((operation != null) && (operation.equalsIgnoreCase("getFirstCustomerID")))
		{
			if (!isDCRunning)
			{
				PrintWriter out = response.getWriter();
				out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
				out.close();
				return null;
			}
			String accountId = request.getParameter("accountID");
			// A missing or "0" account ID falls back to the first key of the user's accounts map,
			// so the account chosen depends on that map's iteration order; an empty map leaves the
			// ID null.
			if ((accountId == null) || (accountId.equals("0")))
			{
				Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
				Iterator accountIter = accountsMap.keySet().iterator();
				if (accountIter.hasNext()) {
					accountId = ((Long)accountIter.next()) + "";
				}
			}
			String accountName = accountId == null ? null : MSPFactory.getAccountUtil().getAccountName(Long.parseLong(accountId)); 
			String dcCustomerID = getDCCustomerID(request, accountName);
			// Unlike getdccusid, a null or "-1" result produces the localized "account not synced"
			// message instead of an ID line.
			if ((dcCustomerID != null) && (!dcCustomerID.equalsIgnoreCase("-1")))
			{
				PrintWriter out = response.getWriter();
				out.print("dccustomerid:" + dcCustomerID);
				out.close();
			}
			else
			{
				PrintWriter out = response.getWriter();
				out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.dc.dcmenu.account_not_sync_in_dc"));
				out.close();
			}
		}
		return null;
	}

	private String getDCCustomerID(HttpServletRequest request, String accountName)
	{
		String customerId = null;
		try
		{
			// For an incompatible plugin, null is returned without contacting the plugin.
			if (!DCCommonUtil.getInstance().isCompatable()) {
				return customerId;
			}
			String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
			request.getSession().getId();
			String apiKey = DCCommonUtil.getInstance().getDCApiKey();
			// The query carries action=getCustomerID, customerName and apiKey, each added through
			// DCCommonUtil.
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "getCustomerID");
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "customerName", accountName);
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
			URL connUrl = new URL(servletUrl);
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(connUrl.toString(), contentType, true, true, true, null);
			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("CustomerInfo");
				// If several CustomerInfo elements come back, the last one's customerId wins.
				for (int i = 0; i < list.getLength(); i++)
				{
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					Node customerIdNode = map.getNamedItem("customerId");
					// An element without a customerId attribute throws a NullPointerException
					// here; the catch then returns whatever ID an earlier element set.
					customerId = customerIdNode.getNodeValue();
				}
			}
		}
		catch (Exception e)
		{
			// Network, parse or attribute failures are only logged, and the method returns the ID
			// found so far, or null if none was found.
			logger.log(Level.WARNING, "getDCCustomerID() Exception : ", e);
		}
		return customerId;
	}
}
