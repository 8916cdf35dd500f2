/*
 * Handles page-format changes rather than content: layout reads pageformat, htmlwidth and two
 * minimum-space properties, pushes a break entry carrying page size, rotation and width, and
 * adjusts canvas rotation and width. When a minimum space is set, no break is pushed during
 * layout; renderContinuation adds a break marker instead once the space test and fit check call
 * for it, then clears pendingMinSpace. renderStart applies rotate or reset to the output page and
 * returns a result of 1 unless a break is pending, little room remains or the minimum-space break
 * is still deferred.
 */
package com.melvatro.html.doc.render;

import com.melvatro.PageSize;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;

import java.io.IOException;
import java.util.List;

public final class InlineBlockBox extends BaseRenderer implements FlexItem {
    /**
     * Larger of if-below-less and ifspacebelowlessthan, each defaulting to 0.
     */
    private int minPageSpace;
    public boolean pendingMinSpace;

    public InlineBlockBox(Element element) {
        super(element);
    }

    @Override
    public RenderResult renderTo(AlignMode mode, RenderCanvas canvas) throws IOException {
        offset = new Cursor(0.0F, 0.0F);
        String pageformat = element.getStyle().getStringValue("pageformat", "").toLowerCase();
        // A reset in either property pushes a break with a -1 px width and whatever minPageSpace
        // holds from an earlier layout (0 at first), then resets the canvas, fills its width and
        // skips the rest.
        if (pageformat.indexOf(CssKeyword.RESET.toString()) >= 0 || element.getStyle().getValue("htmlwidth") == CssKeyword.RESET) {
            canvas.push(createBreak(true, 0, null, false, CssLength.ofPixels(-1.0F), this.minPageSpace));
            canvas.reset();
            canvas.fillWidth();
            return RenderResult.OK;
        }
        CssLength htmlWidth = this.element.getStyle().getLength("htmlwidth");
        CssLength lessThan = this.element.getStyle().getLength("if-below-less", 0);
        CssLength spaceLessThan = this.element.getStyle().getLength("ifspacebelowlessthan", 0);
        this.minPageSpace = Math.max(lessThan.getValue(), spaceLessThan.getValue());
        this.pendingMinSpace = this.minPageSpace > 0;
        PageSize pageSize = null;
        // Only the first two comma-separated entries are tried, skipping any containing the rotate
        // keyword; the first that PageSize accepts wins and a rejected one is printed and passed
        // over, so with two entries where the second contains rotate only the first is tried,
        // while the rotate flag below still comes from the whole string.
        String[] splitFormat = pageformat.split(",");
        for (int i = 0; i < Math.min(2, splitFormat.length); i++) {
            if (splitFormat[i].indexOf(CssKeyword.ROTATE.toString()) < 0) {
                try {
                    pageSize = PageSize.getInstance(splitFormat[i]);
                    break;
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // With a minimum space pending, the break is left to renderContinuation.
        if (!this.pendingMinSpace) {
            canvas.push(createBreak(true, 0, pageSize, pageformat.indexOf(CssKeyword.ROTATE.toString()) >= 0, htmlWidth, this.minPageSpace));
        }
        if (pageformat.indexOf(CssKeyword.ROTATE.toString()) >= 0) {
            canvas.rotate();
        }
        // No htmlwidth, or none, leaves the canvas width alone; any percentage fills it and any
        // other length sets it to that value.
        if (htmlWidth == null || htmlWidth.isNone()) {
            return RenderResult.OK;
        }
        if (htmlWidth.isPercent()) {
            canvas.fillWidth();
        } else {
            canvas.setWidth(htmlWidth.getValue());
        }

        return RenderResult.OK;
    }

    @Override
    public ElementRender createBox(ElementRender source) {
        return null;
    }

    @Override
    public int getLayoutKind() {
        return 0;
    }

    @Override
    public RenderResult renderStart(RenderOutput target) throws IOException {
        // A pending break is consumed here and nothing else happens in this call.
        if (target.isBreakPending()) {
            target.clearBreakPending();
            return RenderResult.OK;
        }
        if (target.getRemaining() <= 1.0F) {
            return RenderResult.OK;
        }
        CssKeyword pageFormat = this.element.getStyle().getKeyword("pageformat");
        if (pageFormat == CssKeyword.ROTATE) {
            target.rotatePage();
        }
        if (pageFormat == CssKeyword.RESET) {
            target.resetPageFormat();
        }
        if (this.pendingMinSpace) {
            return RenderResult.OK;
        }
        return new RenderResult(1, target);
    }

    @Override
    public int getDepth() {
        // Needs setParent(LayoutBox) to have run first, since depth comes from layout.
        return this.layout.getDepth();
    }

    @Override
    public int getContentHeight(RenderOutput target, RenderCanvas.ContextEntry entry) {
        // Reports the output's height regardless of the entry.
        return target.getHeight();
    }

    @Override
    public RenderResult renderContinuation(RenderOutput target, List<RenderCanvas.ContextEntry> wrapContexts, int availableWidth, int frameSpace) {
        RenderResult result = RenderResult.OK;
        if (this.pendingMinSpace) {
            // The cursor moves to offset only for this test and is restored on every path.
            target.setCursor(this.offset);
            // Break only when the required space no longer fits on the current page
            if (target.getRemaining() + this.minPageSpace > target.getPageHeight()) {
                // Example: page height 800, remaining 700 and minPageSpace 150 give 850 > 800, so
                // a marker is tried; if it does not fit it is queued, the result becomes 1 and the
                // flag is cleared so this happens only once.
                RenderCanvas.ContextEntry marker = this.newBreakAt(true, 0);
                if (!target.fits(marker)) {
                    wrapContexts.add(marker);
                    result = new RenderResult(1, target);
                    this.pendingMinSpace = false;
                }
            }
            target.restoreCursor();
        }
        return result;
    }

    @Override
    public int getBaseline(RenderCanvas canvas) {
        return 0;
    }

    @Override
    public float getExtent() {
        return 0.0F;
    }

    @Override
    public void setXPosition(float x) {
    }

    @Override
    public void setParent(LayoutBox layout) {
        this.layout = layout;
    }
}
