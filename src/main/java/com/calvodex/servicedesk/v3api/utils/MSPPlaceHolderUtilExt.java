/*
 * Holds a shared placeholder helper and resolves the user-account placeholder. That value is a
 * one-element JSON array holding the logged-in user's requester account id.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPPlaceHolderUtilExt extends PlaceHolderUtilExt{

	private static final Logger LOGGER = Logger.getLogger(MSPPlaceHolderUtilExt.class.getName());
	
	/**
	 * The static block runs the first time getInstance is called. It prefers the class configured
	 * as PLACEHOLDER_UTIL and falls back to a plain instance when that lookup returns null.
	 */
	private static class ObjectHolder {
		public static MSPPlaceHolderUtilExt instance;
		static {			
			try {
				instance = (MSPPlaceHolderUtilExt) HdServiceDeskUtil.getUtilClassInstance("PLACEHOLDER_UTIL", null);
				if(instance == null) {
					instance =  new MSPPlaceHolderUtilExt();
		        }
			} 
			catch (Exception e) {
				// If the lookup or the cast throws, instance stays null and getInstance returns
				// null.
				LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPPlaceHolderUtilExt:", e);
			}			
		}
	}
	
	public static MSPPlaceHolderUtilExt getInstance(){
		return ObjectHolder.instance;
	}
	
	public Object getUserAccount(Field field) {
		
		JSONArray returnArr = null;
		
		try {			
			Long userId = SDPAPIUtil.getLoggedInUser();
			Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
			
			JSONObject tempObj = new JSONObject();
			tempObj.put("id", accId);
			// The result looks like [{"id": accId}].
			returnArr = new JSONArray().put(tempObj);	
		}
		catch(Exception e) {
			// If either lookup throws, null is returned rather than an empty array.
			LOGGER.severe("Error while fetching requester getUserAccount user_account");
			e.printStackTrace();
		}		

		return returnArr;
	}
	
}
