package com.calvodex.sdpod.v3api.bean;

/**
 * A user or technician record. A user can sign in when the record has a login name.
 */
public class UserBean extends EntityBeanObject {

	public boolean isLoginEnabled() {
		return !optString("login_name").trim().isEmpty();
	}
}
