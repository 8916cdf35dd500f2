/*
 * A stack that stores nulls compactly. Each non-null value gets its own frame, while a pushed null
 * only raises the count of the top frame. Pop and peek give null while that count is above zero. A
 * bottom frame holding null stays in place, so popping an empty stack gives null.
 */
package com.melvatro.css;

import java.util.Stack;

public class CounterStack {

    static class Frame {

        Frame(Object value) {
            this.value = value;
        }

        Object value;

        // number of null values pushed on top of this frame
        int count;

        @Override
        public String toString() {
            return value == null ? "null" : value.toString();
        }

    }

    private Stack stack;

    public CounterStack() {
        stack = new Stack();
        Frame f = new Frame(null);
        stack.push(f);
    }

    public void push(Object value) {
        if (value == null) {
            Frame top = (Frame) stack.peek();
            top.count++;
        }
        else {
            stack.push(new Frame(value));
        }
    }

    public Object pop() {
        Frame top = (Frame) stack.peek();
        // For example, push(a), push(null), push(null) leave frame a with count 2, so the next two
        // pops give null and the third gives a.
        if (top.count == 0) {
            if (stack.size() > 1)
                stack.pop();

            return top.value;
        }
        --top.count;
        return null;
    }

    public Object peek() {
        Frame top = (Frame) stack.peek();
        if (top.count == 0)
            return top.value;
        else
            return null;
    }

    public boolean isEmpty() {
        return stack.size() == 1 && ((Frame) stack.peek()).count == 0;
    }

    public void clear() {
        stack.clear();
        stack.push(new Frame(null));

    }

    @Override
    public String toString() {
        return stack.toString();
    }

}
