/*
 * Describes one tag kind by name with fixed flags such as empty, inline, block and preformatted;
 * the numeric constructor treats only 1 as true.
 */
package com.melvatro.html.parser;

public class TagInfo
{
	private String name;
	private boolean empty;
	private boolean inline;
	private boolean block;
	private boolean preformatted;
	private boolean endTagOmitted;
	private boolean special;

	public TagInfo()
	{
	}

	public TagInfo(String _name, int nEmpty, int nBlock, int nInline, int nPre, int nEndOmitted, int nSpecial)
	{
		// Interning lets equal names share one String instance; a null name throws here.
		name = _name.intern();
		empty = nEmpty == 1;
		block = nBlock == 1;
		inline = nInline == 1;
		preformatted = nPre == 1;
		endTagOmitted = nEndOmitted == 1;
		special = nSpecial == 1;
	}

	public String toString()
	{
		return name;
	}

	public boolean isEmpty()
    {
        return empty;
    }

	public boolean isInline()
	{
		return inline;
	}

	public boolean isBlock()
	{
		return block;
	}

	public boolean isPreformatted()
	{
		return preformatted;
	}

	public boolean isEndTagRequired()
	{
		return !endTagOmitted;
    }

	public boolean isSpecial()
	{
		return special;
	}
}
