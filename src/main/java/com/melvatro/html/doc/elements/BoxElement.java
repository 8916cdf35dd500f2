package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

public class BoxElement extends ContainerElement {

    /**
     * Constructs a new BoxElement by using another existing element.
     *
     * @param source the element to be converted.
     */
    public BoxElement(final Element source) {
        // The new box takes the source's parent, style, tag and display but no children;
        // copyChildrenFrom adds those.
        super(source.getParent(),
              source.getStyle(), source.getTag(),
              source.getDisplay(), source.getContext());
    }

    public BoxElement(ContainerElement parent, CssStyle documentStyle, HtmlElement tag,
                      CssKeyword display, DocumentContext context) {
        super(parent, documentStyle, tag, display, context);
    }

    @Override
    public CssKeyword getDisplay() {
        CssKeyword display = getStyle().getDisplay();
        // A style display of NONE overrides an explicit display; otherwise the explicit one wins.
        // With neither, absolute positioning falls back to BLOCK.
        if (explicitDisplay == null || display == CssKeyword.none) {
            if (display == null && getStyle().isAbsolutelyPositioned())
                display = CssKeyword.block;
        } else {
            display = explicitDisplay;
        }

        return display;
    }

    /**
     * Copies all direct child elements of the provided element to this one.
     * Establishes a "parent" of this element for all the copied children.
     *
     * @param source the element to copy the children from.
     */
    public void copyChildrenFrom(BoxElement source) {
        // The source keeps its own list, so each child ends up listed in both containers with this
        // one as its parent.
        if (source.children == null)
            return;
        for (Element child : source.children) {
            child.setParent(this);
            addChild(child);
        }
    }

}
