/*
 * An IOException carrying the caller's message when a password does not open a PDF.
 */
package com.melvatro;

import java.io.IOException;

/**
 * Thrown when a PDF document cannot be opened with the given password.
 */
public class InvalidPasswordException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidPasswordException(String message) {
		super(message);
	}
}
