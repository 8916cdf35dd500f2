package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.util.BooleanStack;

/**
 * Matches "first + second": second counts only when the preceding sibling fully matched first.
 */
public class AdditiveMatcher extends Matcher {

    private Matcher first, second;

    private BooleanStack history = new BooleanStack(4);

    private boolean pending;

    AdditiveMatcher(final ChildSelector parent, final Matcher _first, final Matcher _second) {
        super(parent);
        this.first = _first;
        this.second = _second;
    }

    @Override
    public void release() {
        this.first.release();
        // Restores the flag that the paired match call saved, so release and match calls must nest
        // in the same order.
        pending = history.pop();
        this.second.release();
    }

    @Override
    public MatchResult match(final String ns, final String ltagname, final EmptyAttributes attributes, final int flags) throws CssParseException {
        boolean match = pending;
        history.push(match);
        final MatchResult firstResult = this.first.match(ns, ltagname, attributes, flags);
        final MatchResult secondResult = this.second.match(ns, ltagname, attributes, flags);
        // True only for a complete match of first, with no remainder; it applies to the next
        // sibling.
        pending = firstResult != null && firstResult.getLabel() == null;
        return match ? secondResult : null; // add-in result only if there was preceding match
    }

    @Override
    public String toString() {
        return first + " + " + second;
    }

}
