package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

/**
 * The account of the current request, kept in the same place as MSPThreadLocal's key "1".
 */
public class AccountThreadLocal {

	public static Long getAccountId() {
		return MSPThreadLocal.getAccountId();
	}

	public static void setAccountId(Long accountId) {
		HashMap resources = MSPThreadLocal.get();
		resources.put("1", accountId == null ? null : accountId.toString());
		MSPThreadLocal.set(resources);
	}
}
