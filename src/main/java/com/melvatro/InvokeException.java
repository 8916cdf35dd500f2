/*
 * An unchecked exception, since InvalidParameterException is a runtime exception, that carries a
 * message about a rejected API call.
 */
package com.melvatro;

import java.security.InvalidParameterException;

/**
 * Thrown when an API call gets an invalid argument or comes in the wrong state.
 */
public class InvokeException extends InvalidParameterException {

	private static final long serialVersionUID = 1L;

	public InvokeException(String message) {
		super(message);
	}
}
