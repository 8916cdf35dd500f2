/*
 * Two public mutable floats; nothing requires start to be at most end.
 */
package com.melvatro.html.doc.util;

/**
 * A pair of offsets: the start and end of a horizontal run, or the shift before and after an aligned box.
 */
public class Span {
	public float start;
	public float end;

	public Span(float start, float end) {
		this.start = start;
		this.end = end;
	}
}
