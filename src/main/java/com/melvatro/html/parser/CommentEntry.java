package com.melvatro.html.parser;

/**
 * Type code and text pair, set only in the constructor.
 */
public class CommentEntry {
	private int type;
	private String text;
	public CommentEntry(int type, String t) {
		this.type = type;
		this.text = t;
	}
	public int getType() {
		return this.type;
	}
	public String getText() {
		return this.text;
	}
}
