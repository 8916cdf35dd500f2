package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;

public class BlockRender2 extends BoxRender implements FlexItem {

    public BlockRender2(Element element) {
        super(element);
    }

    /**
     * Always laid out as a block, whatever the element's display is.
     */
    @Override
    protected boolean isBlockLayout() {
        return true;
    }

}
