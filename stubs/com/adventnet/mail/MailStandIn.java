// Stand-in for the outgoing mail server: messages are not sent but kept, in order, in sentMessages, and printed to the log.
package com.adventnet.mail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class MailStandIn {

	private static Logger logger = Logger.getLogger(MailStandIn.class.getName());

	public static final List<String[]> sentMessages = new CopyOnWriteArrayList<String[]>();

	/** Keeps the message as {to, subject, body}. */
	public static void send(String to, String subject, String body) {
		if (to == null || to.isEmpty()) {
			throw new IllegalArgumentException("No recipient");
		}
		sentMessages.add(new String[]{to, subject, body});
		logger.info("Mail to " + to + ": " + subject + "\n" + body);
	}
}
