/*
 * Class selector whose name is lower-cased and interned, so matching ignores case; a null name
 * becomes a fixed placeholder.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class ClassSelector extends Selector
{

	String className;

	ClassSelector(String name)
	{
		name = name == null ? "WRONGCLASSNAME" : name.toLowerCase().intern();
		this.className = name;
	}

	@Override
	public Rule createRule()
	{
		return new ClassRule(this, className);
	}

	@Override
	public int specificity()
	{
		return 0x100;
	}

	@Override
	public void print(final PrintWriter out)
	{
		out.print('.');
		out.print(className);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Equality needs the same concrete class and the same lowered name, so a subclass instance
		// never equals a plain ClassSelector.
		if (className == null || this.getClass() != obj.getClass())
		{
			return false;
		}
		return className.equals(((ClassSelector) obj).className);
	}

	@Override
	public int hashCode()
	{
		return className.hashCode();
	}
}
