package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

/**
 * Block renderer that lifts a LEGEND child out of normal flow and paints it over the top border,
 * leaving a gap in that border for it.
 */
public final class ShadowBlock
    extends BlockRender2
{
    public static final int FRAME_GAP = 5;
    private RenderBox2 content;
    public int leftExtent;
    public int rightExtent;

    public ShadowBlock( DocElement a1 )
    {
        super( a1 );
    }

    /**
     * A LEGEND child is kept as the single caption box and not added to the regular children; a
     * later LEGEND replaces an earlier one. Null boxes, boxes without an element and display:none
     * boxes are dropped and null is returned.
     */
    @Override
    public RenderBox appendChild( RenderBox renderBox )
    {
        if( renderBox == null || renderBox.element == null )
        {
            return null;
        }
        if( renderBox.element.getCss() == CssKeyword.none )
        {
            return null;
        }
        if( renderBox.element.getTag() == ElementKind.LEGEND )
        {
            renderBox.setParent( this );
            content = (RenderBox2)renderBox;
            return renderBox;
        }
        else
        {
            return super.appendChild( renderBox );
        }
    }

    /**
     * The caption is laid out first so its height can widen the extents before the block's own
     * layout runs.
     */
    @Override
    public LineBreakResult layout( RenderBox.LayoutPhase layoutPhase )
        throws IOException
    {
        final LayoutState so = getOutput();
        final float outputWidth = so.currentWidth();
        float f2 = 0.0f;
        if( content != null )
        {
            offset = new FloatPoint( computeLeftOffset( availableWidth ), computeTopOffset( (float)availableWidth ) );
            int valueDelta = 1;
            // The caption line is 10 narrower than the outer line plus the horizontal inset,
            // leaving FRAME_GAP on each side.
            int l3 = 10 - getHorizontalSpacing( outputWidth );
            // The line width and offset are pushed and popped in pairs so the caption's layout
            // leaves the output state as it found it.
            so.pushWidth( so.currentWidth() - l3 );
            so.pushBox( offset );
            LineBreakResult layoutResult2 = content.layout( layoutPhase );
            so.popBox();
            so.popWidth();
            // An unfinished caption layout is passed up unless forceLayout asks to continue
            // anyway.
            if( layoutResult2 != LineBreakResult.OK && !so.cannotStretch )
            {
                return layoutResult2;
            }
            int l4 = content.getOffsetX();
            f2 = content.getOuterWidth() + 10.0f;
            // Half the caption height less half the top border width, so the border runs through
            // the caption's middle. Example: height 20, border 4 gives 8.
            extendRight( l4 / 2 - getMarginTop( outputWidth ) / 2, outputWidth );
            extendLeft( ( l4 / 2 - ( getMarginTop( outputWidth ) + valueDelta ) / 2 ), outputWidth );
        }
        LineBreakResult layoutResult2 = super.layout( layoutPhase );
        // The block is never narrower than the caption plus two gaps.
        contentWidth = Math.max( contentWidth, f2 );
        return layoutResult2;
    }

    @Override
    public LineBreakResult renderNothing()
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        float f2 = contentWidth;
        // The caption is painted only after the block itself has painted completely, so it lands
        // on top of the border.
        LineBreakResult layoutResult2 = super.renderNothing();
        if( layoutResult2 != LineBreakResult.OK )
        {
            return layoutResult2;
        }
        if( content != null )
        {
            int l3 = content.getOffsetX();
            float databaseUpdated = element.getDocument().getFloat( "opacity", 1.0f );
            if( databaseUpdated < 1.0f )
            {
                pdfRenderer.setLeftMargin( databaseUpdated );
            }
            pdfRenderer.pushBox( offset );
            // The caption is placed FRAME_GAP right of the origin and lifted by its half height so
            // it centers on the top border line.
            pdfRenderer.pushBox(
                new FloatPoint( this.x + (float)5, ( border.ascent - getBaselineOffset( pdfRenderer ) - getPaddingTop( f2 ) - getMarginTop(
                    f2 ) / 2 - l3 / 2 ) ) );
            layoutResult2 = content.renderNothing();
            // Opacity and both offsets are popped in reverse order of their pushes.
            if( databaseUpdated < 1.0f )
            {
                pdfRenderer.flushTable();
            }
            pdfRenderer.popBox();
            pdfRenderer.popBox();
        }
        return layoutResult2;
    }

    @Override
    public int getMinimumWidth( float availableWidth )
        throws ForcedTerminationException
    {
        int width = super.getMinimumWidth( availableWidth );
        // The minimum width also covers the caption's preferred width plus 10 for the two gaps.
        return Math.round( Math.max( width, ( content == null ? 0 : content.getPreferredWidth( availableWidth ) + 10 ) ) );
    }

    /**
     * With a caption the top border is drawn in two pieces, leaving a gap for the caption.
     */
    @Override
    protected void paintTopBorder( int[] align, int[] l1, PageRenderer pdfRenderer, RgbaColor c1, String fourStylesStr,
                                float dpi ) throws IOException
    {
        if( content == null )
        {
            super.paintTopBorder( align, l1, pdfRenderer, c1, fourStylesStr, dpi );
            return;
        }
        boolean boolean1 = getBorderStyleId( fourStylesStr ) == 0;
        if( c1 != null )
        {
            pdfRenderer.renderElement( c1 );
        }
        int l2 = (int)content.getOuterWidth();
        // The gap opens 3 units right of align[1], that is FRAME_GAP less 2, shifted by the left
        // inset.
        int l4 = ( align[1] + 5 - 2 );
        l4 += getPaddingLeft( dpi );
        // The gap closes 4 units past the caption width. Example: left end 13 with caption width
        // 50 gives 67.
        int l5 = ( l4 + l2 +
            4 );
        int[] vertices2 = new int[4];
        int[] vertices3 = new int[4];
        vertices3[0] = l1[0];
        vertices3[1] = l1[0];
        vertices3[2] = l1[1];
        vertices3[3] = l1[1];
        vertices2[0] = align[0];
        vertices2[1] = l4;
        vertices2[2] = l4;
        vertices2[3] = align[1];
        // A border one unit thick is drawn as one line; a solid style uses the closed outline;
        // other styles draw both edges separately.
        if( ( l1[0] + 1 ) == l1[1] )
        {
            pdfRenderer.drawLine( vertices2[0], vertices3[0], vertices2[2], vertices3[0] );
        }
        else if( boolean1 )
        {
            pdfRenderer.drawPolyline( vertices2, vertices3, 4 );
        }
        else
        {
            pdfRenderer.drawLine( vertices2[0], vertices3[0], vertices2[1], vertices3[1] );
            pdfRenderer.drawLine( vertices2[2], vertices3[2], vertices2[3], vertices3[3] );
        }
        vertices2[0] = l5;
        vertices2[1] = align[3];
        vertices2[2] = align[2];
        vertices2[3] = l5;
        if( ( l1[0] + 1 ) == l1[1] )
        {
            pdfRenderer.drawLine( vertices2[0], vertices3[0], vertices2[2], vertices3[0] );
        }
        else if( boolean1 )
        {
            pdfRenderer.drawPolyline( vertices2, vertices3, 4 );
        }
        else
        {
            pdfRenderer.drawLine( vertices2[0], vertices3[0], vertices2[1], vertices3[1] );
            pdfRenderer.drawLine( vertices2[2], vertices3[2], vertices2[3], vertices3[3] );
        }
    }

    /**
     * Extents only grow, so repeated layout passes never shrink them.
     */
    public void extendLeft( int sizeMod, float availableSize )
    {
        leftExtent = Math.max( leftExtent, sizeMod );
    }

    @Override
    public int getPaddingTop( float availableSize )
    {
        return super.getPaddingTop( availableSize ) + leftExtent;
    }

    public void extendRight( int sizeMod, float availableSize )
    {
        rightExtent = Math.max( rightExtent, sizeMod );
    }

    @Override
    public int getPaddingBottom( float availableSize )
    {
        return super.getPaddingBottom( availableSize ) + rightExtent;
    }
}
