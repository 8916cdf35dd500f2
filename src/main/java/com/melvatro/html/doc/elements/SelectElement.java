/*
 * A form control container built with a null display, which reads its attribute-like values back
 * from its style: type, checked, size and multiple. getOption walks the child list to find the nth
 * option, looking inside option groups one level deep.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;
import java.util.List;

public class SelectElement extends ContainerElement {
    public SelectElement(ContainerElement parent, CssStyle documentStyle, HtmlElement tag, DocumentContext context) {
        super(parent, documentStyle, tag, null, context);
    }

    public CssValue getInputType() {
        return style.getCssValue("type");
    }

    /**
     * Presence alone decides: any value at all under "checked" gives true.
     */
    public boolean isChecked() {
        return style.getCssValue("checked") != null;
    }

    public boolean isMultiple() {
        // A missing, zero or negative size is clamped to 1, so such controls never report multiple
        // selection.
        int size = Math.max(1, style.getInt("size", 1));
        // Both conditions are needed. Size 4 with multiple gives true, size 4 without it gives
        // false, and size 1 gives false whether or not multiple is set.
        if (size >= 2) {
            return style.getCssValue("multiple") != null;
        } else {
            return false;
        }
    }

    /**
     * Counts OPTION children in document order, descending one level into OPTION_GROUPs; an index
     * past the last option gives null.
     */
    public OptionElement getOption(int index) {
        List childList = getChildren();
        if (childList == null)
            return null;

        int i = 0;
        for (Element child : (List<Element>) childList) {
            // Options inside a group share one running index with direct options: children
            // [option, group(option, option)] give indexes 0, 1 and 2. Options nested any deeper
            // are not counted.
            if (child.getTag() == ElementKind.OPTION_GROUP) {
                List groupChildren = child.getChildren();
                for (Element option : (List<Element>) groupChildren) {
                    if (option.getTag() == ElementKind.OPTION) {
                        if (i == index)
                            return (OptionElement) option;
                        i++;
                    }
                }
            } else if (child.getTag() == ElementKind.OPTION) {
                if (i == index)
                    return (OptionElement) child;
                i++;
            }
        }
        return null;
    }


}
