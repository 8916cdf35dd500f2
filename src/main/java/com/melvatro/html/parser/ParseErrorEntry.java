/*
 * A value object: the constructor stores a line number and a message, and the two getters hand
 * them back unchanged, since no setter exists.
 */
package com.melvatro.html.parser;

/**
 * Line number and error text pair, set only in the constructor.
 */
public class ParseErrorEntry {
	private int lineNumber;
	private String text;
	public ParseErrorEntry(int lineNumber, String text) {
		this.lineNumber = lineNumber;
		this.text = text;
	}
	public int getLineNumber() {
		return this.lineNumber;
	}
	public String getText() {
		return this.text;
	}
}
