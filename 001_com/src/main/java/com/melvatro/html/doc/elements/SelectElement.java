/*
 * Container for select-style input whose type, checked and multiple states come from its style,
 * and which finds options by one flat index across direct OPTION children and those nested inside
 * OPTGROUP children.
 */
package com.melvatro.html.doc.elements;

import static com.melvatro.html.parser.Tags.OPTGROUP;
import static com.melvatro.html.parser.Tags.OPTION;

import com.melvatro.css.Term;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.TagInfo;

import java.util.List;

public class SelectElement extends ContainerNode {

	public SelectElement(ContainerNode parent, StyleDeclaration style, TagInfo tag, DocumentState context) {
		super(parent, style, tag, null, context);
	}

	public Term getType() {
		return style.getCssName("type");
	}

	public boolean isChecked() {
		return style.getCssName("checked") != null;
	}

	public boolean isMultiple() {
		// A size below 2 means single selection whatever the multiple attribute says; sizes under
		// 1 are first raised to 1.
		int size = Math.max(1, style.getIntOr("size", 1));
		if (size < 2) {
			return false;
		}
		return style.getCssName("multiple") != null;
	}

	/**
	 * Counts options in document order, so with children [OPTION, OPTGROUP(OPTION, OPTION)] index
	 * 2 gives the group's second option; null when the index is out of range or there are no
	 * children.
	 */
	public OptionElement getOptionAt(int index) {
		List<DocElement> children = getChildren();
		if (children == null) {
			return null;
		}

		int iOpt = 0;

		for (DocElement child : children) {
			if (child.getTagName2() == OPTGROUP) {
				for (DocElement opt : child.getChildren()) {
					if (opt.getTagName2() == OPTION) {
						if (iOpt == index) {
							return (OptionElement) opt;
						}
						iOpt++;
					}
				}
			} else if (child.getTagName2() == OPTION) {
				if (iOpt == index) {
					return (OptionElement) child;
				}
				iOpt++;
			}
		}
		return null;
	}
}
