/*
 * Wraps an existing render box so it can be placed at its own position, anchored to a row. The
 * constructor takes over the wrapped box's parent and puts itself between that parent and the box.
 * It records the anchor row and that row's bottom edge. Rendering calls (pending offset, range
 * rendering, painting and page-break checks) push the wrapper's bounds point onto the output,
 * delegate to the wrapped box, then pop it again. Size and alignment queries go straight to the
 * wrapped box, and the wrapper reports no children and no free space of its own.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;

class InnerBox
    extends RenderBox2
{
    /**
     * The wrapped box; every delegating method reads it, and it is the wrapper's only content.
     */
    public RenderBox2 innerBox;
    /**
     * Position of the wrapped box; its point is pushed as a translation around each delegated
     * render call, and its Y is added in getAbsoluteY.
     */
    public FloatBox bounds;
    public RowBox anchorLine;
    public float anchorLineBottom;

    /**
     * Order matters: the wrapped box's old parent is read before it is reparented to this wrapper.
     * The argument must be a RenderBox2, or the cast throws ClassCastException.
     */
    public InnerBox( RenderBox renderBox, RowBox row )
    {
        super( renderBox.element );
        // If the box already sits inside another InnerBox, that wrapper's parent is used, so
        // wrappers never stack on one another.
        if( renderBox.getParent() instanceof InnerBox )
        {
            setParent( renderBox.getParent().getParent() );
        }
        else
        {
            setParent( renderBox.getParent() );
        }
        renderBox.setParent( this );
        innerBox = (RenderBox2)renderBox;
        anchorLine = row;
        bounds = new FloatBox();
        // Offset starts at the origin. The anchor bottom below is the row's offset plus its
        // resolved height, so a row at 120 with height 18 gives 138.
        offset = new FloatPoint( 0.0f, 0.0f );
        // With no row, the anchor line bottom is zero.
        anchorLineBottom = ( row != null ? row.dimensions.getOffset() + row.getResolvedHeight() : 0.0f );
    }

    @Override
    public int getAbsoluteY()
    {
        // The absolute Y is the float's own Y plus that of the parent or anchor line; with
        // neither, it falls back to the content Y.
        if( anchorLine == null || ( anchorLine instanceof RowBox ) )
        {
            if( getParent() != null )
            {
                // The float Y is truncated before it is added, so bounds Y 12.7 under a parent at
                // 300 gives 312.
                return (int)bounds.getY() + getParent().getAbsoluteY();
            }
            if( offset == null )
            {
                return computeTopOffset( (float)availableWidth );
            }
            return (int)bounds.getY();
        }
        else
        {
            return (int)bounds.getY() + anchorLine.getAbsoluteY();
        }
    }

    @Override
    protected boolean isAlignedEnd()
    {
        return innerBox.isAlignedEnd();
    }

    @Override
    protected boolean isAlignedCenter()
    {
        return innerBox.isAlignedCenter();
    }

    @Override
    public int getPendingOffset( Placement item )
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        // With no item, or an item at offset 0 of the wrapped box itself, the answer is the
        // renderer's current top offset, taken without any translation.
        if( item == null || ( ( item.box == innerBox ) && item.offset == 0 ) )
        {
            return (int) pdfRenderer.getTopOffset();
        }
        // The inner box computes in its own coordinates, so it runs inside a push and pop of the
        // bounds point. The two calls must stay paired.
        pdfRenderer.pushBox( bounds.getPoint() );
        int retValue = innerBox.getPendingOffset( item );
        pdfRenderer.popBox();
        return retValue;
    }

    @Override
    public LineBreakResult renderRange( List<Placement> list, int offset, int height )
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        LineBreakResult layoutResult = LineBreakResult.OK;
        // A missing wrapped box renders nothing and counts as done.
        if( innerBox == null )
        {
            return LineBreakResult.OK;
        }
        pdfRenderer.pushBox( bounds.getPoint() );
        layoutResult = innerBox.renderRange( list, offset, height );
        pdfRenderer.popBox();
        return layoutResult;
    }

    @Override
    public LineBreakResult paint()
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        LineBreakResult layoutResult = LineBreakResult.OK;
        if( innerBox == null )
        {
            return LineBreakResult.OK;
        }
        pdfRenderer.pushBox( bounds.getPoint() );
        layoutResult = innerBox.paint();
        pdfRenderer.popBox();
        return layoutResult;
    }

    @Override
    public boolean needsPageBreak()
        throws IOException
    {
        boolean retVal = true;
        if( innerBox == null )
        {
            return retVal;
        }
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        pdfRenderer.pushBox( bounds.getPoint() );
        retVal = innerBox.needsPageBreak();
        pdfRenderer.popBox();
        return retVal;
    }

    @Override
    public LineBreakResult layout( RenderBox.LayoutPhase layoutPhase )
    {
        return null;
    }

    @Override
    public float getOuterWidth()
    {
        float reserved = 0.0f;
        // Margins are resolved against the wrapped box's available width, not the wrapper's.
        float marginLeft = innerBox.resolveMarginLeft( (float)innerBox.availableWidth );
        float marginRight = innerBox.resolveMarginRight( innerBox.availableWidth );
        // Negative left and right margins are counted as room to reserve on top of the wrapped
        // width.
        if( marginLeft < 0.0f )
        {
            // Subtracting a negative margin adds its size. A left margin of -4, a right margin of
            // 2 and an inner outer width of 100 give 104.
            reserved -= marginLeft;
        }
        if( marginRight < 0.0f )
        {
            reserved -= marginRight;
        }
        return innerBox.getOuterWidth() + reserved;
    }

    @Override
    public float getContentWidth() throws ForcedTerminationException
    {
        return innerBox.getContentWidth();
    }

    @Override
    public int getMinimumWidth( float availableSpace )
        throws ForcedTerminationException
    {
        return innerBox.getMinimumWidth( availableSpace );
    }

    @Override
    public int getOuterHeight()
    {
        return innerBox.getOuterHeight();
    }

    @Override
    public int getResolvedHeight()
    {
        return innerBox.getResolvedHeight();
    }

    @Override
    public RenderBox appendChild( RenderBox renderBox )
    {
        // Children are refused; the wrapper's only content is the box given to the constructor.
        return null;
    }

    @Override
    public int getChildCount()
    {
        return 0;
    }

    @Override
    public int getFreeSpaceHeight()
    {
        return 0;
    }

    @Override
    public Length getContainerWidth()
    {
        return innerBox.getContainerWidth();
    }
}
