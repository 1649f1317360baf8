package com.calvodex.sdpod.v3api.utils;

/**
 * Entity names, also used as JSON keys in MSP API input.
 */
public final class MSPEntityNameConstants {
	/**
	 * Account entity name
	 */
	public static final String ACCOUNT = "account";
	
	/**
	 * Account contract entity name.
	 */
	public static final String ACCOUNT_CONTRACT = "accountcontract";
}
