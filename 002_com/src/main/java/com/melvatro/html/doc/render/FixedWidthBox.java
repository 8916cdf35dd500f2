/*
 * Flex-item layout box that skips repeated render and layout work when the available width has not
 * changed. lastWidth caches the last width laid out, and -163840 means none is cached. render
 * computes the preferred width once, skips passes at an unchanged width except Special,
 * ApplyComputed and AlignPercentual, and records the width only on success. setOffset picks the
 * row position from the parent's align-items setting.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.BoxStyle.ItemPosition;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

public class FixedWidthBox extends LayoutBox2 implements Renderer {

    public FixedWidthBox(Element element) {
        super(element);
    }

    @Override
    protected boolean isFlexItem() {
        return true;
    }

    @Override
    public LineBreakResult render(LayoutPhase aPhase) throws IOException {
        // The width is truncated to a whole number, so it matches lastWidth only at integer
        // values.
        float available = (int) getCanvas().currentWidth();
        // On the first pass with no cached preferred width (Short.MIN_VALUE), except MaxWidth, the
        // width is computed and the cache cleared so a full render follows.
        if (aPhase != LayoutPhase.MaxWidth && cachedPreferredWidth == Short.MIN_VALUE) {
            getAdjustedWidth(available);
            lastWidth = -163840.0F;
        }
        if (available == lastWidth
                && aPhase != LayoutPhase.Special && aPhase != LayoutPhase.ApplyComputed
                && aPhase != LayoutPhase.AlignPercentual) {
            return LineBreakResult.OK;
        }
        // A MinWidth pass clears the cache so that the next pass at the same width runs again.
        if (aPhase != LayoutPhase.MinWidth) {
            lastWidth = available;
        } else {
            lastWidth = -163840.0F;
        }
        LineBreakResult ret = super.render(aPhase);
        if (ret == LineBreakResult.OK) {
            lastWidth = available;
        }
        return ret;
    }

    // -163840 marks that no width has been laid out yet
    float lastWidth = -163840.0F;

    @Override
    public void layout(float width) throws ForcedTerminationException {
        // Same short-circuit as render, with no phase exceptions.
        if (width == lastWidth) {
            return;
        }
        super.layout(width);
        lastWidth = width;
    }

    @Override
    public int computeWidth(float base) throws IOException {
        return super.computeWidth(base);
    }

    @Override
    public void setOffset(int offset) throws IOException {
        ItemPosition position = getParent().getStyle().getAlignItems();
        // Stretch and normal alignment subtract the outer extent from offset. Other alignments use
        // alignedOffset, truncated to int.
        if (position == ItemPosition.ItemPositionStretch
                || position == ItemPosition.ItemPositionNormal) {
            rowIndex = offset - getOuterExtent();
        } else {
            rowIndex = (int) alignedOffset;
        }
    }
}
