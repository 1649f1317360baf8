/*
 * Carries, per API request, a JSON object of reasons for a notification's from address; it starts
 * empty, and the setter replaces it outright.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.logging.Logger;

import org.json.JSONObject;

public class  MSPNotificationTransientObject extends NotificationTransientObject
{
    private static Logger logger = Logger.getLogger(MSPNotificationTransientObject.class.getName());
    private JSONObject fromAddressReason = new JSONObject();
    
	public  void setFromAddressReason( JSONObject fromAddressReason ){this.fromAddressReason = fromAddressReason; }
	public  JSONObject getFromAddressReason(){return fromAddressReason;}

}
