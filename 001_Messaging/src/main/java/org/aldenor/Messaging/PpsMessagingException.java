/*
 * Checked exception the package throws for its own messaging failures, with an optional message.
 */
package org.aldenor.Messaging;

public class PpsMessagingException extends Exception {
	private static final long serialVersionUID = 1L;

	public PpsMessagingException(String message) {
		super(message);
	}

	public PpsMessagingException() {
	}
}
