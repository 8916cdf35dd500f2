/*
 * Sizes and paints the element as a text area; the element is cast to TextAreaElement in every
 * sizing and scrollbar step. Layout fixes the width as cols times the width of "W" plus scrollbar
 * and horizontal spacing, and the height as rows times line height. Paint takes one of two paths.
 * When the renderer has a pending break, it emits a form field through drawFormField and stops
 * there. Otherwise it draws a scrollbar strip with up and down triangle arrows when a scrollbar is
 * present, then calls the base paint. The shared scrollbarWidth value is filled in lazily by
 * calculateWidth and overwritten on each layout.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public final class ImageItem extends BaseRenderBox implements LayoutItem
    {
    // ---------------------------------------------------------------
    public int scrollbarWidth = -1;

    // ---------------------------------------------------------------
    public ImageItem( DocElement p_element )
        {
        super( p_element );
        }

    // ---------------------------------------------------------------
    @Override
    public int getScrollbarWidth()
        {
        // Clamps the unset -1 to 0, so callers asking before any width calculation or layout never
        // see a negative width.
        return scrollbarWidth >= 0 ? scrollbarWidth : 0;
        }

    // ---------------------------------------------------------------
    @Override
    public int getMinimumWidth( float availableWidth )
    throws ForcedTerminationException
        {
        // The minimum width is the full computed width plus spacing, so this box never shrinks
        // below its natural size.
        return calculateWidth( availableWidth ) + getHorizontalSpacing( availableWidth );
        }

    // ---------------------------------------------------------------
    @Override
    public int calculateWidth ( float availableWidth )
    throws ForcedTerminationException
        {
        final int baseWidth = super.calculateWidth( availableWidth );
        // Computed only on the first call and cached afterwards. Example: both properties not none
        // and line height 16 give baseWidth + 16.
        if ( scrollbarWidth < 0 )
            {
            // Throws ClassCastException if the element is not a TextAreaElement.
            final TextAreaElement textArea = ( TextAreaElement )this.element;
            final boolean hasScrollbar = textArea.getStyle().getCssName( "scrollbar" ) != CssKeyword.none &&
                    textArea.getStyle().getCssName( "scrollbar-width" ) != CssKeyword.none;
            scrollbarWidth = hasScrollbar ? ( int )textArea.getLineHeight() : 0;
            }
        return baseWidth + scrollbarWidth;
        }

    // ---------------------------------------------------------------
    @Override
    public LineBreakResult layout( RenderBox.LayoutPhase phase )
    throws IOException
        {
        final LayoutState pageLayout = getOutput();

        final TextAreaElement textArea = ( TextAreaElement)this.element;
        final boolean hasScrollbar = textArea.getStyle().getCssName( "scrollbar" ) != CssKeyword.none &&
                textArea.getStyle().getCssName( "scrollbar-width" ) != CssKeyword.none;
        // Recomputed on every layout rather than reusing the cache, so the width below always
        // reflects the current style.
        scrollbarWidth = hasScrollbar ? ( int )textArea.getLineHeight() : 0;
        
        // The "W" width is truncated to int before multiplying. Example: cols 20, "W" 8.6 wide,
        // scrollbar 16 and spacing 6 give 20 * 8 + 16 + 6 = 182.
        final float width  = textArea
            .getStyle().getInt( "cols", 20 ) * 
            ( int )element.getFont()
                          .getStringWidth( "W", pageLayout.isActive() ) +
                          scrollbarWidth +
                          getHorizontalSpacing( availableWidth );

        // contentWidth holds the whole width from above, scrollbar and spacing included; paint and
        // getOuterWidth rely on it.
        contentWidth = width;

        // The base layout runs with stretching disabled and this width pushed. The pop and flag
        // restore happen before the early return, so the layout state stays balanced whatever the
        // result.
        final boolean wasMeasuring = pageLayout.cannotStretch;
        pageLayout.cannotStretch = true;
        pageLayout.pushWidth( width );
        final LineBreakResult result = super.layout( phase );
        pageLayout.popWidth();
        pageLayout.cannotStretch = wasMeasuring;
        // A result other than OK is passed up without resolving horizontal placement.
        if ( result != LineBreakResult.OK )
            {
            return result;
            }

        // Height is rows times line height, e.g. the default 2 rows at line height 18 give 36.
        return resolveHorizontalLayout(
            pageLayout, width, textArea.getStyle().getInt( "rows", 2 ) * element.getLineHeight(), false );
        }

    // ---------------------------------------------------------------
    @Override
    public LineBreakResult paint()
    throws IOException
        {
        final PageRenderer renderer = ( PageRenderer )getOutput();
        renderer.setFont( element.getFont() );
        // "rtl" is passed for a right-to-left box or a right float, otherwise null.
        final String direction = isRtl() || (element.getFloatSide() == CssStyle.FloatSide.Right) ? "rtl" : null;

        // Pending-break path: draws the control as a form field and returns before the scrollbar
        // and base paint.
        if ( renderer.hasPendingBreak() )
            {
            final CssKeyword readOnly = element.getStyle().getCssName( "readonly" );
            final CssKeyword name = element.getStyle().getCssName( "name" );
            // Pushes two boxes here and at the offset below, plus one more for absolute
            // positioning; the pops at the end of this branch match that count.
            renderer.pushBox( new FloatPoint( x, getFreeSpaceHeight() ) );
            
            final boolean absolutelyPositioned = isAbsolutelyPositioned();
            if (absolutelyPositioned) {
            	// These locals shadow the field x; left and top both resolve against
            	// availableWidth.
            	int x = element.getStyle().getLength( "left" ).resolveInt( availableWidth, element );
            	int y = element.getStyle().getLength( "top" ).resolveInt( availableWidth, element );
            	renderer.pushBox( new FloatPoint( x, y ) );
            }
            
            // move to the box offset
            renderer.pushBox( offset );
            
            paint( renderer );
            paintBorders( renderer );            
            final FloatPoint position = renderer.getPosition();
            // The control rectangle starts 1.5 inside the outer border edge and is 2.5 smaller
            // than box plus insets; position x 100, left inset 3, width 180 and insets 3 and 3 give
            // x 98.5 and width 183.5.
            final Bounds fieldBounds = new Bounds(
                position.getX() - ( getPaddingLeft( contentWidth ) - 1.5f ),
                position.getY() - ( getPaddingTop( contentWidth ) - 1.5f ),
                this.contentWidth + getPaddingLeft( contentWidth ) + getPaddingRight( contentWidth ) - 2.5f,
                this.resolvedHeight + getPaddingTop( contentWidth ) + getPaddingBottom( contentWidth ) - 2.5f );

            // 0 is left, 1 center, 2 right. Center is tested first, so it wins over a right float;
            // a right float otherwise forces right alignment.
            int halign = 0;
            if ( element.getTextAlign() == CssStyle.TextAlign.Center )
                {
                halign = 1;
                }
            else if ( element.getTextAlign() == CssStyle.TextAlign.Right || (element.getFloatSide() == CssStyle.FloatSide.Right) )
                {
                halign = 2;
                }

            // A font-family set on this box itself takes precedence over the name of the element's
            // resolved font.
            String font = getStyle().getOwnStringOr( "font-family", null );
            if ( font == null )
                {
                font = element.getFont().getFontName();
                }
            
            // readOnly != null passes true whenever the readonly property resolves to any keyword,
            // and a missing name is passed as null.
            renderer.drawFormField(
                element, 7, fieldBounds, element.getText(),
                name == null ? null : name.toString(), false, null, false,
                readOnly != null, 0,
                halign,
                font,
                element == null ? 0.0f : element.getFontSizeValue(), element.getContext().getEncodingPattern(),
                getTitle( ( LayoutState )renderer ), getLanguage(), direction );
            renderer.popBox();
            renderer.popBox();
            if ( absolutelyPositioned )
	            {
	            //pop out of position
	            renderer.popBox();
	            }
            return LineBreakResult.OK;
            }

        // The scrollbar is drawn only when the last computed width is positive.
        if ( scrollbarWidth > 0 )
            {
            renderer.pushBox( offset );
            final boolean transformed = applyTransform( renderer );
            // Vertical shift is the row's ascent minus this box's baseline offset, or 0 before a
            // container row is set.
            renderer.pushBox( new FloatPoint( x, border == null ? 0.0f : border.ascent - getBaselineOffset( renderer ) ) );
            final FloatPoint position = renderer.getPosition();
            final TextAreaElement textArea = ( TextAreaElement )element;
            final RgbaColor color = element.getStyle().getColor( "color", null );
            // keep the current color to restore it at the end
            final RgbaColor fillColor = renderer.getColor();
            if ( color != null )
                {
                renderer.setColor( color );
                }

            final float p_availableWidth = contentWidth;
            final int left = ( int )position.getX();
            final int top = ( int )position.getY();
            final int lineHeight = ( int )textArea.getLineHeight();

            // Example: line height 16 gives dd = max(2, 4) = 4 and diam = (16 - 8) >> 1 << 1 = 8;
            // the shifts round diam down to even, so line height 15 gives dd 3 and diam 8.
            final int dd = Math.max( 2, lineHeight / 4 );
            final int diam = lineHeight - 2 * dd >> 1 << 1;
            // A right float puts the arrows at x 0; otherwise they go near the right edge, e.g.
            // width 182, diam 8, dd 4 and right padding 2 give 182 - 8 - 4 - 1 + 2 = 171.
            final int rightShift = (element.getFloatSide() == CssStyle.FloatSide.Right) ? 0
                    : ( int )contentWidth - diam - dd - 1 + getPaddingRight( p_availableWidth );
            final int above = dd / 2 + diam / 4;
            RgbaColor bgColor = new RgbaColor( nearWhiteColor );
            RgbaColor fgColor = new RgbaColor( dimGrayColor );
            // Style colors override the defaults only when those properties are set.
            bgColor = element.getStyle().getColor( "scrollbar-highlight-color", bgColor );
            fgColor = element.getStyle().getColor( "scrollbar-arrow-color", fgColor );
            renderer.setColor( bgColor );
            // The strip is one scrollbar width wide and spans the resolved height plus top and
            // bottom padding. In right-to-left it starts at the left padding edge, otherwise at
            // contentWidth minus line height plus right padding.
            renderer.fillRect(
                left + ( element.getStyle().isRightToLeft() ? -getPaddingLeft( p_availableWidth ) :
                             ( int )contentWidth - ( int )textArea.getLineHeight() + getPaddingRight( p_availableWidth ) ),
                top - getPaddingTop( p_availableWidth ),
                scrollbarWidth, resolvedHeight + getPaddingTop( p_availableWidth ) + getPaddingBottom( p_availableWidth ) );

            // Antialiasing is switched on for the arrows; the previous hint is kept and restored
            // after both are filled.
            final Object hint = renderer.getHint( RenderingHints.KEY_ANTIALIASING );
            renderer.setHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            renderer.setColor( fgColor );
            renderer.setColor( fgColor );
            renderer.setStroke( new BasicStroke( diam / 12F ) );
            // Up arrow points: with rightShift 171, diam 8 and above 2 + 8 / 4 = 4, they are (171,
            // 8), (175, 4), (179, 8), apex on top.
            final int[] x = new int[] { rightShift, diam / 2 + rightShift, diam + rightShift };
            final int[] y = new int[] { diam / 2 + above, above, diam / 2 + above };
            final float strokeWidth = getBorderLeft( p_availableWidth );
            final BasicStroke stroke = new BasicStroke( strokeWidth );

            renderer.setStroke( stroke );
            GeneralPath shape = new GeneralPath( GeneralPath.WIND_EVEN_ODD, x.length );
            shape.moveTo( left + x[ 0 ], top + y[ 0 ] );
            for ( int i = 1; i < x.length; i++ )
                {
                shape.lineTo( left + x[ i ], top + y[ i ] );
                }
            renderer.fillShape( shape );

            // Down arrow mirrors the up arrow with its apex below. Example: height 36, dd 4, diam
            // 8 give bottomY 36 - 2 - 6 - 1 = 27 and points at y 27, 31, 27.
            final int bottomY = this.resolvedHeight - dd / 2 - ( diam * 3 / 4 ) - 1;
            final int[] yBottom = new int[] { bottomY, diam / 2 + bottomY, bottomY };
            shape = new GeneralPath( GeneralPath.WIND_EVEN_ODD, x.length );
            shape.moveTo( left + x[ 0 ], top + yBottom[ 0 ] );
            for (int q = 1; q < x.length; q++)
                {
                shape.lineTo( left + x[ q ], top + yBottom[ q ] );
                }
            renderer.fillShape( shape );
            // Restores the hint, a 1-unit stroke and the color saved before the scrollbar, so the
            // base paint starts from the earlier state.
            renderer.setHint( RenderingHints.KEY_ANTIALIASING, hint );
            renderer.setStroke( new BasicStroke( 1 ) );
            renderer.setColor( fillColor );
            // Balances the two setPosition calls in this branch; the transform is undone between
            // the two restores.
            renderer.popBox();
            if (transformed) {
            	restoreGraphics(renderer);
            }
            renderer.popBox();
            }

        // The base paint runs on the non-form-field path after any scrollbar has been drawn.
        super.paint();
        return LineBreakResult.OK;
        }

    // ---------------------------------------------------------------
    @Override
    public int getBaselineOffset( LayoutState renderer )
        {
        // The baseline sits at the bottom of the box, top offset plus resolved height; the
        // renderer argument is not used here.
        return computeTopOffset( contentWidth ) + getResolvedHeight();
        }

    // ---------------------------------------------------------------
    @Override
    public float getOuterWidth()
        {
        // Reports contentWidth, which already includes the scrollbar and horizontal spacing added
        // in layout.
        return this.contentWidth;
        }

    // ---------------------------------------------------------------
    @Override
    public float getOffset()
        {
        return this.x;
        }

    // ---------------------------------------------------------------
    @Override
    public void setOffsetX( final float x )
        {
        this.x = x;
        }

    // ---------------------------------------------------------------
    @Override
    public void setContainer( RowBox container )
        {
        // The container row is kept in the border field; paint and toTreeString read its ascent
        // for the vertical position.
        this.border = container;
        }

    // ---------------------------------------------------------------
    @Override
    public StringBuilder toTreeString( final int detail, final int indent )
        {
        final StringBuilder indentation = indent( indent );
        final StringBuilder out    = new StringBuilder( indentation );
        out.append( "<" )
            .append( element == null ? "anonymous" : element.getTagName() );
        // Coordinates are printed only when detail exceeds 4; that path needs a containing
        // block to be set.
        if ( detail > 4 )
            {
            // Printed y follows the paint offset: offset y plus the row ascent minus the baseline
            // offset.
            out.append( "> " )
                .append( offset.getX() + this.x )
                .append( ", " )
                .append( offset.getY() + border.ascent - getBaselineOffset( null ) )
                .append( " <-" )
                .append( ( int )this.contentWidth )
                .append( "x" )
                .append( this.resolvedHeight )
                .append( "->\n" );
            }
        else
            {
            out.append( ">\n" );
            }
        return out;
        }

    // ---------------------------------------------------------------
    }
