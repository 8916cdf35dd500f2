/*
 * Thin wrapper: lengths go straight to Length.of and insets to the Edges constructor, with
 * createInsets reordering the sides.
 */
package com.melvatro.html.doc.util;

/**
 * Hands out the lengths and edge sets of one document. Lengths come from the shared table of
 * {@link Length#of}, so equal values are one object.
 */
public class LengthFactory {

	public Length create(Length.LengthType type, float value) {
		return Length.of(type, value);
	}

	/**
	 * A fixed length of the given pixels, the value a property takes when its style has none.
	 */
	public Length createDefault(int value) {
		return Length.of(Length.LengthType.Fixed, value);
	}

	/**
	 * Takes the sides in left, top, right, bottom order; Edges keeps them as top, right, bottom, left.
	 */
	public Edges createInsets(Length left, Length top, Length right, Length bottom) {
		// For example, createInsets(a, b, c, d) builds new Edges(b, c, d, a).
		return new Edges(top, right, bottom, left);
	}
}
