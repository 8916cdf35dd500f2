/*
 * Wraps a CustomTag in a block element and links the tag back to this element as soon as it is
 * built. It contributes no text, and its display comes from explicitDisplay rather than from the
 * style.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.CustomTag;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

public class CustomElement extends BlockElement {
    protected CustomTag customTag;

    public CustomElement(ContainerElement parent, CssStyle documentStyle, HtmlElement tag, CustomTag customTag, DocumentContext context) {
        super(parent, documentStyle, tag, CssKeyword.block, context);
        this.customTag = customTag;
        // customTag must be non-null, since setElement is called on it right away.
        this.customTag.setElement(this);
    }

    public String getText() {
        return "";
    }

    public CssKeyword getDisplay() {
        return explicitDisplay;
    }

    public CustomTag getCustomTag() {
        return customTag;
    }
}
