/*
 * Declares the unit choices that PageMargins converts into points.
 */
package com.melvatro;

/**
 * Carries the units in which page sizes and margins may be given. All sizes are kept in points.
 */
public interface Dimensions {

	public enum Units {
		PT, MM, PX
	}
}
