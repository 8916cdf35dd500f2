/*
 * Represents an opening tag as its resolved element kind, an optional attribute list and a
 * self-closing flag. The attribute list stays null until an attribute exists, so each method that
 * reads it first checks for null.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.HtmlElement;

public class ElementToken implements Token {
	public HtmlElement tag;
	public AttributeList attributes;
	public boolean selfClosing = false;
///////////////////////////////////////////////////////////////////////////////////////	
	public ElementToken(String name, AttributeList attributes, HtmlElement parent) { 		
		// The name is lowercased before lookup, and the parent element is passed along to
		// ElementKind.lookup.
		tag = ElementKind.lookup(name.toLowerCase(), parent);
		// A null or empty list leaves attributes null; otherwise the entries are added to a fresh
		// list instead of keeping the caller's list object.
		if (attributes != null && !attributes.isEmpty()) {
			this.attributes = new AttributeList();
			this.attributes.addAll(attributes);
		}
	}
///////////////////////////////////////////////////////////////////////////////////////	
	public void addAttribute(Attribute attr) { 
		// The list is created on the first add.
		if (attributes == null) { 
			attributes = new AttributeList(); 
		}
		attributes.add(attr);
	}	

	/** 
	 * Method setSelfClosing
	 * 
	 * @param val selfClosing  
	 */
	public void setSelfClosing(boolean val) {
		this.selfClosing = val;
	} // setSelfClosing  
	
///////////////////////////////////////////////////////////////////////////////////////	
	public String getAttributeValue(String name) { 
		// Matches names case-insensitively and returns the first match that has a value, skipping
		// valueless ones, so 'checked' followed by 'CHECKED=yes' yields 'yes'; null when nothing
		// matches.
		if (attributes != null && !attributes.isEmpty()) {
			for (Attribute attr : (Iterable<Attribute>) attributes) {
				if (attr.name.equalsIgnoreCase(name)) {
					if (!attr.isNoValue()) {  
						return attr.value; 
					}
				}
			}
		}
		return null;
	}	
///////////////////////////////////////////////////////////////////////////////////////	
	public boolean hasAttribute(String name) { 
		// Unlike getAttributeValue, this also counts a valueless attribute as present.
		if (attributes != null && !attributes.isEmpty()) {
			for (Attribute attr : (Iterable<Attribute>) attributes) {
				if (attr.name.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}	

	/** 
	 * Method toString
	 * 
	 * @return String  
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(tag.toString());
		if (attributes != null) {
			for (Attribute attr : (Iterable<Attribute>) attributes) {
				sb.append(' ').append(attr.toString());
			}
		}
		// The slash directly follows the tag or last attribute, giving e.g. '<br/>'.
		if (selfClosing) {
			sb.append("/");
		}
		sb.append(">");
		return sb.toString(); 
	} // toString  

} // ElementToken
