/*
 * A closing tag holding its element kind; names are lowercased and looked up without a parent.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.HtmlElement;

public class EndTag implements Token {
	public HtmlElement tag;
	
	public EndTag(String name) { 
		tag = ElementKind.lookup(name.toLowerCase(), null); 
	}
	
	public EndTag(HtmlElement elt) { this.tag = elt; }
	public String toString() { return "</"+tag.toString()+">"; }
}
