package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class IdentMatcher extends Selector {

    private String keyword;

    public IdentMatcher(final FunctionalPseudoClassSelector parent, final Selector2[] params) {
        super(parent);
        // Only the first parameter is used; with none, keyword stays null and match never
        // succeeds.
        if (params.length > 0)
            keyword = params[0].toString();
    }

    @Override
    public void reset() {}

    @Override
    public MatchResult match(final String ns, final String ltagname, final EmptyAttributes attributes, final int idx) {
        if (keyword == null)
            return MatchResult.NO_MATCH;
        // The keyword is compared exactly against the tag name, so case matters.
        return keyword.equals(ltagname) ? MatchResult.MATCH : MatchResult.NO_MATCH;
    }

    @Override
    public String toString() {
        return keyword.toUpperCase();
    }

}
