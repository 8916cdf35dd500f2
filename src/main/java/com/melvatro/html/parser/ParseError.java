/*
 * Pair of a numeric error code and its message, both fixed at construction.
 */
package com.melvatro.html.parser;

public class ParseError {
	private int code;
	private String message;
	
	public ParseError(int code,String message) {
		this.code = code;
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
