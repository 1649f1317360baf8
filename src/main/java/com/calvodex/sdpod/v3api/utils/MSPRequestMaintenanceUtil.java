/*
 * Singleton request-maintenance helper that uses a configured "REQUEST_MAINTENANCE_UTIL" override
 * when one exists, or else a plain instance. If creation fails, getInstance returns null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.util.MSPPMTaskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPRequestMaintenanceUtil extends RequestMaintenanceUtil{
	
	private static final Logger LOGGER;
	
	static
	{
		LOGGER = Logger.getLogger(MSPRequestMaintenanceUtil.class.getName());
	}
	
	private static class ObjectHolder
	{
		public static MSPRequestMaintenanceUtil instance = null;
		static{
			MSPRequestMaintenanceUtil mspRequestMaintenanceUtil = null;
			try {
				ServiceDeskUtil.getInstance();
				mspRequestMaintenanceUtil = (MSPRequestMaintenanceUtil)ServiceDeskUtil.getUtilClassInstance("REQUEST_MAINTENANCE_UTIL", null);
				
				if( mspRequestMaintenanceUtil == null )
					mspRequestMaintenanceUtil = new MSPRequestMaintenanceUtil();
				
				instance = mspRequestMaintenanceUtil;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPRequestMaintenanceUtil:", e);
			}
		}
	}
	
	public static MSPRequestMaintenanceUtil getInstance() { return ObjectHolder.instance; }
	
	/**
	 * Forwards the exception's error code to MSPPMTaskUtil. That class adds the localized failure
	 * message for the account-template error (11001) and ignores other codes.
	 */
	protected void handleMaintenanceServiceDeskException(EntityMessages em, ServiceDeskException exception)
	{
		int errorCode = exception.getErrorCode();
		MSPPMTaskUtil.getInstance().handleEntityMessageForError(em, errorCode);
	}
}
