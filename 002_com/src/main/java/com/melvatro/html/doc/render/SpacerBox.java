/*
 * Models a childless layout box that only carries a spacing amount and an optional length. It is
 * built either from a SpacerElement, whose spacing it copies, or from raw numbers with no element
 * behind it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.SpacerElement;
import com.melvatro.html.doc.util.Length;

public final class SpacerBox extends LayoutBox {

    private int spacing = 1;
    private Length spacerLength;
    public boolean spacerVisible;

    public SpacerBox(SpacerElement element) {
        super(element);
        spacing = element.getSpacing();
    }

    public SpacerBox(int size) {
        // Passing null leaves node empty, so the length getters below fall back to Auto 0.
        super(null);
        spacing = size;
    }

    public SpacerBox(int size, Length length) {
        super(null);
        spacing = size;
        spacerLength = length;
    }

    /* SpacerBox is not supposed to have any children */

    @Override
    public ElementRenderer addChild(ElementRenderer obj) {
        // Children are discarded, and callers get null rather than the renderer they passed.
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    public int getSpacing() {
        return spacing;
    }

    public void clear() {
    }

    public boolean isBlock() {
        return false;
    }

    public Length getLength() {
        // A length given to the third constructor wins over the element's width.
        if (spacerLength != null) {
            return spacerLength;
        }
        if (node == null) {
            return Length.of(Length.LengthType.Auto, 0);
        }
        return ((SpacerElement) node).getWidth();
    }

    @Override
    public Length getMinSizeValue() {
        // spacerLength is not consulted here, so a box built from a size and a length still
        // reports Auto 0.
        if (node == null) {
            return Length.of(Length.LengthType.Auto, 0);
        }
        return ((SpacerElement) node).getMinSize();
    }

    public boolean isInline() {
        return false;
    }

    public boolean isEmptyBox() {
        return false;
    }

    public SpacerBox getParentBox() {
        return null;
    }
}
