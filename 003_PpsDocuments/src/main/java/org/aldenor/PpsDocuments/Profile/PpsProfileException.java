/*
 * Checked exception that can be created with or without a message and adds nothing to Exception.
 */
package org.aldenor.PpsDocuments.Profile;

public class PpsProfileException extends Exception {
	private static final long serialVersionUID = 1L;

	public PpsProfileException(String message) {
		super(message);
	}

	public PpsProfileException() {
		super();
	}

}
