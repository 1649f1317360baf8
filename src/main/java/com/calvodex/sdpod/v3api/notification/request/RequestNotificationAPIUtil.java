package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.sdpod.v3api.bean.*;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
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
		Iterator<Row> it = DataAccessUtil.getInstance().get("NotifyRules", new Criteria(Column.getColumn("NotifyRules", "IMAGESUPPORTED"), true, 0)).getRows("NotifyRules");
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
}
