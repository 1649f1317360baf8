/*
 * Adds the transient key under which the per-request notification object is stored.
 */
package com.calvodex.sdpod.v3api.notification;

public interface  MSPNotificationConstants extends NotificationConstants {

    public static final String MSPNOTIFICATION_TRANSIENT_OBJECT = "mspnotification_transient_object";

}
