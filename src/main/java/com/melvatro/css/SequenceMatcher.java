/*
 * Matches a descendant selector "left right" over a stream of match calls, each paired with a
 * release call. For every element it pushes one short entry recording whether the element is
 * inside a scope opened by a left match, and how deep. right is tried only inside such a scope.
 * release pops the entry and rewinds left, and rewinds right when right was tried, so calls must
 * nest like the elements.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

import java.util.Arrays;

public class SequenceMatcher
        extends Matcher {
    private Matcher left;
    private Matcher right;
    /**
     * Holds one entry per match call. Zero means no enclosing element matched left, and a positive
     * value is the depth inside one. The array grows one slot at a time.
     */
    private short[] stack;
    private int top;

    SequenceMatcher(DescendantSelector source, Matcher left, Matcher right) {
        super(source);
        this.left = left;
        this.right = right;
    }

    /**
     * Undoes one match. The right side is rewound only for a positive entry, because the zero
     * entry pushed after a right BLOCKED already rewound it.
     */
    public void release() {
        this.left.release();
        if ((!isEmpty()) && (pop() > 0)) {
            this.right.release();
        }
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags)
            throws CssParseException {
        // i is the state left by the parent element's entry.
        int i = isEmpty() ? 0 : peek();
        MatchResult leftResult = this.left.match(namespace, name, attributes, flags);
        // A null name, null attributes or flags 1 never match. The zero is pushed only once the
        // stack exists, and before that release pops nothing.
        if (((i == 0) && (leftResult == null)) || (name == null) || (attributes == null) || (flags == 1)) {
            if (this.stack != null) {
                push(0);
            }
            return null;
        }
        // A BLOCKED result from the left side is passed through unchanged.
        if (leftResult == MatchResult.BLOCKED) {
            if (this.stack != null) {
                push(0);
            }
            return leftResult;
        }
        if (this.stack == null) {
            this.stack = new short[2];
        }
        // Inside a left scope the element is a descendant, so right decides the result. For "div
        // p", a p under a div reads 1 from the div's entry, returns right's result and pushes 2.
        if (i > 0) {
            MatchResult rightResult = this.right.match(namespace, name, attributes, flags);
            if (rightResult == MatchResult.BLOCKED) {
                // When left also matched this element, depth stays 1 so its descendants stay in
                // scope. Otherwise right is rewound at once.
                if ((leftResult != null) && (leftResult.getLabel() == null)) {
                    push(1);
                } else {
                    push(0);
                    this.right.release();
                }
                return rightResult;
            }
            // Depth grows by one per nested element, so descendants of the scope keep seeing a
            // positive entry.
            i++;
            push(i);
            return rightResult;
        }
        // A left match opens a scope only when its result has no label.
        if ((leftResult != null) && (leftResult.getLabel() == null)) {
            // Right sees a placeholder call so that it also has an entry to undo, and descendants
            // of this element start at depth 1.
            this.right.match(namespace, null, null, 1);
            i = 1;
        }
        // i is 0 unless a scope was just opened, so an element outside any scope pushes 0.
        push(i);
        return null;
    }

    /**
     * True when the top entry lies outside any left scope.
     */
    public boolean isBalanced() {
        return (!isEmpty()) && (peek() <= 0);
    }

    public void push(int value) {
        if (this.top == this.stack.length) {
            grow();
        }
        this.stack[(this.top++)] = ((short) value);
    }

    /**
     * pop and peek require a non-empty stack.
     */
    public int pop() {
        return this.stack[(--this.top)];
    }

    public int peek() {
        return this.stack[(this.top - 1)];
    }

    public boolean isEmpty() {
        return this.top == 0;
    }

    private void grow() {
        this.stack = Arrays.copyOf(this.stack, this.stack.length + 1);
    }

    public String toString() {
        return this.left + " " + this.right;
    }
}
