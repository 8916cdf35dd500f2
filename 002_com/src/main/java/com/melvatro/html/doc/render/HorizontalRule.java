/*
 * Places and draws a horizontal rule. The render pass sizes the rule against the page width and
 * height, centres it with alignRule, and stores the resulting offset, outer width and border size.
 * Later, doLayout moves the renderer to that stored border position and draws either a percentage
 * rule or a fixed-width rule, restoring the drawing state when drawsBorder asked for it. The rule
 * reports no children, no height of its own and a space marker.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.Alignment.TextAlign;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.doc.util.Span;

public class HorizontalRule extends LayoutBox implements Layoutable
{
    public HorizontalRule(final Element _node)
    {
        super(_node);
    }

    /**
     * Holds the value passed to setWidth; getPosX returns it and dump prints it as x.
     */
    public float posX;

    @Override
    public RenderResult render(final ElementRenderer.WidthPass pass)
    {
        final Pagination pr = getRenderContext();
        // The available area is the whole page and is truncated to whole units.
        availableWidth = (int) pr.getPageWidth();
        availableHeight = (int) pr.getPageHeight();

        float x = 0;
        float width = 0;

        String align = null;

        RenderResult rr = placeRule(pr, x, width, false);
        if (align == null || "center".equalsIgnoreCase(align))
        {
            setOffsetX(0);
            setTop(0);
            // alignRule works from the left padding, the available width and the rule's own width,
            // which is contentWidth; the returned span supplies both the horizontal offset and the
            // top.
            Span span = alignRule(
              getPaddingLeft(),
              availableWidth,
              getMinWidth());
            setOffsetX(span.start);
            setTop(span.top);
        } else if (align == null || "right".equalsIgnoreCase(align))
            setOffsetX(availableWidth - (int) getMinWidth());

        // outerWidth adds the width computed for the available page width to the truncated content
        // width.
        outerWidth = (int) contentWidth + computeWidthFor(availableWidth);
        // doLayout later uses this point as the drawing position.
        borderSize = new Point2(computeX(availableWidth), computeY((float) availableWidth));
        placeOn(pr);

        return rr;
    }

    @Override
    public float getPosX()
    {
        return posX;
    }

    @Override
	public int getBorderSpacing(final Pagination pagination)
	{
        // The border spacing reported is the rule's horizontal position, whatever pagination is
        // passed in.
        return positionX;
    }

    @Override
    public float getMinWidth()
    {
        return contentWidth;
    }


    @Override
    public int computeHeight(final float refHeight) throws ForcedTerminationException
    {
        // The rule adds no height through this method.
        return 0;
    }

    @Override
    public int toPixels(final float refWidth) throws ForcedTerminationException
    {
        // Only widths strictly between 0 and 0x3fff are kept, and they are truncated. For example,
        // 120.7 gives 120, while 0, negative values and 20000 give 0.
        return refWidth > 0 && refWidth < 0x3fff ? (int) refWidth : 0;
    }

    @Override
    public RenderResult doLayout()
    {
        final BaseRenderer2 pr = (BaseRenderer2) getRenderContext();
        pr.setPosition(borderSize);
        // Remembers whether drawing the border changed the renderer state, so that it can be
        // restored after painting.
        final boolean restoreRequired = drawsBorder(pr);
        applyBoxStyle(pr);
        if (pr.isPercent())
        {
            // The width is expressed as a whole percentage of the available width. For example, a
            // content width of 300 on an available width of 600 gives 50.
            final int pc = (int) (contentWidth * 100.0F / availableWidth);
            // Both colours are null when the style does not set them.
            final RgbaColor cb = node.getStyle().getColorOrDefault("border-top-color", null);
            final RgbaColor nb = node.getStyle().getColorOrDefault("background-color", null);
            pr.drawPercentRule(pc, (int) contentWidth, positionX,
              node.getAlign((TextAlign) null),
              cb, nb);
        } else
        {
            pr.drawRule(positionX, (int) contentWidth, node.getAlign((TextAlign) null));
        }
        paintRule(pr);
        if (restoreRequired) restoreState(pr);
        pr.endRender();
        return RenderResult.DONE;
    }

    @Override
    public String toString()
    {
        return "[HR]";
    }

    @Override
    public StringBuilder dump(int level, final int ix)
    {
        // Below detail level 5 the rule adds nothing to the dump.
        if (level < 5) return new StringBuilder();
        StringBuilder sb = createIndent(ix);
        final String nm = toString();
        return new StringBuilder(sb).append("\"").append(nm).append("\" x=").
          append(posX).
          append(", w=").append(contentWidth).append("\n");
    }

    @Override
    public ElementRenderer nextNode(final ElementRenderer callback)
    {
        // A rule has no child renderers to visit.
        return null;
    }

    @Override
    public int getLevel()
    {
        return 0;
    }

    public int offsetY;

    @Override
    public void setWidth(final float posX)
    {
        this.posX = posX;
    }

    @Override
    public void setParent(final StyleInfo su)
    {
        parent = su;
    }

    @Override
    public char getMarker()
    {
        return (char) 32;
    }

}
