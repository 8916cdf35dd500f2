/*
 * Opening tag made of its tag info, an attribute list that stays null until an attribute is
 * present, and a self-closing flag; toString rebuilds the markup from these parts.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.MarkupStrings;
import com.melvatro.html.parser.TagInfo;

public class ParserToken implements Token
{
	public TagInfo tag;
	public AttributeList attributes;
	public boolean selfClosing;

	public ParserToken(String _tag, AttributeList attrs, TagInfo dummy)
	{
		selfClosing = false;
		tag = MarkupStrings.getTagInfo(_tag.toLowerCase(),dummy);
		// A null or empty list leaves attributes null, which the lookups and addAttribute below
		// check for.
		if (attrs!=null && !attrs.isEmpty()) {
			attributes = new AttributeList(); 
			attributes.addAll(attrs);
		}
	}

	public void addAttribute(Attribute attr)
	{
		if (attributes==null) attributes=new AttributeList();
		attributes.add(attr);
	}

	public void setSelfClosing(boolean _selfClosing)
	{
		selfClosing = _selfClosing;
	}

	/**
	 * Matches names case-insensitively and returns the first match that has a value, skipping
	 * value-less ones; null when none qualifies.
	 */
	public String getAttributeValue(String name)
	{
		if (attributes!=null && !attributes.isEmpty()) {
			for (Attribute a : attributes) {
				if (a.name.equalsIgnoreCase(name) && !a.isNoValue()) {
					return a.value;
				}
			}
		}
		return null;
	}

	public boolean hasAttribute(String name)
	{
		if (attributes!=null && !attributes.isEmpty()) {
			for (Attribute a : attributes) {
				if (a.name.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(tag.toString());
		if (attributes!=null) {
			for (Attribute a : attributes) {
				sb.append(' ').append(a.toString());
			}
		}
		if (selfClosing) sb.append('/');
		sb.append('>');
		return sb.toString();
	}
}
