/*
 * Gives callers the AccountUtil and MSPDeskUtil singletons through static methods, returning
 * whatever their getInstance calls return.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;

/**
 * Hands out the MSP singletons.
 */
public class MSPFactory {

	public static AccountUtil getAccountUtil() {
		return AccountUtil.getInstance();
	}

	public static MSPDeskUtil getMSPDeskUtil() {
		return MSPDeskUtil.getInstance();
	}
}
