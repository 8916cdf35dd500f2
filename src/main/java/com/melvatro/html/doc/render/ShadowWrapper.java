/*
 * Holds a LEGEND child as a caption and reserves padding for it, then lets the inherited block
 * code handle everything else. layout places the caption at the block's offsets inside a changed
 * width before the ordinary block layout runs. The caption's resolved height decides how far the
 * extra top and bottom padding grow, and its outer width sets a lower bound on the content width.
 * paint draws the caption after the block. The top border gets a gap that the caption covers.
 */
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
 * Same caption handling as ShadowBlock, built on BlockRender instead of ForcedBlockRender.
 */
public final class ShadowWrapper
    extends BlockRender
{
    /**
     * Offset of the caption from the block's x in paint, and part of the border gap's start.
     */
    public static final int FRAME_GAP = 5;
    /**
     * The LEGEND caption, kept out of the inherited child handling and read by layout, paint,
     * minimum width and the top border.
     */
    private RenderBox2 content;
    public int extraPaddingTop;
    public int extraPaddingBottom;

    public ShadowWrapper( DocElement tag )
    {
        super( tag );
    }

    @Override
    public RenderBox appendChild( RenderBox renderBox )
    {
        // Missing boxes, boxes without an element and elements with display none are not added,
        // and null is returned.
        if( renderBox == null || renderBox.element == null )
        {
            return null;
        }
        if( renderBox.element.getDisplay() == CssKeyword.none )
        {
            return null;
        }
        // A LEGEND becomes the caption and is never passed to the superclass. A second LEGEND
        // replaces the reference.
        if( renderBox.element.getTag() == ElementKind.LEGEND )
        {
            renderBox.setParent( this );
            content = (RenderBox2)renderBox;
            return renderBox;
        }
        return super.appendChild( renderBox );
    }

    /**
     * The caption is laid out first so its height can set the top and bottom padding before the block's own
     * layout.
     */
    @Override
    public LineBreakResult layout( RenderBox.LayoutPhase layoutPhase )
        throws IOException
    {
        final LayoutState so = getOutput();
        final float outputWidth = so.currentWidth();
        float minContentWidth = 0.0f;
        if( content != null )
        {
            offset = new FloatPoint( computeLeftOffset( availableWidth ), computeTopOffset( availableWidth ) );
            int valueDelta = 1;
            // The pushed width equals the current width minus 10 plus the horizontal spacing. For
            // 300 and spacing 2 it is 292.
            int narrowing = 10 - getHorizontalSpacing( outputWidth );
            so.pushWidth( so.currentWidth() - narrowing );
            so.pushBox( offset );
            LineBreakResult captionResult = content.layout( layoutPhase );
            // Box and width are popped in reverse of the push order so the output's stacks end
            // where they began.
            so.popBox();
            so.popWidth();
            // An unfinished caption stops layout unless the output's cannotStretch flag is set.
            if( captionResult != LineBreakResult.OK && !so.cannotStretch )
            {
                return captionResult;
            }
            // With a caption 17 high and border 1: bottom 8 - 0 = 8, top 8 - (2 / 2) = 7.
            int captionHeight = content.getResolvedHeight();
            // A caption 120 wide requires content width of at least 130.
            minContentWidth = content.getOuterWidth() + 10.0f;
            expandPaddingBottom( captionHeight / 2 - getBorderTop( outputWidth ) / 2, outputWidth );
            expandPaddingTop( ( captionHeight / 2 - ( getBorderTop( outputWidth ) + valueDelta ) / 2 ), outputWidth );
        }
        LineBreakResult layoutResult = super.layout( layoutPhase );
        // This runs after super.layout, so the caption's minimum overrides a narrower content
        // width from the block.
        contentWidth = Math.max( contentWidth, minContentWidth );
        return layoutResult;
    }

    @Override
    public LineBreakResult paint()
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        // Captured before super.paint and used to resolve the padding and border that position the
        // caption.
        float width = contentWidth;
        LineBreakResult layoutResult = super.paint();
        // An unfinished block paint is returned at once, without drawing the caption.
        if( layoutResult != LineBreakResult.OK )
        {
            return layoutResult;
        }
        if( content != null )
        {
            float opacity;
            int captionHeight = content.getResolvedHeight();
            opacity = element.getStyle().getFloat( "opacity", 1.0f );
            // Opacity below 1 is set only around the caption paint, then restored.
            if( opacity < 1.0f )
            {
                pdfRenderer.setOpacity( opacity );
            }
            pdfRenderer.pushBox( offset );
            // The second push sits inside the block offset and lifts the caption so its vertical
            // middle lands on the top border line.
            pdfRenderer.pushBox(
                new FloatPoint( this.x + (float) FRAME_GAP, ( border.ascent - getBaselineOffset( pdfRenderer ) - getPaddingTop( width ) - getBorderTop(
                    width ) / 2 - captionHeight / 2 ) ) );
            layoutResult = content.paint();
            if( opacity < 1.0f )
            {
                pdfRenderer.restoreOpacity();
            }
            pdfRenderer.popBox();
            pdfRenderer.popBox();
        }
        return layoutResult;
    }

    @Override
    public int getMinimumWidth( float availableWidth )
        throws ForcedTerminationException
    {
        int width = super.getMinimumWidth( availableWidth );
        // The result is never below the caption's preferred width plus 10. With 40 from the block
        // and a caption of 90 it is 100.
        return Math.round( Math.max( width, ( content == null ? 0 : content.getPreferredWidth( availableWidth ) + 10 ) ) );
    }

    @Override
    protected void paintTopBorder( int[] xs, int[] ys, PageRenderer pdfRenderer, RgbaColor color,
                                String style, float limit ) throws IOException
    {
        if( content == null )
        {
            super.paintTopBorder( xs, ys, pdfRenderer, color, style, limit );
            return;
        }
        int gapEnd;
        // Only style id 0 counts as solid, which allows the filled polyline.
        boolean solid = getBorderStyleId( style ) == 0;
        if( color != null )
        {
            pdfRenderer.setColor( color );
        }
        int captionWidth = (int)content.getOuterWidth();
        // The gap opens at xs[1] plus 3 and the left inset.
        int gapStart = ( xs[1] + FRAME_GAP - 2 );
        gapStart += getPaddingLeft( limit );
        int xPoints[] = new int[4];
        int yPoints[] = new int[4];
        yPoints[0] = ys[0];
        yPoints[1] = ys[0];
        yPoints[2] = ys[1];
        yPoints[3] = ys[1];
        // The left piece runs from xs[0] to gapStart along the outer edge and back from gapStart
        // to xs[1] along the inner edge.
        xPoints[0] = xs[0];
        xPoints[1] = gapStart;
        xPoints[2] = gapStart;
        xPoints[3] = xs[1];
        // A border of thickness one is drawn as a single line.
        if( ( ys[0] + 1 ) == ys[1] )
        {
            pdfRenderer.drawLine( xPoints[0], yPoints[0], xPoints[2], yPoints[0] );
        }
        else if( solid )
        {
            pdfRenderer.drawPolyline( xPoints, yPoints, 4 );
        }
        else
        {
            pdfRenderer.drawLine( xPoints[0], yPoints[0], xPoints[1], yPoints[1] );
            pdfRenderer.drawLine( xPoints[2], yPoints[2], xPoints[3], yPoints[3] );
        }
        // The gap is the caption width plus 4. A start of 25 with a caption 40 wide puts the right
        // piece at 69.
        xPoints[0] = gapEnd = gapStart + captionWidth + 4;
        xPoints[1] = xs[3];
        xPoints[2] = xs[2];
        xPoints[3] = gapEnd;
        // The right piece follows the same three cases as the left one.
        if( ( ys[0] + 1 ) == ys[1] )
        {
            pdfRenderer.drawLine( xPoints[0], yPoints[0], xPoints[2], yPoints[0] );
        }
        else if( solid )
        {
            pdfRenderer.drawPolyline( xPoints, yPoints, 4 );
        }
        else
        {
            pdfRenderer.drawLine( xPoints[0], yPoints[0], xPoints[1], yPoints[1] );
            pdfRenderer.drawLine( xPoints[2], yPoints[2], xPoints[3], yPoints[3] );
        }
    }

    /**
     * The extra paddings only grow, so repeated passes never shrink them.
     */
    public void expandPaddingTop( int value, float availableSize )
    {
        extraPaddingTop = Math.max( extraPaddingTop, value );
    }

    @Override
    public int getPaddingTop( float availableSize )
    {
        // Paint subtracts this total when placing the caption, so the extra padding shifts both
        // the content and the caption.
        return super.getPaddingTop( availableSize ) + extraPaddingTop;
    }

    public void expandPaddingBottom( int value, float availableSize )
    {
        // The size argument is ignored, and the stored value never decreases.
        extraPaddingBottom = Math.max( extraPaddingBottom, value );
    }

    @Override
    public int getPaddingBottom( float availableSize )
    {
        return super.getPaddingBottom( availableSize ) + extraPaddingBottom;
    }
}
