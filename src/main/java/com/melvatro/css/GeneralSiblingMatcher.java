/*
 * Matches the combinator "a ~ b": the second matcher's result counts when any earlier sibling
 * matched the first. The flag is carried forward through the stack, so once a sibling matches,
 * every later sibling at that level sees matched set.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.util.BooleanStack;

public class GeneralSiblingMatcher
        extends Matcher {
    private Matcher first;
    private Matcher second;
    /**
     * Set by release between siblings and read only by match for the current element.
     */
    boolean matched;
    private BooleanStack stack = new BooleanStack(4);

    public GeneralSiblingMatcher(Selector source, Matcher first, Matcher second) {
        super(source);
        this.first = first;
        this.second = second;
    }

    /**
     * Restores whether an earlier sibling matched first, as pushed by match.
     */
    public void release() {
        this.first.release();
        this.second.release();
        this.matched = this.stack.pop();
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags)
            throws CssParseException {
        MatchResult firstResult = this.first.match(namespace, name, attributes, flags);
        // A pseudo-element result pushes the earlier siblings' state unchanged and ends here.
        if ((firstResult != null) && (firstResult.getLabel() != null)) {
            this.stack.push(this.matched);
            return null;
        }
        // The earlier siblings' state combined with this element's own first result is pushed. Unlike
        // the adjacent form, second always gets the original flags and is kept only when matched is set.
        this.stack.push(this.matched || (firstResult != null));
        MatchResult secondResult = this.second.match(namespace, name, attributes, flags);
        if (!this.matched) {
            secondResult = null;
        }

        // Cleared so this element's children start with no earlier sibling; release then restores
        // the pushed value for the next sibling.
        this.matched = false;

        return secondResult;
    }
}
