/*
 * Holds the LogLevel enumeration used when reporting layout problems.
 */
package com.melvatro;

/**
 * Shared constants of the renderers.
 */
public class Constants {

	/**
	 * How strictly layout problems are reported. The levels nest: STRICT implies PEDANTIC, which
	 * implies NORMAL.
	 */
	public enum LogLevel {
		/**
		 * The order of the constants does not follow the nesting described above, so code that
		 * compares ordinals should be checked against that description.
		 */
		NORMAL, STRICT, PEDANTIC
	}
}
