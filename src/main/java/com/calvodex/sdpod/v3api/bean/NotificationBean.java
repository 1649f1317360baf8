package com.calvodex.sdpod.v3api.bean;

import org.json.*;

/** A notification about a request: To, CC and BCC as arrays of {"email_id"}, and its type. */
public class NotificationBean extends EntityBeanObject {

	public JSONArray getEmailTO() {
		return optJSONArray("to");
	}

	public void setEmailTO(JSONArray to) {
		put("to", to);
	}

	public JSONArray getEmailCC() {
		return optJSONArray("cc");
	}

	public void setEmailCC(JSONArray cc) {
		put("cc", cc);
	}

	public JSONArray getEmailBCC() {
		return optJSONArray("bcc");
	}

	public String getNotificationType() {
		return optString("type", null);
	}
}
