package com.adventnet.servicedesk;

/**
 * An error of the service desk whose message may be shown to the user.
 */
public class ServiceDeskException extends Exception {

	public ServiceDeskException(String message) {
		super(message);
	}
}
