package com.calvodex.servicedesk.sdpapi;

/**
 * A refusal of the XML API, with the status code of its reply.
 */
public class SDPAPIException extends Exception {

	private final int errorCode;

	public SDPAPIException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
