/*
 * Puts the single-direction runs of one line into display order by copying the item list and, on a
 * right-to-left line, reversing the copy.
 */
package com.melvatro.html.doc.bidi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Puts the items of one line into visual order. Each item is one run of a single direction, so a
 * right-to-left line shows its items last to first and a left-to-right line keeps them as they are.
 */
public class BidiReorderer<T> {

	/**
	 * Held by reference and copied only inside reorder(), so changes made to this list before that
	 * call show up in the result.
	 */
	private final List<T> items;
	private final boolean rtl;

	public BidiReorderer(List<T> items, boolean rtl) {
		this.items = items;
		this.rtl = rtl;
	}

	/**
	 * Returns a new list; the list given to the constructor is left unchanged.
	 */
	public List<T> reorder() {
		List<T> result = new ArrayList<>(items);
		if (rtl) Collections.reverse(result);
		return result;
	}
}
