/*
 * Matches an element against :nth-of-type(an+b) by counting earlier siblings with the same name.
 * match appends the name to the level's list, pushes that list and clears the field, and release
 * restores it so the next sibling's count continues. An element with a null name returns at once,
 * without being counted or pushed.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

import java.util.Vector;

public class NthOfTypeMatcher
        extends Matcher {
    private CounterStack state = new CounterStack();
    /**
     * Names matched so far at this level, in document order with duplicates kept; the position
     * comes from counting equal names.
     */
    private Vector siblings;
    /**
     * Without exactly two arguments the selector keeps step -1 and offset 0.
     */
    private int step = -1;
    private int offset;

    NthOfTypeMatcher(PseudoClassSelector source, Integer[] arguments) {
        super(source);
        if ((arguments != null) && (arguments.length == 2)) {
            this.step = arguments[0].intValue();
            this.offset = arguments[1].intValue();
        }
    }

    /**
     * Takes back the sibling list that match pushed for the previous sibling, so the same-type
     * count continues.
     */
    public void release() {
        this.siblings = (Vector) this.state.pop();
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags) {
        if (name == null) {
            return null;
        }
        if (this.siblings == null) {
            this.siblings = new Vector();
        }
        // Counts this element among same-named siblings seen so far, itself included. For step 2,
        // offset 1 and siblings a,b,a, the last a gives i = 2 - 1 = 1, which is not a multiple of
        // 2, so it does not match.
        this.siblings.add(name);
        int i = 0;
        for (int j = 0; j < this.siblings.size(); j++) {
            if (name.equals(this.siblings.get(j))) {
                i++;
            }
        }
        i -= this.offset;
        boolean matches;
        if (this.step == 0) {
            matches = i == 0;
        } else {
            // With a negative step only positions up to the offset match. For example, -n+3
            // matches the first three.
            matches = (((i >= 0) && (this.step > 0)) || ((i <= 0) && (this.step < 0))) &&
                    (i % this.step == 0);
        }
        this.state.push(this.siblings);
        this.siblings = null;
        // ALWAYS marks a match and null means no match.
        return matches ? MatchResult.ALWAYS : null;
    }

    public String toString() {
        // A negative offset brings its own minus sign, giving "2n-1".
        return ":nth-of-type(" + this.step + "n" + (this.offset > 0 ? "+" : "") + this.offset + ")";
    }
}
