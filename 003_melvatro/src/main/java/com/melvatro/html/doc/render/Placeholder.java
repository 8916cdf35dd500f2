/*
 * Line-break box that carries a text string. In text-mode painting an empty string only starts a
 * new line. Its descent is fixed at one pixel, and its box space is one pixel, or the font size
 * once setUseFontHeight has been called.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutContext;
import com.melvatro.html.doc.render.to.PaintContext;
import com.melvatro.html.doc.render.to.RenderResult;

public class Placeholder extends LineBreak {
    public String text;
    private boolean useFontHeight;

    public Placeholder(Element e, BaseRenderer parent, LayoutBox scope, String s, float parentWidth) {
        super(e, parent, scope, parentWidth);
        text = s;
    }

    @Override
    public RenderResult paint(PaintContext ctx) {
        // Non-empty text, or painting outside text mode, falls through to LineBreak's painting.
        if (ctx.isTextMode() && "".equals(text)) {
            ctx.newLine();
            return RenderResult.DONE;
        } else {
            return super.paint(ctx);
        }
    }

    @Override
    public int getDescent(LayoutContext ctx) { // line break's height place holder
        return 1;
    }

    @Override
    public int getBoxSpace() {
        return useFontHeight ? getFontHeight() : 1;
    }

    public int getFontHeight() {
        return (int) getStyle().getFontSize();
    }

    public void setUseFontHeight() {
        this.useFontHeight = true;
    }

    @Override
    public String toString() {
        return text;
    }
}
