package com.melvatro.html.doc.elements;

import com.melvatro.css.Term;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.TagInfo;

public class OptionElement extends ContainerNode {

	public OptionElement(ContainerNode parent, StyleDeclaration style, TagInfo tag, DocumentState context) {
		super(parent, style, tag, null, context);
	}

	/**
	 * Unlike ListItemElement there is no default, so this returns null when "type" is absent.
	 */
	public Term getType() {
		return style.getCssName("type");
	}

	/**
	 * Presence of "selected" is enough; its value is not read.
	 */
	public boolean isSelected() {
		return style.getCssName("selected") != null;
	}
}
