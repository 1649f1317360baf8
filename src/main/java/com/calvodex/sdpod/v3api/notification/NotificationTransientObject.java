package com.calvodex.sdpod.v3api.notification;

/** State of one notification request; an internal send may skip the To check. */
public class NotificationTransientObject {

	private boolean canSkipNotifyBaseValidation;

	public boolean getCanSkipNotifyBaseValidation() {
		return canSkipNotifyBaseValidation;
	}
}
