/*
 * Holds one Length per side; the constructor takes them in top, right, bottom, left order and
 * toString prints them in that order.
 */
package com.melvatro.html.doc.util;

public class Edges {
    public Length top;
    public Length bottom;
    public Length right;
    public Length left;
	
    public static final Edges ZERO = new Edges (Length.ZERO, Length.ZERO, Length.ZERO, Length.ZERO);

    public Edges() {
    }
    
    public Edges (Length top, Length right, Length bottom, Length left) {
        this.top = top; this.right = right; this.bottom = bottom; this.left = left;
    }

    public @Override String toString() {
        return "" + top + ", " + right + ", " + bottom + ", " + left;
    }

  	public boolean isEmpty () {
        // A side counts only if it is present, not auto or undefined, and at least EPSILON, so
        // negative sides and CalcLength sides, whose stored value is 0, leave the edges empty.
        if (top != null && !top.isUndefined() && !top.isZero () && top.isNonNegative ()) return false;
        if (bottom != null && !bottom.isUndefined() && !bottom.isZero () && bottom.isNonNegative ()) return false;
        if (right != null && !right.isUndefined() && !right.isZero () && right.isNonNegative ()) return false;
        if (left != null && !left.isUndefined() && !left.isZero () && left.isNonNegative ()) return false;
        return true;
    }

}
