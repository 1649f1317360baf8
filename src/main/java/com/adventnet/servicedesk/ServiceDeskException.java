package com.adventnet.servicedesk;

/**
 * An error of the service desk whose message may be shown to the user.
 */
public class ServiceDeskException extends Exception {

	public ServiceDeskException(String message) {
		super(message);
	}

	/** A code telling the callers which error it is (0 when not set). */
	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
