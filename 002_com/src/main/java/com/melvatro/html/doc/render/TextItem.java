/*
 * Inline text fragment that renders its string through the inherited fragment logic. Empty text at
 * the start of a line collapses instead of being drawn. Spacing width is 1 unless fixed width has
 * been enabled, in which case it is the box layout width truncated to an int.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;

public class TextItem extends InlineFragment {

    public String text;
    private boolean fixedWidth;

    public TextItem(Element e, LayoutBox box, FlexContainer box1, String text0, float width1) {
        super(e, box, box1, width1);
        text = text0;
    }


    @Override
    public RenderResult renderBody() {
        BaseRenderer2 b = (BaseRenderer2) getRenderContext();
        // Only empty text at a line start collapses; empty text elsewhere still renders normally.
        if (b.isAtLineStart() && "".equals(text)) {
            b.collapse();
            return RenderResult.EMPTY;
        }
        return super.renderBody();
    }

    @Override
    public int getBorderSpacing(Pagination b) {
        return 1;
    }

    @Override
    public int getSpacingWidth() {
        return fixedWidth ? getContentWidthInt() : 1;
    }

    public int getContentWidthInt() {
        return (int) (getBoxLayout().getWidth());
    }

    public void enableFixedWidth() {
        fixedWidth = true;
    }

    @Override
    public String toString() {
        return text;
    }
}
