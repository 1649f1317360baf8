package com.calvodex.servicedesk.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mail.MailStandIn;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.test.WebAppTestBase;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AuthenticationTest extends WebAppTestBase {

	private static JSONObject otpError(String query) throws Exception {
		// Each OTP error here is expected as HTTP 400, and callers read the JSON for the field or
		// status code.
		return failure(call("GET", "/servlet/AuthenticationServlet?" + query, null, null), 400);
	}

	@Test
	void generateOtpMailsTheStoredPassword() throws Exception {
		// The action starts with an encoded space, so the servlet must trim it; status_code 2000
		// in the body marks success.
		Reply reply = call("GET", "/servlet/AuthenticationServlet?action=%20generateOTP&loginName=Administrator", null, null);
		assertEquals(2000, reply.json().getJSONObject("response_status").getInt("status_code"));
		// The last sent message is taken as the OTP mail: index 0 is the recipient and index 2 the
		// body, which must contain the OTP stored for USER_ID 4.
		String[] mail = MailStandIn.sentMessages.get(MailStandIn.sentMessages.size() - 1);
		assertEquals("administrator@localhost", mail[0]);
		assertTrue(mail[2].contains((String) DBUtilities.getInstance().getResultObject("AaaUserOTP", new Criteria(Column.getColumn("AaaUserOTP", "USER_ID"), 4L, 0), "OTP")));
		// An unknown login, a missing login (code 4004) and an unknown action are each refused,
		// naming the field or code.
		assertEquals("loginName", otpError("action=generateOTP&loginName=nobody").getString("field"));
		assertEquals(4004, otpError("action=generateOTP").getInt("status_code"));
		assertEquals("action", otpError("action=other").getString("field"));
	}

	/** The status of the call as the user from another address of this machine (127.0.0.2, the server seeing 127.0.0.1 call). */
	private static int remote(String path, String user, boolean webClient) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.2:" + port + path).openConnection();
		// Basic credentials are login:password in Base64; X-Requested-With marks the call as
		// coming from the web client.
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		if (webClient) {
			con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		}
		return con.getResponseCode();
	}

	@Test
	void requestersCallingFromAnotherMachineReachOnlyTheAllowedUrls() throws Exception {
		// From the other address a guest reading a user is refused unless marked as the web
		// client; the admin, the guest's request list and the same guest call over the loopback
		// all get 200.
		assertEquals(List.of(403, 200, 200, 200, 200), List.of(remote("/api/v3/users/4", GUEST, false), remote("/api/v3/users/4", GUEST, true),
				remote("/api/v3/users/4", ADMIN, false), remote("/api/v3/requests", GUEST, false), call("GET", "/api/v3/users/4", null, GUEST).status));
		// Remotely the icons path is refused, while requestFrom=sdp_mobile gets past that check
		// and ends in 404 instead.
		assertEquals(List.of(403, 404), List.of(remote("/api/v3/app_resources/icons", GUEST, false), remote("/api/v3/app_resources/icons?requestFrom=sdp_mobile", GUEST, false)));
	}

	private static String dc(String operation, Object accountId) throws Exception {
		return call("GET", "/DCMSPAction.do?operation=" + operation + "&accountID=" + accountId, null, ADMIN).body;
	}

	@Test
	void endpointServerCustomerIds() throws Exception {
		// Points the endpoint server URL at this application's own /endpointserver, so addCustomer
		// and the lookups are served here.
		GlobalConfigUtil.getInstance().setGlobalConfigValue("ServerURL", "DesktopCentral", "http://localhost:" + port + "/endpointserver");
		Long acc = newAccount("!DC"), unsynced = newAccount("DCNone");
		String added = call("GET", "/endpointserver/servlet/DCPluginServlet?action=addCustomer&apiKey=dc-standin-key&customerName=" + URLEncoder.encode(AccountUtil.getInstance().getAccountName(acc), "UTF-8"), null, null).body;
		// The id is the digits of the addCustomer reply after the dccustomerid: prefix; a reply
		// containing 7 gives dccustomerid:7.
		String id = "dccustomerid:" + added.replaceAll("\\D", "");
		assertEquals(id, call("GET", "/DCMSPAction.do?operation=getdccusid&accountName=" + AccountUtil.getInstance().getAccountName(acc), null, ADMIN).body);
		assertEquals(id, dc("getdccusid", acc));
		// An account never added gives -1 from getdccusid but a message from getFirstCustomerID;
		// account 0 returns the synced id.
		assertEquals("dccustomerid:-1", dc("getdccusid", unsynced));
		assertEquals(id, dc("getFirstCustomerID", acc));
		assertEquals(id, dc("getFirstCustomerID", 0));
		assertEquals("This account is not synchronised with the endpoint management server", dc("getFirstCustomerID", unsynced));
		// The socket binds a free port and is closed when the block ends, so the URL points to a
		// port with no listener and the lookup reports the server unreachable.
		try (ServerSocket closed = new ServerSocket(0)) {
			GlobalConfigUtil.getInstance().setGlobalConfigValue("ServerURL", "DesktopCentral", "http://localhost:" + closed.getLocalPort() + "/endpointserver");
		}
		assertEquals("The endpoint management server is stopped or cannot be reached", dc("getdccusid", acc));
	}
}
