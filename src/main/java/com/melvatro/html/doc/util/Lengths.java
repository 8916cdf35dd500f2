package com.melvatro.html.doc.util;

public class Lengths {

	/**
	 * A percentage held as a fraction, as Length keeps it: 0.5 of 200 gives 100.
	 */
	public static float resolveLength (float base, float lengthValue) {
		return base * lengthValue;
	}

	/**
	 * The cast truncates toward zero rather than rounding.
	 */
	public static int toPixels (Length length, float base) {
		return (int) Lengths.resolveLength (length, base);
	}

	/**
	 * Resolves without an element, so em and rem count 16 pixels and physical units use scale 1.
	 */
	public static float resolveLength (Length length, float base) {
		return length.resolveFloat (base, null);
	}

	/**
	 * Null, auto and undefined lengths give 0 instead of their stored value.
	 */
	public static float resolveLengthOrZero (Length length, float base) {
		if (length == null || length.isUndefined ()) return 0f;
		return resolveLength (length, base);
	}

}
