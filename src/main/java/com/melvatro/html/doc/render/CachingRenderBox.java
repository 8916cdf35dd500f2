package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

/**
 * The {@link CachingRenderBox} skips repeated layout and width application while the width stays the same.
 */
public
class CachingRenderBox extends BaseRenderBox implements LayoutItem {


    /**
     * The sentinel value means nothing is cached yet; it never equals a width taken from the
     * output, which is truncated to a whole number.
     */
    float cachedWidth = -163840.0F;



    public
    CachingRenderBox(DocElement element) {
        super(element);
    }



    @Override
    protected
    boolean isFlexItem() {

        return true;
    }



    /**
     * Lays out the box unless the output width is unchanged since the last layout
     * and the phase is not Special, ApplyComputed or AlignPercentual.
     *
     * @param phase according to {@link LayoutPhase}
     * @return according to {@link LineBreakResult}
     * @throws IOException
     */
    @Override
    public
    LineBreakResult layout(LayoutPhase phase) throws IOException {

        // The output width is truncated to whole units before the comparison, so fractional
        // changes do not bust the cache; for example, 500.7 and 500.2 both become 500.
        float targetWidth = (int)getOutput().currentWidth();

        // Special, ApplyComputed and AlignPercentual always run again, even if the width is
        // unchanged.
        if (targetWidth == cachedWidth
          && phase != LayoutPhase.Special
          && phase != LayoutPhase.ApplyComputed
          && phase != LayoutPhase.AlignPercentual
        ) {
            return LineBreakResult.OK;
        }

        // A MinWidth pass resets the cache, so the next phase always lays out fully, unless the
        // DONE result below records the width again.
        if (phase != LayoutPhase.MinWidth) {
            cachedWidth = targetWidth;
        }

        else {
            cachedWidth = -163840.0F;
        }

        LineBreakResult result = super.layout(phase);

        // The width is recorded only on DONE, so an unfinished layout is repeated on the next
        // call.
        if (result == LineBreakResult.OK) {
            cachedWidth = targetWidth;
        }

        else {
            cachedWidth = -163840.0F;
        }

        return result;
    }



    @Override
    public
    void applyWidth(float chosenWidth) throws ForcedTerminationException {

        // Shares the same cache as layout, so a width already laid out, or already applied, is not
        // applied again.
        if (chosenWidth == cachedWidth) {
            return;
        }

        super.applyWidth(chosenWidth);

        cachedWidth = chosenWidth;
    }



    @Override
    public
    int calculateWidth(float chosenWidth) throws ForcedTerminationException {

        return super.calculateWidth(chosenWidth);
    }


}
