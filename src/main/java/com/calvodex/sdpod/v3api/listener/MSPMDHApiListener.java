/*
 * Adds only a logger to MDHApiListener; all behaviour is inherited.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

public class MSPMDHApiListener extends MDHApiListener{
	private static Logger logger = Logger.getLogger(MSPMDHApiListener.class.getName());


	
}
