/*
 * Stack in which pushing null adds no entry but raises the top entry's count instead. While that
 * count is above zero, pop and peek return null, and each pop lowers it by one. A base entry
 * holding null is never removed, so popping an empty stack keeps returning null, and isEmpty means
 * only that base entry remains, with no count.
 */
package com.melvatro.css;

import java.util.Stack;

public class CounterStack
{

	private Stack stack;

	public CounterStack()
	{
		stack = new Stack();
		Entry entry = new Entry(null);
		stack.push(entry);
	}

	/**
	 * push an element on the stack, if the argument is null, increments the 
	 * counter of the top stack entry
	 * @param value the element to push
	 */
	public void push(final Object value)
	{

		if (value == null)
		{
			final Entry entry = (Entry) stack.peek();
			entry.count++;
		}
		else
		{
			final Entry entry = new Entry(value);
			stack.push(entry);
		}
	}

	public Object pop()
	{
		final Entry entry = (Entry) stack.peek();
		// Example: push(a), push(null), then pop() gives null and pop() gives a.
		if (entry.count == 0)
		{
			if (stack.size() > 1)
			{
				stack.pop();
			}
			return entry.value;
		}
		else
		{
			entry.count--;
			return null;
		}

	}

	public Object peek()
	{
		final Entry entry = (Entry) stack.peek();
		if (entry.count == 0)
		{
			return entry.value;
		}
		else
		{
			return null;
		}
	}

	public boolean isEmpty()
	{
		if (stack.size() == 1 && ((Entry) stack.peek()).count == 0)
		{
			return true;
		}
		return false;
	}

	public void clear()
	{
		stack.clear();
		stack.push(new Entry(null));
	}

	@Override
	public String toString()
	{
		return stack.toString();
	}


	static class Entry
	{

		Object value;
		int count;

		Entry(final Object value)
		{
			this.value = value;
		}


		@Override
		public String toString()
		{
			return value == null ? "null" : value.toString();
		}
	}


}
