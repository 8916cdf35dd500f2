/*
 * Package helper that tests whether a PagedBlockElement's grandparent node carries the INLINE tag
 * name.
 */
package com.melvatro.html.doc.elements;

import static com.melvatro.html.parser.Tags.INLINE;

import com.melvatro.css.CssName;

public class ElementUtils {
	
	static boolean isInlineParent(PagedBlockElement parent, CssName display) {
		if(parent.getParent().getTagName2() != INLINE) {
			return false;
		}
		return true;
	}

}
