/*
 * Keeps the last width used so that a repeated layout at an unchanged, whole-number page width
 * returns an empty result instead of laying out again; setLayoutWidth reads and updates the same
 * cache.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public class WidthAwareRenderer extends BaseRenderer implements Layoutable {

    float lastWidth = -163840.0F;

    public WidthAwareRenderer(Element e) {
        super(e);
    }

    @Override
    protected boolean isFixedWidth() {
        return true;
    }

    @Override
    public RenderResult layout(WidthPass ct) throws IOException {
        // The int cast drops the fraction before comparing, so a page width of 595.9 is compared
        // as 595.0.
        float containerWidth = (int) getRenderContext().getPageWidth();
        // Special, ApplyComputed and AlignPercentual passes run even when the width is unchanged.
        if (containerWidth == lastWidth && ct != WidthPass.Special && ct != WidthPass.ApplyComputed && ct != WidthPass.AlignPercentual) {
            return RenderResult.EMPTY;
        }
        if (ct != WidthPass.MinWidth) {
            lastWidth = containerWidth;
        } else {
            // A MinWidth pass clears the cache, so the next pass runs at the same width unless the
            // base layout comes back empty.
            lastWidth = -163840.0F;
        }
        RenderResult ret = super.layout(ct);
        if (ret == RenderResult.EMPTY) {
            lastWidth = containerWidth;
        }
        return ret;
    }

    @Override
    public void setLayoutWidth(float value) throws ForcedTerminationException {
        // Skips the base call when this width was already applied or laid out.
        if (value == lastWidth) {
            return;
        }
        super.setLayoutWidth(value);
        lastWidth = value;
    }

    @Override
    public int computeHeight(float containerWidth) throws ForcedTerminationException {
        return super.computeHeight(containerWidth);
    }
}
