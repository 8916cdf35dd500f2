/*
 * Lays out a block whose LEGEND child is held apart as a caption drawn over the top border. Layout
 * handles the caption first, inside a changed width and translated to the block's offset. The
 * caption's height then raises the extra top and bottom padding, and the ordinary block layout
 * runs after that. Painting draws the block, then the caption centred on the top border line. The
 * top border is drawn in two pieces that leave a gap the width of the caption. The extra paddings
 * are added to the inherited padding values, so both layout and caption placement see them.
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

public final class ShadowBlock
    extends ForcedBlockRender
{
    /**
     * Horizontal distance of the caption from the block's x in paint, and part of the gap start in
     * paintTopBorder.
     */
    public static final int FRAME_GAP = 5;
    /**
     * The LEGEND caption; it is kept outside the ordinary child list and is handled only by this
     * class's layout, paint, width and border code.
     */
    private RenderBox2 content;
    public int extraPaddingTop;
    public int extraPaddingBottom;

    public ShadowBlock( DocElement tag )
    {
        super( tag );
    }

    @Override
    public RenderBox appendChild( RenderBox renderBox )
    {
        // Boxes with no element, or whose element has display none, are dropped, and null is
        // returned.
        if( renderBox == null || renderBox.element == null )
        {
            return null;
        }
        if( renderBox.element.getDisplay() == CssKeyword.none )
        {
            return null;
        }
        // A LEGEND is parented here but not passed to the superclass. A later LEGEND takes over
        // the caption slot.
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
     * The caption is laid out first so its height can widen the top and bottom padding before the block's own
     * layout runs.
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
            // The caption is placed at the block's left and top offsets, and paint pushes the same
            // offset again.
            offset = new FloatPoint( computeLeftOffset( availableWidth ), computeTopOffset( availableWidth ) );
            int valueDelta = 1;
            // The width pushed is the current width minus 10 plus the horizontal spacing. With
            // width 500 and spacing 4 that is 500 - 6 = 494.
            int narrowing = 10 - getHorizontalSpacing( outputWidth );
            so.pushWidth( so.currentWidth() - narrowing );
            so.pushBox( offset );
            LineBreakResult captionResult = content.layout( layoutPhase );
            // Pops run in reverse order of the pushes, so the output's stacks are back as they
            // were before the caption layout.
            so.popBox();
            so.popWidth();
            // An unfinished caption layout is passed up unless the output's cannotStretch flag asks to continue
            // anyway.
            if( captionResult != LineBreakResult.OK && !so.cannotStretch )
            {
                return captionResult;
            }
            // Integer halves are used, and the top also counts valueDelta. A caption 20 high with
            // border 3 gives bottom 10 - 1 = 9 and top 10 - 2 = 8.
            int captionHeight = content.getResolvedHeight();
            // The block must leave 10 units beyond the caption, so a caption 80 wide needs content
            // width at least 90.
            minContentWidth = content.getOuterWidth() + 10.0f;
            expandPaddingBottom( captionHeight / 2 - getBorderTop( outputWidth ) / 2, outputWidth );
            expandPaddingTop( ( captionHeight / 2 - ( getBorderTop( outputWidth ) + valueDelta ) / 2 ), outputWidth );
        }
        LineBreakResult layoutResult = super.layout( layoutPhase );
        // Applied after the superclass layout, which could otherwise set a content width narrower
        // than the caption needs.
        contentWidth = Math.max( contentWidth, minContentWidth );
        return layoutResult;
    }

    @Override
    public LineBreakResult paint()
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        // The content width is read before painting and used to resolve padding and border for the
        // caption position.
        float width = contentWidth;
        LineBreakResult layoutResult = super.paint();
        // If the block itself did not finish painting, the caption is not drawn.
        if( layoutResult != LineBreakResult.OK )
        {
            return layoutResult;
        }
        if( content != null )
        {
            int captionHeight = content.getResolvedHeight();
            float opacity = element.getStyle().getFloat( "opacity", 1.0f );
            // Opacity is changed only below 1, and it is restored right after the caption so later
            // drawing is unaffected.
            if( opacity < 1.0f )
            {
                pdfRenderer.setOpacity( opacity );
            }
            pdfRenderer.pushBox( offset );
            // The Y subtracts the padding top, which includes the extra padding, half the top
            // border and half the caption height. This puts the caption's middle on the border
            // line.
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
        // The wider of the block's own minimum and the caption's preferred width plus 10. A
        // minimum of 60 with a caption of 75 gives 85.
        return Math.round( Math.max( width, ( content == null ? 0 : content.getPreferredWidth( availableWidth ) + 10 ) ) );
    }

    @Override
    protected void paintTopBorder( int[] xs, int[] ys, PageRenderer pdfRenderer, RgbaColor color, String style,
                                float limit ) throws IOException
    {
        if( content == null )
        {
            super.paintTopBorder( xs, ys, pdfRenderer, color, style, limit );
            return;
        }
        // Style id 0 counts as solid, and only solid borders are drawn as filled polylines.
        boolean solid = getBorderStyleId( style ) == 0;
        if( color != null )
        {
            pdfRenderer.setColor( color );
        }
        int captionWidth = (int)content.getOuterWidth();
        // The gap opens 3 units right of xs[1], that is FRAME_GAP less 2, shifted by the left
        // inset.
        int gapStart = ( xs[1] + FRAME_GAP - 2 );
        gapStart += getPaddingLeft( limit );
        // Continuing the example, xs[1] 20 with left padding 6 gives a start of 29; a caption 50
        // wide ends the gap at 83.
        int gapEnd = ( gapStart + captionWidth +
            4 );
        // The left piece spans xs[0] to gapStart on the outer edge ys[0], and gapStart to xs[1] on
        // the inner edge ys[1].
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        yPoints[0] = ys[0];
        yPoints[1] = ys[0];
        yPoints[2] = ys[1];
        yPoints[3] = ys[1];
        xPoints[0] = xs[0];
        xPoints[1] = gapStart;
        xPoints[2] = gapStart;
        xPoints[3] = xs[1];
        // A border one unit thick is drawn as a single line along ys[0].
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
            // Non-solid borders draw only the outer and inner edges as separate lines.
            pdfRenderer.drawLine( xPoints[0], yPoints[0], xPoints[1], yPoints[1] );
            pdfRenderer.drawLine( xPoints[2], yPoints[2], xPoints[3], yPoints[3] );
        }
        // The right piece spans gapEnd to xs[3] on the outer edge and xs[2] to gapEnd on the inner
        // edge.
        xPoints[0] = gapEnd;
        xPoints[1] = xs[3];
        xPoints[2] = xs[2];
        xPoints[3] = gapEnd;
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
     * The extra paddings only grow, so repeated layout passes never shrink them.
     */
    public void expandPaddingTop( int value, float availableSize )
    {
        extraPaddingTop = Math.max( extraPaddingTop, value );
    }

    @Override
    public int getPaddingTop( float availableSize )
    {
        // Adding the extra padding here makes block layout reserve room for the caption. Paint
        // also reads it when placing the caption.
        return super.getPaddingTop( availableSize ) + extraPaddingTop;
    }

    public void expandPaddingBottom( int value, float availableSize )
    {
        // The available size is not used; only the larger of the stored and the new value is kept.
        extraPaddingBottom = Math.max( extraPaddingBottom, value );
    }

    @Override
    public int getPaddingBottom( float availableSize )
    {
        return super.getPaddingBottom( availableSize ) + extraPaddingBottom;
    }
}
