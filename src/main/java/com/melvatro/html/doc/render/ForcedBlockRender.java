/*
 * Wraps an element in a BaseRenderBox whose hasInlineDisplay always answers true, whatever display
 * value the element itself has.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.DocElement;

public class ForcedBlockRender extends BaseRenderBox implements LayoutItem {

    public ForcedBlockRender(DocElement element) {
        super(element);
    }

    /**
     * Always laid out as a block, whatever the element's display is.
     */
    @Override
    protected boolean hasInlineDisplay() {
        return true;
    }

}
