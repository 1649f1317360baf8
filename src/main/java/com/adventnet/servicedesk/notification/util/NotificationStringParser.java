/*
 * Builds the subject and body of two desk mails from the default-locale resource bundle and sends
 * them with MailStandIn.send, one call per recipient address. mailTechsToApproveRequester finds
 * its recipients through a query that joins HelpDeskCrew to SDUser and, through AaaUserRole, to
 * AaaRole. mailRequesterOnLoginInfo sends to the one address in its map. The class keeps no state
 * beyond its shared instance.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mail.MailStandIn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The texts of the desk's mails, handed to the mail server.
 */
public class NotificationStringParser {

	/**
	 * Created once when the class loads; it keeps no per-call state, so this one object serves
	 * every caller.
	 */
	private static NotificationStringParser instance = new NotificationStringParser();

	public static NotificationStringParser getInstance() {
		return instance;
	}

	/** Asks the technicians who administer the desk (SDAdmin, with an e-mail) to approve a requester who registered: info holds requester_name and requester_email. */
	public void mailTechsToApproveRequester(JSONObject info) throws Exception {
		// The bundle is the default locale's, not the requester's, so every recipient gets the
		// same language.
		SDResourceBundle resources = SDResourceBundle.getDefaultLocaleResourceBundle();
		// optString does not throw when requester_name or requester_email is missing.
		String subject = resources.getString("sdp.notification.approverequester.subject", info.optString("requester_name"));
		String body = resources.getString("sdp.notification.approverequester.body", info.optString("requester_name"), info.optString("requester_email"));
		// The query starts from HelpDeskCrew, so only crew members are considered; the inner joins
		// drop any technician with no SDUser row or no role row.
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addJoin(new Join("HelpDeskCrew", "SDUser", new String[]{"TECHNICIANID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("HelpDeskCrew", "AaaUserRole", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", 0).and(new Criteria(Column.getColumn("SDUser", "EMAILID"), null, 1)));
		// One mail goes out per matching SDUser row; when no row matches, nothing is sent and no
		// error is raised. An exception from a send ends the loop, so later rows get no mail.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("SDUser"); it.hasNext();) {
			MailStandIn.send((String) it.next().get("EMAILID"), subject, body);
		}
	}

	/** Mails a user their login: details hold email, userName, userPwd and fullName. */
	public void mailRequesterOnLoginInfo(JSONObject user, Map details) throws Exception {
		SDResourceBundle resources = SDResourceBundle.getDefaultLocaleResourceBundle();
		// The subject key takes no arguments; the body gets fullName, userName and userPwd in that
		// order, so the bundle text must expect them in this order.
		MailStandIn.send((String) details.get("email"), resources.getString("sdp.notification.logininfo.subject"),
				resources.getString("sdp.notification.logininfo.body", details.get("fullName"), details.get("userName"), details.get("userPwd")));
	}
}
