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
 * Same caption handling as ShadowBlock, built on BlockRender instead of BlockRender2.
 */
public final class ShadowWrapper
    extends BlockRender
{
    public static final int FRAME_GAP = 5;
    private RenderBox2 content;
    public int leftExtent;
    public int rightExtent;

    public ShadowWrapper( DocElement a1 )
    {
        super( a1 );
    }

    /**
     * The LEGEND child becomes the caption and a later one replaces it; null, element-less and
     * display:none boxes are rejected with null.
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
        return super.appendChild( renderBox );
    }

    /**
     * The caption is laid out first so its height can set the extents before the block's own
     * layout.
     */
    @Override
    public LineBreakResult layout( RenderBox.LayoutPhase layoutPhase )
        throws IOException
    {
        final LayoutState so = getOutput();
        final float outputWidth = so.currentWidth();
        float f3 = 0.0f;
        if( content != null )
        {
            offset = new FloatPoint( computeLeftOffset( availableWidth ), computeTopOffset( (float)availableWidth ) );
            int valueDelta = 1;
            // The caption line is 10 narrower than the outer line plus the inset, giving a
            // FRAME_GAP on each side.
            int l5 = 10 - getHorizontalSpacing( outputWidth );
            // The line width and offset changes are undone in pairs right after the caption's
            // layout.
            so.pushWidth( so.currentWidth() - l5 );
            so.pushBox( offset );
            LineBreakResult layoutResult3 = content.layout( layoutPhase );
            so.popBox();
            so.popWidth();
            // An unfinished caption stops layout unless forceLayout is set.
            if( layoutResult3 != LineBreakResult.OK && !so.cannotStretch )
            {
                return layoutResult3;
            }
            int l6 = content.getOffsetX();
            f3 = content.getOuterWidth() + 10.0f;
            // Half the caption height less half the top border width. Example: height 20, border 2
            // gives 9.
            extendRight( l6 / 2 - getMarginTop( outputWidth ) / 2, outputWidth );
            extendLeft( ( l6 / 2 - ( getMarginTop( outputWidth ) + valueDelta ) / 2 ), outputWidth );
        }
        LineBreakResult layoutResult4 = super.layout( layoutPhase );
        // The width is at least the caption plus the two gaps.
        contentWidth = Math.max( contentWidth, f3 );
        return layoutResult4;
    }

    @Override
    public LineBreakResult renderNothing()
        throws IOException
    {
        PageRenderer pdfRenderer = (PageRenderer)getOutput();
        float f3 = contentWidth;
        // The caption is painted after the frame so it sits over the border gap.
        LineBreakResult layoutResult2 = super.renderNothing();
        if( layoutResult2 != LineBreakResult.OK )
        {
            return layoutResult2;
        }
        if( content != null )
        {
            float databaseUpdated;
            int l5 = content.getOffsetX();
            databaseUpdated = element.getDocument().getFloat( "opacity", 1.0f );
            if( databaseUpdated < 1.0f )
            {
                pdfRenderer.setLeftMargin( databaseUpdated );
            }
            pdfRenderer.pushBox( offset );
            // The caption starts FRAME_GAP right of the origin and is raised to center on the top
            // border.
            pdfRenderer.pushBox(
                new FloatPoint( this.x + (float)5, ( border.ascent - getBaselineOffset( pdfRenderer ) - getPaddingTop( f3 ) - getMarginTop(
                    f3 ) / 2 - l5 / 2 ) ) );
            layoutResult2 = content.renderNothing();
            // Opacity and offsets are popped in reverse order of their pushes.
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
    public int getMinimumWidth( float f1 )
        throws ForcedTerminationException
    {
        int l2 = super.getMinimumWidth( f1 );
        // The minimum width also covers the caption's preferred width plus 10.
        return Math.round( Math.max( l2, ( content == null ? 0 : content.getPreferredWidth( f1 ) + 10 ) ) );
    }

    @Override
    protected void paintTopBorder( int[] vertices1, int[] vertices2, PageRenderer pdfRenderer, RgbaColor c1,
                                String splitStr, float f1 ) throws IOException
    {
        if( content == null )
        {
            super.paintTopBorder( vertices1, vertices2, pdfRenderer, c1, splitStr, f1 );
            return;
        }
        int l6;
        boolean boolean1 = getBorderStyleId( splitStr ) == 0;
        if( c1 != null )
        {
            pdfRenderer.renderElement( c1 );
        }
        int l4 = (int)content.getOuterWidth();
        // The gap opens at vertices1[1] plus 3 and the left inset.
        int l5 = ( vertices1[1] + 5 - 2 );
        l5 += getPaddingLeft( f1 );
        int vertices3[] = new int[4];
        int vertices4[] = new int[4];
        vertices4[0] = vertices2[0];
        vertices4[1] = vertices2[0];
        vertices4[2] = vertices2[1];
        vertices4[3] = vertices2[1];
        vertices3[0] = vertices1[0];
        vertices3[1] = l5;
        vertices3[2] = l5;
        vertices3[3] = vertices1[1];
        // A one-unit border is a single line; a solid style uses the closed outline; any other
        // style draws two edges.
        if( ( vertices2[0] + 1 ) == vertices2[1] )
        {
            pdfRenderer.drawLine( vertices3[0], vertices4[0], vertices3[2], vertices4[0] );
        }
        else if( boolean1 )
        {
            pdfRenderer.drawPolyline( vertices3, vertices4, 4 );
        }
        else
        {
            pdfRenderer.drawLine( vertices3[0], vertices4[0], vertices3[1], vertices4[1] );
            pdfRenderer.drawLine( vertices3[2], vertices4[2], vertices3[3], vertices4[3] );
        }
        // The gap closes at the caption width plus 4 past its left end. Example: 13 with width 50
        // gives 67.
        vertices3[0] = l6 = l5 + l4 + 4;
        vertices3[1] = vertices1[3];
        vertices3[2] = vertices1[2];
        vertices3[3] = l6;
        if( ( vertices2[0] + 1 ) == vertices2[1] )
        {
            pdfRenderer.drawLine( vertices3[0], vertices4[0], vertices3[2], vertices4[0] );
        }
        else if( boolean1 )
        {
            pdfRenderer.drawPolyline( vertices3, vertices4, 4 );
        }
        else
        {
            pdfRenderer.drawLine( vertices3[0], vertices4[0], vertices3[1], vertices4[1] );
            pdfRenderer.drawLine( vertices3[2], vertices4[2], vertices3[3], vertices4[3] );
        }
    }

    /**
     * Extents only grow, so repeated passes never shrink them.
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
