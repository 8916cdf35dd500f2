/*
 * Value pair of an HTML fragment and its placement; both fields stay public and mutable after
 * construction.
 */
package com.melvatro.util;

/**
 * An HTML fragment added to the document with MELVATRO.injectHtml(), or deferred by the parser.
 */
public class InjectedHtml {

	public String text;
	/** True to insert the fragment at the start of the document, false to append it at the end of the body. */
	public boolean header;

	public InjectedHtml(String text, boolean header) {
		this.text = text;
		this.header = header;
	}
}
