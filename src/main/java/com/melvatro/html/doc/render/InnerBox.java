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

/**
 * Wraps a box so it can be placed in a row at its own offset, passing size, borders and paint
 * calls on to the wrapped box.
 */
class InnerBox
    extends RenderBox2
{
    public RenderBox2 innerElement;
    public FloatBox cursor;
    public RowBox parentBox;
    public float parentOffset;

    public InnerBox( RenderBox renderBox, RowBox r1 )
    {
        super( renderBox.element );
        // A box already wrapped is reparented to the outer parent, so wrappers are never nested.
        if( renderBox.getParent() instanceof InnerBox )
        {
            setParent( renderBox.getParent().getParent() );
        }
        else
        {
            setParent( renderBox.getParent() );
        }
        renderBox.setParent( this );
        innerElement = (RenderBox2)renderBox;
        parentBox = r1;
        cursor = new FloatBox();
        offset = new FloatPoint( 0.0f, 0.0f );
        // With no row, the parent offset is zero.
        parentOffset = ( r1 != null ? r1.dimensions.getOffset() + r1.getOffsetX() : 0.0f );
    }

    @Override
    public int getPageNumber()
    {
        // The page number is the float position's Y plus the number of the parent or row box; with
        // neither, it falls back to the content Y.
        if( parentBox == null || ( parentBox instanceof RowBox ) )
        {
            if( getParent() != null )
            {
                return (int)cursor.getY() + getParent().getPageNumber();
            }
            if( offset == null )
            {
                return computeTopOffset( (float)availableWidth );
            }
            return (int)cursor.getY();
        }
        else
        {
            return (int)cursor.getY() + parentBox.getPageNumber();
        }
    }

    @Override
    protected boolean isAlignedEnd()
    {
        return innerElement.isAlignedEnd();
    }

    @Override
    protected boolean isAlignedCenter()
    {
        return innerElement.isAlignedCenter();
    }

    @Override
    public int getPendingOffset( Placement sortableItem )
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        // With no item, or the first item of the wrapped box itself, the current position is
        // returned without pushing the offset.
        if( sortableItem == null || ( ( sortableItem.box == innerElement ) && sortableItem.offset == 0 ) )
        {
            return (int) pdfRenderer.getTopOffset();
        }
        pdfRenderer.pushBox( cursor.getPoint() );
        int retValue = innerElement.getPendingOffset( sortableItem );
        pdfRenderer.popBox();
        return retValue;
    }

    @Override
    public LineBreakResult renderRange( List<Placement> list, int i1, int i2 )
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        LineBreakResult layoutResult = LineBreakResult.OK;
        if( innerElement == null )
        {
            return LineBreakResult.OK;
        }
        // Each call forwarded to the wrapped box runs inside this box's offset, and the offset is
        // popped right after.
        pdfRenderer.pushBox( cursor.getPoint() );
        layoutResult = innerElement.renderRange( list, i1, i2 );
        pdfRenderer.popBox();
        return layoutResult;
    }

    @Override
    public LineBreakResult renderNothing()
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        LineBreakResult layoutResult = LineBreakResult.OK;
        if( innerElement == null )
        {
            return LineBreakResult.OK;
        }
        pdfRenderer.pushBox( cursor.getPoint() );
        layoutResult = innerElement.renderNothing();
        pdfRenderer.popBox();
        return layoutResult;
    }

    @Override
    public boolean needsPageBreak()
        throws IOException
    {
        boolean retVal = true;
        if( innerElement == null )
        {
            return retVal;
        }
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        pdfRenderer.pushBox( cursor.getPoint() );
        retVal = innerElement.needsPageBreak();
        pdfRenderer.popBox();
        return retVal;
    }

    /**
     * Layout is done directly on the wrapped box; here it does nothing and returns null.
     */
    @Override
    public LineBreakResult layout( RenderBox.LayoutPhase layoutPhase )
    {
        return null;
    }

    @Override
    public float getOuterWidth()
    {
        float reserved = 0.0f;
        float componentWidth = innerElement.resolveWidth( (float)innerElement.availableWidth );
        float componentHeight = innerElement.resolveHeight( innerElement.availableWidth );
        // Negative resolved width and height are counted as room to reserve on top of the wrapped
        // width.
        if( componentWidth < 0.0f )
        {
            reserved -= componentWidth;
        }
        if( componentHeight < 0.0f )
        {
            reserved -= componentHeight;
        }
        return innerElement.getOuterWidth() + reserved;
    }

    @Override
    public float getContentWidth() throws ForcedTerminationException
    {
        return innerElement.getContentWidth();
    }

    @Override
    public int getMinimumWidth( float f1 )
        throws ForcedTerminationException
    {
        return innerElement.getMinimumWidth( f1 );
    }

    @Override
    public int getOuterHeight()
    {
        return innerElement.getOuterHeight();
    }

    @Override
    public int getOffsetX()
    {
        return innerElement.getOffsetX();
    }

    /**
     * Children cannot be attached here; null is returned.
     */
    @Override
    public RenderBox appendChild( RenderBox renderBox )
    {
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
        return innerElement.getContainerWidth();
    }
}
