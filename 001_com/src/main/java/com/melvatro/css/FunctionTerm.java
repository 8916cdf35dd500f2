/*
 * Value term for a function call: a name with argument terms, printed as name(arg, arg) by both
 * toString and print. Equality and hash depend on the name and on the arguments in order.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class FunctionTerm extends Term
{

	public final String name;
	public final Term[] args;

	FunctionTerm(final String name, final Term[] args)
	{
		this.name = name;
		this.args = args;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(name);
		sb.append('(');
		String prefix = "";
		for (int i = 0; i < args.length; i++)
		{
			sb.append(prefix);
			sb.append(args[i].toString());
			prefix = ", ";
		}
		sb.append(')');
		return sb.toString();
	}


	@Override
	public void print(final PrintWriter out)
	{
		out.print(name);
		out.print('(');
		String prefix = "";
		for (int i = 0; i < args.length; i++)
		{
			out.print(prefix);
			args[i].print(out);
			prefix = ", ";
		}
		out.print(')');
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null) return false;
		if (this == obj) return true;
		if (obj.getClass() != getClass()) return false;
		final FunctionTerm other = (FunctionTerm) obj;
		if (other.args.length != args.length || !other.name.equals(name))
		{
			return false;
		}
		for (int i = 0; i < args.length; i++)
		{
			if (!args[i].equals(other.args[i])) return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int result = name.hashCode();
		for (int i = 0; i < args.length; i++)
		{
			// Weights the argument at index i by i + 2 so that order matters: a name hash h with
			// arguments hashing to 5 and 7 gives h + 2*5 + 3*7 = h + 31.
			result += (i + 2) * args[i].hashCode();
		}
		return result;
	}
}
