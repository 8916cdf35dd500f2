/*
 * Closing tag held as tag info; a name string is lower-cased before lookup, and toString prints it
 * as </name>.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.html.parser.MarkupStrings;
import com.melvatro.html.parser.TagInfo;

public class EndTagToken implements Token
{

	public TagInfo tag;

	public EndTagToken(String _tag)
	{
		tag = MarkupStrings.getTagInfo(_tag.toLowerCase(),null);
	}

	public EndTagToken(TagInfo _tag)
	{
		tag = _tag;
	}

	public String toString()
	{
		return "</" + tag.toString() + ">";
	}
}
