/*
 * Holds per-element parser flags: an element name plus booleans for block, inline, empty,
 * preformatted, a forbidden end tag, and closed.
 */
package com.melvatro.html.parser;

public class ElementFlags {

    private String name;

    private boolean block;

    private boolean inline;

    private boolean empty;

    private boolean preformatted;

    private boolean endTagForbidden;

    private boolean closed;

    /**
     * Leaves name null, so toString returns null, and every flag false.
     */
    public ElementFlags() {
        super();
    }

    /**
     * Each int flag becomes true only when it equals 1; any other value, such as 2 or -1, gives
     * false. The name is interned, and a null name throws.
     */
    public ElementFlags(String n, int empt, int inl, int blk, int pref, int endforb, int closd) {
        name = n.intern();
        empty = empt == 1;
        inline = inl == 1;
        block = blk == 1;
        preformatted = pref == 1;
        endTagForbidden = endforb == 1;
        closed = closd == 1;
    }

    public String toString() {
        return name;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isInline() {
        return inline;
    }

    public boolean isPreformatted() {
        return preformatted;
    }

    /**
     * Reports the inverse of the stored forbidden flag.
     */
    public boolean isEndTagAllowed() {
        return !endTagForbidden;
    }

    public boolean isClosed() {
        return closed;
    }

}
