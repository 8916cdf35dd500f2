/*
 * Container whose type and checked state are read from its own style rather than the computed one.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssName;
import com.melvatro.css.Term;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.TagInfo;

public class ListItemElement extends ContainerNode {

	public ListItemElement(ContainerNode parent, StyleDeclaration style, TagInfo tag, DocumentState context) {
		super(parent, style, tag, null, context);

	}

	public Term getType() {
		// Falls back to CssName.text when no type is set; isChecked below is true whenever any
		// checked value exists.
		Term t = style.getCssName("type");
		if (t == null)
			t = CssName.text;
		return t;
	}

	public boolean isChecked() {
		return style.getCssName("checked") != null;
	}
}
