package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The licence edition, as the multi-helpdesk settings see it.
 */
public class MDHLicense {

	public static boolean isMSPLicense() {
		return ServiceDeskUtil.isMSPLicense();
	}

	public static boolean isSCPLicense() {
		return ServiceDeskUtil.isSCPLicense();
	}
}
