/*
 * Holds marker text in a text box, painting it through the parent box unless both the marker and
 * the output are empty. It reports a fixed one-unit baseline and height until collapse switches
 * the height to the element font's line height.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import java.io.IOException;

public class FlexMarker extends TextRenderBox {

    public String text;
    /**
     * Set only by collapse and never cleared, so a collapsed marker stays font-high.
     */
    private boolean collapsed;

    public FlexMarker(DocElement element, RenderBox2 parent, RowBox container,
                      String markerText, float innerWidth) {
        super(element, parent, container, innerWidth);
        this.text = markerText;
    }

    @Override
    public LineBreakResult paint() throws IOException {
        PageRenderer q = (PageRenderer) getOutput();
        // An empty marker on an empty output draws nothing; endDocument only ends the line (RTF, DOCX).
        if (q.isEmpty() && "".equals(text)) {
            q.endDocument();
            return LineBreakResult.OK;
        }
        return super.paint();
    }

    @Override
    public int getBaselineOffset(LayoutState q) {
        // The layout state is ignored, so the baseline offset is always one.
        return 1;
    }

    @Override
    public int getResolvedHeight() {
        if (collapsed) {
            return getFontHeight();
        }
        return 1;
    }

    public int getFontHeight() {
        // The metrics height is truncated toward zero, so 14.8 becomes 14.
        return (int)element.getFont().getFontMetrics().getHeight();
    }

    public void collapse() {
        collapsed = true;
    }

    @Override
    public String toString() {
        return text;
    }
}
