package com.melvatro.html.doc.util;

public class Lengths {

	public static float resolveLength (float base, float lengthValue) {
		return 0f;
	}

	/**
	 * The cast truncates toward zero rather than rounding.
	 */
	public static int toPixels (Length length, float base) {
		return (int) Lengths.resolveLength (length, base);
	}

	public static float resolveLength (Length length, float base) {
		return 0f;
	}

	public static float resolveLengthOrZero (Length length, float base) {
		return 0f;
	}

}
