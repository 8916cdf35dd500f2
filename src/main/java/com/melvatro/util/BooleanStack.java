/*
 * Keeps a last-in-first-out stack of primitive booleans in an array that doubles in size when
 * full, so no values are boxed. The field top indexes the current top element, and every read and
 * write goes through it. The peek variants with a default let callers read an empty stack as false
 * or as true.
 */
package com.melvatro.util;

public final class BooleanStack {

    private boolean [] stack;

    private int capacity;

    /**
     * Index of the top element, -1 when empty; size() is therefore top + 1.
     */
    private int top;

    public BooleanStack() {
        this(32);
    }

    public BooleanStack(int capacity) {
        this.capacity = capacity;
        this.stack = new boolean[capacity];
        this.top = -1;
    }

    public final int size() {
        return this.top + 1;
    }

    /**
     * Only resets the index; the old array and its capacity are kept for reuse.
     */
    public final void clear() {
        top = -1;
    }

    /**
     * Growth happens before the write, so with the default 32 slots the 33rd push doubles the
     * array to 64.
     */
    public final boolean push(boolean object) {
        if (top == capacity - 1)
            grow();
        this.stack[++top] = object;
        return object;
    }

    public final boolean pop() {
        return this.stack[top--];
    }

    // Discards the top element and returns the new top, or false when the stack became empty.
    public final boolean popAndPeek() {
        this.top--;
        return (this.top >= 0) ? this.stack[this.top] : false;
    }

    public final void replaceTop(boolean object) {
        this.stack[this.top] = object;
    }

    public final boolean peek() {
        return this.stack[top];
    }

    public final boolean peekOrFalse() {
        return this.top > -1 ? this.stack[top] : false;
    }

    public final boolean peekOrTrue() {
        return this.top > -1 ? this.stack[top] : true;
    }

    public boolean isEmpty() {
        return this.top == -1;
    }

    /**
     * Copies just the top + 1 live elements into the doubled array.
     */
    private void grow() {
        this.capacity *= 2;
        boolean [] newStack = new boolean[this.capacity];
        System.arraycopy(this.stack, 0, newStack, 0, this.top + 1);
        this.stack = newStack;
    }
}
