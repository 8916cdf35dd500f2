/*
 * Reorders one line's code points for display using the levels from java.text.Bidi, after
 * mirroring paired characters that fall at odd levels.
 */
package com.melvatro.html.doc.bidi;

import java.text.Bidi;

/**
 * One line of text brought from logical into visual (left-to-right display) order by the Unicode bidi
 * algorithm of java.text.Bidi: runs are reversed from the highest embedding level down to the lowest odd
 * one, and mirrored characters in right-to-left runs are replaced by their mirror images.
 */
public class BidiText {

	/**
	 * Characters sit in adjacent pairs, so index XOR 1 gives the partner: '(' at index 0 maps to
	 * ')' at index 1, and ')' maps back to '('.
	 */
	private static final String MIRRORED = "()[]{}<>\u00ab\u00bb\u2039\u203a";

	private final String text;
	private final boolean rtlBase;

	public BidiText(String text, boolean rtlBase) {
		this.text = text;
		this.rtlBase = rtlBase;
	}

	public String reorder() {
		if (text == null || text.isEmpty()) return text;
		Bidi bidi = new Bidi(text, rtlBase ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
		if (bidi.isLeftToRight()) return text;
		int[] chars = text.codePoints().toArray();
		int length = chars.length;
		byte[] levels = new byte[length];
		int maxLevel = 0, minOddLevel = Integer.MAX_VALUE;
		// Bidi levels are indexed by char offset, so the offset advances by each code point's char
		// count while i counts code points.
		for (int i = 0, offset = 0; i < length; offset += Character.charCount(chars[i]), i++) {
			int level = bidi.getLevelAt(offset);
			levels[i] = (byte) level;
			if (level > maxLevel) maxLevel = level;
			if ((level & 1) == 1) {
				if (level < minOddLevel) minOddLevel = level;
				int m = MIRRORED.indexOf(chars[i]);
				if (m >= 0) chars[i] = MIRRORED.charAt(m ^ 1);
			}
		}
		// With levels 0,1,1,0 the range runs from 1 down to 1 and only positions 1 and 2 swap. If
		// no level is odd, for example all 2, the loop never runs and the text keeps its order.
		for (int level = maxLevel; level >= minOddLevel; level--) {
			for (int start = 0; start < length; start++) {
				if (levels[start] < level) continue;
				int end = start;
				while (end + 1 < length && levels[end + 1] >= level) end++;
				for (int from = start, to = end; from < to; from++, to--) {
					int c = chars[from]; chars[from] = chars[to]; chars[to] = c;
					byte l = levels[from]; levels[from] = levels[to]; levels[to] = l;
				}
				// Jumps to the end of the run just reversed, so the loop's increment moves on to
				// the next unprocessed position.
				start = end;
			}
		}
		return new String(chars, 0, length);
	}
}
