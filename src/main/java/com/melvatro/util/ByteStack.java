/*
 * A growable stack of bytes. push keeps only the low 8 bits, so pushing 200 pops back as -56. pop
 * and peek return Integer.MIN_VALUE on an empty stack.
 */
package com.melvatro.util;

import java.util.Arrays;

public class ByteStack {

	private byte elements[];
	private int size;

	public ByteStack(int capacity) {
		elements = new byte[capacity];
	}

	public void push(int element) {
		if (size == elements.length)
			grow();
		elements[size++] = (byte) element;
	}

	public int pop() {
		if (isEmpty())
			return Integer.MIN_VALUE;
		size--;
		return (int) elements[size];
	}

	public int peek() {
		if (isEmpty()) {
			return Integer.MIN_VALUE;
		}
		return elements[(size - 1)];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	private void grow() {
		// Grows by half plus one, so a capacity of 0 becomes 1 instead of staying 0.
		elements = Arrays.copyOf(elements, (elements.length + (elements.length / 2) + 1));
	}
}
