/*
 * Renders a list container as a box. When painting, the inherited box rendering is wrapped in a
 * list frame, but only for unordered or ordered list elements or when the output is still empty;
 * otherwise nothing is rendered and the result is complete. Children are not rendered through
 * renderChildren, and item numbers come from the output's counter. A single AbsoluteItem stored
 * through addChild serves as the style that getOuterOffset prefers.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ParserHandler;
import java.io.IOException;
import java.util.List;

public class ListRender extends BoxRender implements Renderable {

    public String label;
    /**
     * Set by addChild, each call replacing the previous one, and returned by getStyle.
     */
    public AbsoluteItem parent;


    public ListRender(Element owner) {
        super(owner);
    }

    @Override
    public void setPosition(int x, int y) {
        element.setAttribute("" + x, "" + y);
    }

    @Override
    public int getStartOffset() {
        if (element != null) {
            return super.getStartOffset();
        } else {
            return 0;
        }
    }

    @Override
    public int getEndOffset() {
        return 0;
    }

    @Override
    public int getBaseline(RenderCanvas out) {
        return 0;
    }

    @Override
    public int getLevel() {
        return super.getEndOffset();
    }


    @Override
    public RenderResult layout(AlignMode mode, RenderCanvas out) throws IOException {
        return super.layout(mode, out);
    }

    @Override
    public RenderResult render(RenderOutput output) throws IOException {
        RenderResult result = RenderResult.COMPLETE;
        // An empty output admits any element; otherwise only unordered and ordered lists render.
        if (output.isEmpty() || (element.getKind() == ParserHandler.UL || element.getKind() == ParserHandler.OL)) {
            boolean paint = isPainting(output);
            if (paint) {
                output.beginList(getBoxY(output), getWidth(), getEndOffset(), getOffsetY(), null);
            }
            result = super.render(output);
            if (paint) {
                output.endList();
            }
        }
        return result;
    }

    @Override
    public RenderResult renderChildren(RenderOutput out, List<RenderCanvas.Entry> children, int start, int end) {
        return RenderResult.COMPLETE;
    }

    @Override
    public int getItemIndex(RenderOutput out, RenderCanvas.Entry entry) {
        return out.getCounter();
    }


    /**
     * A stored item decides the offset. Otherwise a nested list adds its border width and padding
     * to the parent's offset, so a border of 1, padding of 10 and a parent at 40 give 51; a list
     * without a parent uses its padding, or the default margin for its font size, in each case
     * plus extraOffset.
     */
    @Override
    public int getOuterOffset() {
        if (getStyle() != null) {
            return getStyle().getOuterOffset();
        } else if (getParent() != null) {
            return (border != null ? (int) border.borderWidth.getWidthValue() : 0) +
                    (padding != null ? (int) padding.getValue() : 0) +
                    getParent().getOuterOffset() + extraOffset;
        } else {
            if (padding == null) {
                return getDefaultMargin(fontSize) + extraOffset;
            } else {
                return (int) padding.getValue() + extraOffset;
            }
        }
    }

    @Override
    public AbsoluteItem getStyle() {
        return parent;
    }

    @Override
    public void addChild(AbsoluteItem e) {
        parent = e;
    }

}
