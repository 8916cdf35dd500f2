package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

/**
 * Box renderer that drops children without an element or with an unset tag type.
 */
public final class HiddenRenderer extends BoxRenderer {

    public HiddenRenderer(Element node) {
        super(node);
    }

    /**
     * Filters out children that have no element or whose tag type is unset.
     *
     * @param aChild parsed child
     * @return the original child or null if the child should not render.
     */
    @Override
    public ElementRenderer filterChild(ElementRenderer aChild) {
        // A null child, a child with no element, or one whose tag type is unset is dropped before
        // the base filter ever sees it, so the base filter only receives children with an element.
        if (aChild == null || aChild.node == null || aChild.node.getTagType() == CssKeyword.UNSET) {
            return null;
        }
        return super.filterChild(aChild);
    }

    /**
     * Layout, rendering and width all defer unchanged to the box renderer; only the child
     * filtering differs.
     */
    @Override
    public RenderResult layoutInline(WidthPass pass) throws IOException {
        return super.layoutInline(pass);
    }

    @Override
    public RenderResult render() throws IOException {
        return super.render();
    }

    @Override
    public int getContentWidth(float containerDim) throws ForcedTerminationException {
        return super.getContentWidth(containerDim);
    }
}
