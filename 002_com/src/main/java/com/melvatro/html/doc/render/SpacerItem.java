/*
 * Positions one optional child box using CSS right, bottom, left and top. Each paging and
 * rendering entry point shifts the render context by computeOffset, delegates to the child, then
 * pops the shift. The wrapper reports zero width, height and spacing, so it adds no size of its
 * own. Without a child, the entry points finish at once.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;
import java.io.IOException;
import java.util.List;

public final class SpacerItem extends BaseRenderer
{
    /**
     * Set through setChild; while it is null every delegating method returns early and
     * computeOffset must not be called.
     */
    private LayoutBox child;

    public SpacerItem(Element n)
    {
        super(n);
    }

    @Override
    public ElementRenderer nextNode(ElementRenderer r)
    {
        return null;
    }

    @Override
    public RenderResult layout(WidthPass widthPass)
    {
        // The plain layout pass does nothing here; the child is only driven by the paged and
        // render calls.
        return RenderResult.COMPLETE;
    }

    @Override
    public RenderResult getEmptyResult()
            throws IOException
    {
        if (child == null)
            return RenderResult.COMPLETE;

        Point2 offset = computeOffset();
        Pagination r = getRenderContext();
        // The push and pop bracket the child call, so the child works relative to the shifted
        // origin and later content sees the original one.
        r.pushOffset(offset);
        RenderResult rc = child.getEmptyResult();
        r.popOffset();
        return rc;
    }

    @Override
    public RenderResult layoutPaged(List<Pagination.PageBreak> breaks, int bp0, int bp1)
            throws IOException
    {
        if (child == null)
            return RenderResult.COMPLETE;

        Point2 offset = computeOffset();
        Pagination r = getRenderContext();
        r.pushOffset(offset);
        // The break list and the two break positions go to the child unchanged.
        RenderResult rc = child.layoutPaged(breaks, bp0, bp1);
        r.popOffset();
        return rc;
    }

    @Override
    public int renderContent(Pagination.PageBreak breakAfter)
            throws IOException
    {
        Pagination r = getRenderContext();

        if (child == null)
            return r.getBottomLimit();

        r.pushOffset(computeOffset());
        int rc;
        rc = child.renderContent(breakAfter);
        r.popOffset();
        return rc;
    }

    /**
     * Needs a non-null child. When both are set, left replaces the right-based x and top replaces
     * the bottom-based y; when neither of a pair is set, that coordinate stays 0.
     */
    public Point2 computeOffset()
    {

        // All four lengths, the vertical ones too, resolve against the child's available width.
        float availableWidth = child.availableWidth;
        int b;
        float offsetX = 0, offsetY = 0;

        // compute right offset
        Length l = child.node.getStyle().getLength("right");
        if (!l.isAuto())
        {
            float w = child.getContainer().contentWidth + child.getContainer().
                    getPaddingLeft(availableWidth) + child.getContainer().getPaddingRight(availableWidth);
            int shift =
                    l.resolve(availableWidth, child.node);
            float cw = child.getOuterWidth();
            // Container contentWidth 200 with 10 padding on each side gives w 220; with right 5
            // and child outer width 50, offsetX is 220 - 50 - 5 = 165.
            offsetX = w - cw - shift;
        }

        // compute bottom offset
        l = child.node.getStyle().getLength("bottom");
        if (!l.isAuto())
        {
            // The vertical base is the container's positionX plus its top and bottom padding. The
            // child's outer bottom is then placed shift above that base.
            float h = child.getContainer().positionX + child.getContainer().
                    getPaddingTop(availableWidth) + child.getContainer().getPaddingBottom(availableWidth);
            int shift =
                    l.resolve(availableWidth, child.node);
            float ch = child.getOuterHeight();
            offsetY = h - ch - shift;
        }

        l = child.node.getStyle().getLength("left");
        if (!l.isAuto())
        {
            b = l.resolve(availableWidth, child.node);
            // With originX 30 and left 8, offsetX becomes -22, whatever right produced.
            offsetX = -originX + b;
        }

        l = child.node.getStyle().getLength("top");
        // Top is applied only when the parent has metrics; otherwise the bottom-based value or 0
        // is kept.
        if (!l.isAuto() && parent != null && parent.metrics != null)
        {
            b = l.resolve(availableWidth, child.node);
            offsetY = -parent.metrics.getHeight() + b;
        }

        return new Point2(offsetX, offsetY);
    }

    public LayoutBox getChild()
    {
        return child;
    }

    public void setChild(LayoutBox child)
    {
        this.child = child;
    }

    @Override
    public boolean isFloated()
    {
        return false;
    }

    @Override
    public int computeHeight(float availableHeight)
    {
        // Zero sizes keep the wrapper out of the flow; the child's own size is not reported here.
        return 0;
    }

    @Override
    public float getContentWidth()
    {
        return 0;
    }

    @Override
    public float getOuterWidth()
    {
        return 0;
    }

    @Override
    public int getRowSpan()
    {
        return 0;
    }

    @Override
    public int getBorderSpacing(Pagination context)
    {
        return 0;
    }

    @Override
    public int getOuterHeight()
    {
        return 0;
    }

    @Override
    public int getPageIndex()
    {
        // Adds the parent's spaceBefore for this item, when there is a parent, to the container's
        // page index.
        int rc = 0;
        rc += getContainer().getPageIndex();
        if (parent != null)
        {
            rc += parent.spaceBefore(this);
        }
        return rc;
    }

    @Override
    public StringBuilder toTreeString(int depth, int indent)
    {
        // Prints only an anchor marker; depth is ignored and the child is not dumped.
        StringBuilder indentation = createIndent(indent);
        StringBuilder sb = new StringBuilder(indentation);
        sb.append("<markup-anchor>\n");
        return sb;
    }

}
