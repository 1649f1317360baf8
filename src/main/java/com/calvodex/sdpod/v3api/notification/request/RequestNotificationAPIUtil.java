package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.*;
import com.calvodex.sdpod.v3api.entity.*;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.*;
import org.json.*;

/** Request notifications: their $-variables replaced by the request's values. */
public class RequestNotificationAPIUtil {

	private static RequestNotificationAPIUtil instance;

	public static synchronized RequestNotificationAPIUtil getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("REQUESTNOTIFICAIONAPI_UTIL", null);
			instance = util == null ? new RequestNotificationAPIUtil() : (RequestNotificationAPIUtil) util;
		}
		return instance;
	}

	/** The notify types whose rules let their templates hold images (NotifyRules.IMAGESUPPORTED). */
	public Collection<String> getImageSupportedNotifyTypeFromRules() throws Exception {
		Set<String> types = new HashSet<String>();
		Iterator<Row> it = DataAccessUtil.getInstance().get("NotifyRules", new Criteria(Column.getColumn("NotifyRules", "IMAGESUPPORTED"), true, QueryConstants.EQUAL)).getRows("NotifyRules");
		while (it.hasNext()) {
			types.add(it.next().getString("NAME"));
		}
		return types;
	}

	/** Puts the subject and description in resultJson with ${field} and ${field.attribute} ({...}: its name) replaced; unknown ones stay. */
	public void getReplacedDollarContent(String description, String subject, WorkOrder woBean, JSONObject resultJson, String templateType, NotificationBean notifyBean, String mode) throws Exception {
		for (String key : new String[]{"subject", "description"}) {
			Matcher m = Pattern.compile("\\$\\{(\\w+)(?:\\.(\\w+))?\\}").matcher("subject".equals(key) ? subject : description);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				Object v = woBean.opt(m.group(1));
				v = v instanceof JSONObject ? ((JSONObject) v).opt(m.group(2) == null ? "name" : m.group(2)) : m.group(2) == null ? v : null;
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null || JSONObject.NULL.equals(v) ? m.group() : v.toString()));
			}
			resultJson.put(key, m.appendTail(sb).toString());
		}
	}

	/** The $-variables offered for the templates of a notify type: ${field} for each field of a request (${field.name} for a reference), with the edition's. */
	public HashMap getDollarVariables(String notifyType, ResourceBundle bnd) {
		HashMap map = new HashMap();
		for (Field field : Entity.getByName("request").getFields()) {
			map.put("${" + field.getName() + (field.getRefEntity() == null ? "" : ".name") + "}", field.getName());
		}
		return addOrRemoveMSPSpecificDollarVariables(map, notifyType, bnd);
	}

	protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map, String notifType, ResourceBundle bnd) {
		return map;
	}

	/**
	 * The sender of a notification about a request of the account: the signed-in user's address, unless the user is a
	 * requester of another account (a check the edition's transient map may skip); else none, the server's default.
	 * Why, as {"email_id", "reason"}, goes to the request's notification object.
	 */
	public String getSenderDetails(APIRequest apiRequest, Long accountId) throws Exception {
		HashMap transMap = getTransientMapForSenderDetails();
		Object email = DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), apiRequest.userId, QueryConstants.EQUAL), "EMAILID");
		String reason = email == null ? "no_email" : ServiceDeskUtil.getInstance().isTechnician() ? "technician"
				: transMap.containsKey("skipAccountValidationForRequester") ? "account_not_checked" : AccountUtil.getInstance().getUserAccounts(apiRequest.userId).contains(accountId) ? "requester_of_account" : "requester_of_other_account";
		MSPRequestNotificationAPIUtil.getMSPNotificationTransientObject(apiRequest).setFromAddressReason(new JSONObject().put("email_id", email).put("reason", reason));
		return email == null || "requester_of_other_account".equals(reason) ? null : email.toString();
	}

	protected HashMap getTransientMapForSenderDetails() throws Exception {
		return new HashMap();
	}
}
