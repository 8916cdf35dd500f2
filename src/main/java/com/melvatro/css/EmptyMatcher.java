package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

/**
 * Implements :empty by reading only bit 0 of the flags the caller passes; it keeps no state, so
 * release does nothing.
 */
public class EmptyMatcher
        extends Matcher {
    EmptyMatcher(PseudoClassSelector source) {
        super(source);
    }

    public void release() {
    }

    /**
     * Matches only when bit 0 of flags is set. The name and attributes are never read.
     */
    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags) {
        return (flags & 0x1) > 0 ? MatchResult.ALWAYS : null;
    }

    public String toString() {
        return ":empty";
    }
}
