/*
 * Signals, as an IOException, that a running conversion was stopped on request and must unwind.
 */
package com.melvatro;

import java.io.IOException;

/**
 * Thrown by testTermination() once the conversion has been stopped with MELVATRO.terminate().
 */
public class ForcedTerminationException extends IOException {

	private static final long serialVersionUID = 1L;

	public ForcedTerminationException() {
		super("conversion terminated");
	}
}
