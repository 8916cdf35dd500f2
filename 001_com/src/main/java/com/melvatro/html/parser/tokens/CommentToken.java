/*
 * Holds a comment's text, trimmed and stripped of a leading <!-- and trailing --> marker; the
 * attribute list is ignored, and null input leaves text null.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.AttributeList;

public class CommentToken implements Token
{
	public String text;

	public CommentToken(String _text, AttributeList dummy)
	{
		if (_text!=null) {
			text = _text.trim();
			if (text.length()!=0) {
				if (text.startsWith("<!--")) {
					text = text.substring(4).trim();
				}
				if (text.endsWith("-->")) {
					text = text.substring(0,text.length()-3).trim();
				}
			}
		}
	}

	public String toString()
	{
		return text;
	}
}
