/*
 * Matches one element against a two-part compound selector. The right part is tried first, and the
 * left part is tried only if the right succeeds and a tag name and attributes are present. The
 * failed flag records whether the left part was reached, so that release undoes only the parts
 * that were matched.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class ConcatMatcher extends Matcher {

    Matcher left;

    Matcher right;

    boolean failed;

    ConcatMatcher(final CompoundSelector parent, final Matcher _left, final Matcher _right) throws CssParseException {
        super(parent);
        // Both parts are required, and a missing one is reported as a parse error.
        if (_left == null || _right == null)
            throw new CssParseException();
        this.left = _left;
        this.right = _right;
    }

    @Override
    public void release() {
        // When right failed, left was never matched, so it is not released; this keeps release calls
        // paired with match calls.
        if (!failed) {
            left.release();
        }
        right.release();
    }

    @Override
    public MatchResult match(final String ns, final String ltagname, final EmptyAttributes attributes, final int flags) throws CssParseException {
        final MatchResult rightResult = right.match(ns, ltagname, attributes, flags);
        if (rightResult == null || ltagname == null || attributes == null) {
            failed = true;
            return null;
        }
        failed = false;
        final MatchResult leftResult = left.match(ns, ltagname, attributes, flags);
        if (leftResult == null)
            return null;
        // An unlabeled left result defers to the right result. A labeled left result is used when
        // the right one is unlabeled, and two labeled results cannot combine, so the match gives
        // null.
        if (leftResult.getLabel() == null)
            return rightResult;
        else if (rightResult.getLabel() == null)
            return leftResult;
        else return null;
    }

    @Override
    public String toString() {
        return left.toString() + "" + right.toString();
    }

}
