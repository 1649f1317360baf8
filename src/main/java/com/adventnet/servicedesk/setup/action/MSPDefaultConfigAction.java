package com.adventnet.servicedesk.setup.action;

import java.util.Collection;
import java.util.List;

/** Default configurations of the MSP desk. */
public class MSPDefaultConfigAction {

	/** The request notification types kept per account (each account has its own rule and template). */
	public static final Collection<String> NOTIFYLIST = List.of("ReqCreatedNotification", "ReqAssignedNotification", "ReqResolvedNotification", "ReqClosedNotification");
}
