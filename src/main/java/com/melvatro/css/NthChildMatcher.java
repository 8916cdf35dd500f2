/*
 * Matches an element against :nth-child(an+b) by counting the siblings seen so far at its level.
 * match appends the element to the level's list, pushes that list and clears the field, and
 * release pops it back so the next sibling keeps counting. Children visited between the two calls
 * therefore start a new list, and calls must pair as elements are entered and left.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

import java.util.Vector;

public class NthChildMatcher
        extends Matcher {
    private CounterStack state = new CounterStack();
    Vector siblings;
    /**
     * Stays -1, with offset 0, unless exactly two arguments are given.
     */
    private int step = -1;
    private int offset;

    NthChildMatcher(PseudoClassSelector source, Integer[] arguments) {
        super(source);
        if ((arguments != null) && (arguments.length == 2)) {
            this.step = arguments[0].intValue();
            this.offset = arguments[1].intValue();
        }
    }

    public void release() {
        this.siblings = (Vector) this.state.pop();
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags) {
        if (this.siblings == null) {
            this.siblings = new Vector();
        }
        this.siblings.add(name);
        // Position is the 1-based count of siblings so far, and unlike nth-of-type a null name
        // still counts. For 2n+1 and the third child, i = 3 - 1 = 2, 2 % 2 == 0, so it matches.
        int i = this.siblings.size() - this.offset;

        boolean matches = false;
        // Step 0 matches exactly the offset-th child.
        if (this.step == 0) {
            matches = i == 0;
        } else if (((i >= 0) && (this.step > 0)) || ((i <= 0) && (this.step < 0))) {
            // For -n+3 the first child gives i = 1 - 3 = -2 and -2 % -1 == 0, so it matches. The
            // fourth child gives i = 1, which is positive against a negative step, so it does not.
            matches = i % this.step == 0;
        }

        // The list is saved for release on the next sibling. Clearing the field makes a match without
        // release start a fresh list.
        this.state.push(this.siblings);
        this.siblings = null;

        return matches ? MatchResult.ALWAYS : null;
    }

    public String toString() {
        // A negative offset brings its own minus sign, giving "2n-1".
        return ":nth-child(" + this.step + "n" + (this.offset > 0 ? "+" : "") + this.offset + ")";
    }
}
