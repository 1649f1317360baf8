/*
 * Key under which a request's NotificationTransientObject is stored as a transient value.
 */
package com.calvodex.sdpod.v3api.notification;

public interface NotificationConstants {
	String NOTIFICATION_TRANSIENT_OBJECT = "notification_transient_object";
}
