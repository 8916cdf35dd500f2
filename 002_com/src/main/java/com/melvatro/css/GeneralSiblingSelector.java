package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.util.BmpReader;

public class GeneralSiblingSelector
        extends Selector {
    private Selector first;
    private Selector second;
    boolean matched;
    private BmpReader stack = new BmpReader(4);

    public GeneralSiblingSelector(Selector2 source, Selector first, Selector second) {
        super(source);
        this.first = first;
        this.second = second;
    }

    /**
     * Restores whether an earlier sibling matched first, as pushed by match.
     */
    public void init() {
        this.first.init();
        this.second.init();
        this.matched = this.stack.pop();
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags)
            throws CssParseException {
        MatchResult firstResult = this.first.match(namespace, name, attributes, flags);
        // A pseudo-element result returns before pushing, so no entry is recorded for it.
        if ((firstResult != null) && (firstResult.getPseudoElement() != null)) {
            return null;
        }
        // Only this element's own first result is pushed. Unlike the adjacent form, second always
        // gets the original flags and is kept only when matched is set.
        this.stack.push(firstResult != null);
        MatchResult secondResult = this.second.match(namespace, name, attributes, flags);
        if (!this.matched) {
            secondResult = null;
        }

        this.matched = false;

        return secondResult;
    }
}
