/*
 * Render box that writes page numbers into its element's text and reports its whole outer height
 * as content height. It takes no part in float ordering.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.DocElement;

public class EmptyBoxRenderer extends BaseRenderBox implements LinkAware {

    public String text;

    public EmptyBoxRenderer(DocElement element) {
        super(element);
    }

    @Override
    public void updatePageFields(int visualInt, int alternativeInt) {
        // Both numbers become decimal strings, so 3 and 4 are passed as "3" and "4".
        element.setText("" + visualInt, "" + alternativeInt);
    }

    @Override
    public int getOwnContentHeight() {
        return super.getOuterHeight();
    }
    
    @Override
    public void setFloatOrder(int order) {}

    @Override
    public int getFloatOrder() {
        return 0;
    }

}
