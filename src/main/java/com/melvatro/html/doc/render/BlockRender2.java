package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.DocElement;

public class BlockRender2 extends BaseRenderBox implements LayoutItem {

    public BlockRender2(DocElement element) {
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
