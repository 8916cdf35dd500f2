/*
 * Matches an element whose tag name equals the text of the first selector parameter, giving ALWAYS
 * on a match and BLOCKED otherwise. With no parameters no keyword is stored, and every element is
 * blocked.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class IdentMatcher extends Matcher {

    private String keyword;

    public IdentMatcher(final FunctionalPseudoClassSelector parent, final Selector[] params) {
        super(parent);
        if (params.length > 0)
            keyword = params[0].toString();
    }

    /**
     * No per-element state is kept, so release has nothing to undo.
     */
    @Override
    public void release() {}

    @Override
    public MatchResult match(final String ns, final String ltagname, final EmptyAttributes attributes, final int flags) {
        if (keyword == null)
            return MatchResult.BLOCKED;
        return keyword.equals(ltagname) ? MatchResult.ALWAYS : MatchResult.BLOCKED;
    }

    @Override
    public String toString() {
        return keyword.toUpperCase();
    }

}
