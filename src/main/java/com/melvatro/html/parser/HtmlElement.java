package com.melvatro.html.parser;

public class HtmlElement {
	private String tagName;
	private boolean contentAllowed;
	private boolean closeOmissible;
	private boolean empty;
	private boolean block;
	private boolean notInline;
	private boolean preformatted;
	
	/**
	 * Leaves the tag name null and every flag false.
	 */
	public HtmlElement() {}
	/**
	 * Each flag is true only when its argument is exactly 1; any other value, such as 2 or -1,
	 * means false.
	 */
	public HtmlElement(String tag, int isEmpty, int isCloseOmissible, int isContentAllowed, int isDefaultBlock, int isNotInline, int isPreformatted) {
		// Interned, so equal tag names share one String instance; a null tag throws
		// NullPointerException.
		this.tagName = tag.intern();
		this.empty = isEmpty == 1;
		this.closeOmissible = isCloseOmissible == 1;
		this.contentAllowed = isContentAllowed == 1;
		this.block = isDefaultBlock == 1;
		this.notInline =  isNotInline == 1;
		this.preformatted = isPreformatted == 1;
	}
	@Override
	public String toString() { return tagName; }
	public boolean isEmptyElement() { return empty; }
	public boolean isContentAllowed() { return contentAllowed; }
	public boolean isCloseOmissible() { return closeOmissible; }
	public boolean isBlock() { return block; }
	/**
	 * Stored inverted: inline unless the notInline flag was set.
	 */
	public boolean isInline() { return !notInline; }
	public boolean isPreformatted() { return preformatted; }
	public boolean isEmpty() { return empty; }
	/**
	 * The contentAllowed flag: an element of this kind may hold another of its own kind, so opening one
	 * does not close an open one.
	 */
	public boolean allowsNesting() { return contentAllowed; }
	/**
	 * Content of the document head, which the builders keep out of the body.
	 */
	public boolean isHeadElement() {
		switch (tagName) {
			case "title": case "meta": case "link": case "style": case "script": case "base": case "noscript":
				return true;
			default:
				return false;
		}
	}
}
