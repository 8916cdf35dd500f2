package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.util.BooleanStack;

/**
 * Matches the combinator "a + b": the second matcher's result counts only when the sibling just
 * before this element matched the first. match records on a stack whether this element matched
 * first. release, called when the element ends, pops that value into matched so the next sibling
 * sees it. Every match must therefore be followed by exactly one release.
 */
public class AdjacentSiblingMatcher
        extends Matcher {
    private Matcher first;
    private Matcher second;
    boolean matched;
    private BooleanStack stack = new BooleanStack(4);

    public AdjacentSiblingMatcher(Selector source, Matcher first, Matcher second) {
        super(source);
        this.first = first;
        this.second = second;
    }

    public void release() {
        this.first.release();
        this.second.release();
        // Restores whether the preceding sibling matched first, as pushed by match.
        this.matched = this.stack.pop();
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags)
            throws CssParseException {
        MatchResult firstResult = this.first.match(namespace, name, attributes, flags);
        // A pseudo-element result from first ends here, pushing an entry that records no match.
        if ((firstResult != null) && (firstResult.getLabel() != null)) {
            this.stack.push(false);
            return null;
        }
        if (this.matched) {
            this.stack.push(firstResult != null);
        } else {
            this.stack.push(firstResult != null);
        }
        // With no matching preceding sibling, second still runs with flags 1 so its own state
        // stays in step, but its result is dropped.
        MatchResult secondResult = this.second.match(namespace, name, attributes, this.matched ? flags : 1);
        if (!this.matched) {
            secondResult = null;
        }
        // Cleared so this element's children start with no preceding sibling; release restores the
        // value once the element ends.
        this.matched = false;
        return secondResult;
    }

    public String toString() {
        return this.first + " + " + this.second;
    }
}
