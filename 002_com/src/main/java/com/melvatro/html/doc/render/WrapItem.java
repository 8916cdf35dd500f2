/*
 * Measures, lays out and paints one form control bound to a FormElement node: text, password,
 * textarea, submit, reset, button, radio, checkbox or hidden input. layout works out a content
 * width from the size attribute or the label text and passes it to layoutText and then
 * applyLayout. It caches that width so that repeated passes at the same width return early.
 * setLayoutWidth wraps layout in a temporary Pagination that it pushes onto the page's layout
 * stack. getEmptyResult reads the inherited innerWidth, outerWidth and positionX that layout left
 * behind, and paints either bracketed text or shapes plus a drawElement record.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.FormElement;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.ImageRenderer;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.AttachmentSpec;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.parser.ElementKind;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * A leaf in the render tree: getChildCount returns 0 and unwrap returns null, so nothing is ever
 * laid out beneath it.
 */
public final  class WrapItem extends LayoutBox implements Layoutable {

    /**
     * Outline color for the radio oval and the checkbox square; FILL_COLOR below paints the radio
     * dot and the check mark.
     */
    private final static RgbaColor BORDER_COLOR = new RgbaColor(105,105,105);

    private final static RgbaColor FILL_COLOR = new RgbaColor(0,0,0);

    /**
     * Set only through setWidth. It is returned as the minimum width, used as the x position for
     * plain-text output and in the tree dump, and passed to resolveLength when painting.
     */
    private float width;

    // -163840 marks the width as not yet computed
    float cachedWidth = -163840.0f;

    /**
     * Records the pass of the most recent layout call that got past the cache check.
     */
    ElementRenderer.WidthPass lastPass = null;

    public WrapItem( Element node ) {
        super( node );
    }

    /**
     * Hidden inputs take no horizontal space; every other type uses the inherited rule.
     */
    @Override
    public int getHorizontalSpace( float w ) {
        FormElement fe = (FormElement)this.node;
        if( isHidden() ) {
            return 0;
        }
        return super.getHorizontalSpace( w );
    }

    /**
     * Same hidden-input rule as getHorizontalSpace, applied to the box space.
     */
    @Override
    protected int getBoxSpace( float w ) {
        FormElement fe = (FormElement)this.node;
        if( isHidden() ) {
            return 0;
        }
        return super.getBoxSpace( w );
    }

    @Override
    public int getPreferredHeight( float width ) {
        return computeHeight( width ) + getHorizontalSpace( width );
    }

    /**
     * Builds the measure from content first, then lets CSS lengths override it. For example,
     * size="20" with a 7px "W" gives 140 plus horizontal space; a fixed width of 100px then
     * replaces that with 100, and a min-width of 120px raises it back to 120. Percentage width and
     * min-width are ignored in the first two checks.
     */
    @Override
    public int computeHeight( float width ) {
        FormElement fe = (FormElement)this.node;
        if( isHidden() ) {
            return 0;
        }
        int h = 0;

        if( fe.getInputType() == CssKeyword.TEXT
                || fe.getInputType() == CssKeyword.PASSWORD
                || fe.getInputType() == CssKeyword.TEXTAREA
                ) {
            h = Math.max( h, fe.getAttributes().getInteger( "size", 11 ) * (int)node.getFont().stringWidth( "W", getRenderContext().getFontRenderContext() ) + getHorizontalSpace( availableWidth ) );
        }

        if( fe.getInputType() == CssKeyword.SUBMIT ) {
            h = Math.max( h, (int)node.getFont().stringWidth( getValueText(), getRenderContext().getFontRenderContext() ) + getHorizontalSpace( availableWidth ) );
        }

        // Radios and checkboxes that got no measure from the steps above fall back to 12.
        if( h == 0 && (fe.getInputType() == CssKeyword.RADIO || fe.getInputType() == CssKeyword.CHECKBOX) ) {
            h = 12;
        }

        Length l = getWidthLength();
        if( !l.isAuto() )
            if( !l.isPercentage() )
                h = l.toPixels( width, node );

        l = getMinWidthLength();
        if( !l.isAuto() )
            if( !l.isPercentage() )
                h = Math.max( h, l.toPixels( width, node ) );

        // Under a fixed width, the width length is applied even when it is a percentage, but it
        // can only raise h.
        if( hasFixedWidth() ) {
            l = getWidthLength();
            if( !l.isAuto() )
                h = Math.max( h, l.toPixels( width, node ) );
        }

        return h;
    }

    @Override
    public int getActualHeight( float width ) throws ForcedTerminationException {
        FormElement fe = (FormElement)this.node;
        if( isHidden() ) {
            return 0;
        }
        return super.getActualHeight( width );
    }


    /**
     * Runs a Stretch layout inside a fresh Pagination sized from the owner's page height and the
     * given width. The finally block closes that context, restores the previous one and resets the
     * stack's current entry even when layout throws, so the caller's context is never left
     * replaced.
     */
    @Override
    public void setLayoutWidth( float lw ) throws ForcedTerminationException {
        float availHeight = node.getOwnerHeight().getPageHeight();
        Pagination prevDummy = getRenderContext();
        Pagination lc = new Pagination( null, null, 32767.0f, availHeight, true );

        getPageContext().getLayoutStack().setCurrent( lc );
        lc.setWidth( lw );
        try {
            layout( ElementRenderer.WidthPass.Stretch );
        } finally {
            lc.close();
            restoreContext( prevDummy, lc );
            getPageContext().getLayoutStack().setCurrent( prevDummy );
        }
    }

    @Override
    public RenderResult layout( ElementRenderer.WidthPass pass ) {
        Pagination ctx = getRenderContext();

        // The width is truncated to a whole number before it is stored, so the cache compares
        // whole pixels only.
        float contentWidth = (int)ctx.getWidth();
        // Skips all work when the width matches the last computed one. The Special, ApplyComputed
        // and AlignPercentual passes always recompute.
        if( contentWidth == this.cachedWidth
                && pass != ElementRenderer.WidthPass.Special
                && pass != ElementRenderer.WidthPass.ApplyComputed
                && pass != ElementRenderer.WidthPass.AlignPercentual
                ) {
            return RenderResult.DONE;
        }

        // A MinWidth pass resets the cache to the sentinel. As a result, a later pass at the same
        // width, for example a Stretch at 300 after a MinWidth at 300, still lays out again.
        if( pass != ElementRenderer.WidthPass.MinWidth )
            this.cachedWidth = contentWidth;
        else
            this.cachedWidth = -163840.0f;

        this.lastPass = pass;
        this.availableWidth = (int)ctx.getWidth();
        this.availableHeight = (int)ctx.getHeight();

        // borderSize keeps the left and top offsets that painting later feeds to the renderer.
        this.borderSize = new Point2( getLeftOffset( availableWidth ), getTopOffset( (float)availableWidth ) );

        FormElement fe = (FormElement)this.node;

        // Hidden inputs get zero sizes and return before any measuring.
        if( isHidden() ) {
            this.innerWidth = 0;
            this.outerWidth = 0;
            this.positionX = 0;
            return RenderResult.DONE;
        }

        if( fe.getInputType() == CssKeyword.RADIO || fe.getInputType() == CssKeyword.CHECKBOX ) {
            this.innerWidth = Math.max( 1.0f, this.innerWidth );
        }

        float contentW = 0;
        float itemH = node.getLineHeight();

        // Text-like fields are as wide as size times the width of "W", plus horizontal space,
        // capped by a non-auto CSS width. For example, size 11 with a 9px "W" and 6px of space
        // gives 105; a width of 80px cuts that to 80.
        if( fe.getInputType() == CssKeyword.TEXT
                || fe.getInputType() == CssKeyword.PASSWORD
                || fe.getInputType() == CssKeyword.TEXTAREA

                ) {
            contentW = fe.getAttributes().getInteger( "size", 11 ) * (int)node.getFont().stringWidth( "W", ctx.getFontRenderContext() );
            contentW += getHorizontalSpace( availableWidth );
            Length l = getWidthLength();
            if( !l.isAuto() ) {
                float fltW = l.resolve( availableWidth, node );
                if( contentW > fltW )
                    contentW = fltW;
            }
        }

        // For reset, submit and button, the label's pixel width replaces whatever was measured
        // above. A button without a value gets the empty string and so measures 0.
        String text = getValueText();

        if( isHidden() ) {
            itemH = 0;
        } else if( text != null ) {
                contentW = fe.getFont().stringWidth( text, ctx.getFontRenderContext() );
        }

        // A radio or checkbox with no measured width falls back to 12, matching the fallback in
        // computeHeight.
        if( contentW == 0 && (fe.getInputType() == CssKeyword.RADIO || fe.getInputType() == CssKeyword.CHECKBOX) ) {
            contentW = 12;
        }

        // layoutText places the measured box in the context, and applyLayout then commits it; the
        // layoutText result is what the caller receives.
        RenderResult result = layoutText( ctx, contentW, itemH, true );

        applyLayout( ctx );

        return result;
    }

    /**
     * Returns the label for push-button types: the value attribute, or "Reset", "Submit Query" or
     * the empty string by default. It returns null for every other type, and callers use that null
     * to tell input fields from labelled buttons.
     */
    public String getValueText() {
        String text = null;

        FormElement fe = (FormElement)this.node;

        if( fe.getInputType() == CssKeyword.RESET ) {
            text = fe.getAttributes().getString( "value", "Reset" );
        }

        if( fe.getInputType() == CssKeyword.SUBMIT ) {
            text = fe.getAttributes().getString( "value", "Submit Query" );
        }

        if( fe.getInputType() == CssKeyword.BUTTON ) {
            text = fe.getAttributes().getString( "value", "" );
        }
        return text;
    }

    /**
     * Only hidden inputs allow a break inside them.
     */
    @Override
    public boolean canBreakInside() throws IOException {
        return isHidden();
    }

    /**
     * Paints the control. A non-null placeHolder, meaning a button label, sends buttons down the
     * same path as text fields, where the label is drawn instead of the value.
     */
    @Override
    public RenderResult getEmptyResult() {
        FormElement fe = (FormElement)this.node;
        BaseRenderer2 renderer = (BaseRenderer2)getRenderContext();

        CssKeyword name = node.getAttributes().getCssName( "name" );
        String text = getValueText();

        RgbaColor color = node.getAttributes().getColor( "color", RgbaColor.fromRgb( 0x000000 ) );

        String value =  normalizeValue(node.getAttributes().getString("value",""));
        String placeHolder = normalizeValue(text);

        // Plain-text renderers get a text picture of the control, drawn at x = width. A text field
        // with size 5 and value "ab" pads the value to five characters and yields "[ ab    ]".
        // Radios become "( ) " or a bullet inside parentheses, and checkboxes become "[ ] " or
        // "[x] ". Any other type draws nothing. This branch returns before any restoreState call.
        if( renderer.isPlainText() ) {
            renderer.setShadowStyle( this.getPageContext().getDefaultStyle(), false );

            String out = null;

            if( fe.getInputType() == CssKeyword.TEXT || fe.getInputType() == CssKeyword.PASSWORD || fe.getInputType() == CssKeyword.TEXTAREA || placeHolder != null ) {
                int size = node.getAttributes().getInteger( "size", -1 );

                // An empty value is drawn as one space, with size capped at 20.
                if( value == null || value.length() == 0 ) {
                    value = " ";
                    if( size > 20 )
                        size = 20;
                }

                out = "[ ";

                // Passwords show one bullet per character, then spaces until the count reaches
                // size+1. For example, value "abc" with size 5 gives three bullets and three
                // spaces.
                if( fe.getInputType() == CssKeyword.PASSWORD ) {
                    int i;
                    for( i = 0; i < value.length(); i++ ) {
                        out += '\u2022';
                    }
                    if( size > 0 ) {
                        if( size > i )
                            for( ; i < size + 1; i++ ) {
                                out += " ";
                            }
                    }
                } else {
                    if( placeHolder != null )
                        out += placeHolder;
                    else {
                        if( size > 0 ) {
                            if( size > value.length() )
                                for( int i = value.length(); i < size; i++ ) {
                                    value += " ";
                                }
                        }
                        out += value;
                    }
                }

                out += " ]";
            } else {
                if( fe.getInputType() == CssKeyword.RADIO ) {
                    out = "(";

                    if( fe.isChecked() )
                        out += '\u2022';
                    else
                        out += " ";

                    out += ") ";
                } else if( fe.getInputType() == CssKeyword.CHECKBOX ) {
                    out = "[";

                    if( fe.isChecked() )
                        out += "x";
                    else
                        out += " ";

                    out += "] ";
                }
            }

            if( out != null ) {
                renderer.setColor( color );
                renderer.setFont( node.getFont() );
                renderer.drawTextAt( out, this.width, 0 );
            }
            return RenderResult.DONE;
        }


        // Hidden inputs paint nothing visible. They only emit a zero-sized drawElement record,
        // with a fixed fallback name when the name attribute is absent, and return before
        // restoreState.
        if( isHidden() ) {
            AttachmentSpec attSpec = new AttachmentSpec( 0, 0, 0, 0 );

            renderer.drawElement( node, 0, attSpec, value != null ? value : "", name != null ? name.toString() : "ABCD", false, null, false, true, 0, 0, node.getOwnerHeight().getDefaultFontFamily(), node == null ? 0 : node.getFontSize(), node.getOwnerHeight().getFormContext(), getTitle( (Pagination) renderer ), getLanguage(), null );

            return RenderResult.DONE;
        }


        renderer.resolveLength( this.borderSize );
        // With no parent, the second coordinate is 0; otherwise it is the parent's used height
        // minus this box's border spacing.
        renderer.resolveLength( new Point2( width, parent == null ? 0 : parent.usedHeight - getBorderSpacing( renderer ) ) );

        // The overlay check happens before painting; drawOverlay runs only after the box is
        // popped.
        boolean shouldResetClip = hasOverlay( renderer );
        Point2 pos = renderer.getPosition();

        RgbaColor savedColor = renderer.getColor();

        CssKeyword readonlyName = node.getAttributes().getCssName( "readonly" );

        String tooltip = null;
        // A box is pushed only for visible controls and popped at the end. Otherwise tooltip stays
        // null and is passed that way to drawElement.
        boolean pushedBox = isVisibleFor( renderer );
        if( pushedBox ) {
            tooltip = getTitle( (Pagination)renderer );
            renderer.pushBox( tooltip, this.getOuterWidth(), getPositionX2(), getLanguage(), null );
        }

        if( fe.getInputType() == CssKeyword.TEXT || fe.getInputType() == CssKeyword.PASSWORD || fe.getInputType() == CssKeyword.TEXTAREA || placeHolder != null ) {

            // A text field wider than its container is shrunk by the overflow on both widths. For
            // example, an outer width of 200 in a container with an inner width of 150 loses 50.
            // Labelled buttons are never shrunk.
            if( this.getContainer().innerWidth < this.getOuterWidth() && placeHolder == null ) {
                float diff = this.getOuterWidth() - this.getContainer().innerWidth;
                this.outerWidth -= diff;
                this.innerWidth -= ( diff );
            }
            paintBackground( renderer );

            // inner text
            renderer.setColor( color );

            String outText = placeHolder != null ? placeHolder : value;

            int ascent = (int)fe.getFont().getAscent( renderer.getFontRenderContext() );
            // Centers the baseline vertically. With positionX 24, line height 16 and ascent 12, dy
            // = (24 - 16 - 1) / 2 + 12 = 15. getBorderSpacing uses the same formula, so the two
            // must stay in step.
            int dy = ( positionX - (int)( fe.getLineHeight() + 0.5f ) - 1 ) / 2 + ascent;

            renderer.setFont( node.getFont() );
            // When the renderer produces form fields, password text is dropped so that only the
            // field shows it; otherwise each character is masked with a bullet.
            if( fe.getInputType() == CssKeyword.PASSWORD ) {
                if( renderer.hasFormFields() ) {
                    outText = null;
                } else {
                    String pass = "";
                    for( int i = 0; i < outText.length(); i++ )
                        pass += '\u2022';
                    outText = pass;
                }
            }

            // Clips to the content box so that long text cannot spill over the border. The clip is
            // restored before drawBorder.
            renderer.saveClip();
            renderer.setClipRect( (int)pos.getX(), (int)pos.getY(), (int)getContentWidth(), this.getPositionX() );

            // Text is drawn only when there are no form fields, or for button types, which keep
            // their label either way. With a content width of 100 and text 60 wide, centering
            // offsets by 20 and right or RTL alignment by 40.
            if( !renderer.hasFormFields() || fe.getInputType() == CssKeyword.SUBMIT || fe.getInputType() == CssKeyword.BUTTON || fe.getInputType() == CssKeyword.RESET ) {
                float offset = 0.0f;
                if( node.getTextAlign() == CssStyle.TextAlign.Center ) {
                    offset = ( getContentWidth() - node.getFont().stringWidth( outText, renderer.getFontRenderContext() ) ) / 2.0f;
                } else if( node.getTextAlign() == CssStyle.TextAlign.Right || node.isRtl() ) {
                    offset = getContentWidth() - node.getFont().stringWidth( outText, renderer.getFontRenderContext() );
                }

                renderer.drawText( outText, (int)(pos.getX() + offset), (int)pos.getY() + dy );
            }

            // restore clipping
            renderer.restoreClip();
            drawBorder( renderer );

            // Buttons, picked by element kind, and labelled controls emit no drawElement record;
            // only editable fields do.
            if( node.getKind() == ElementKind.BUTTON || placeHolder != null )
                ;
            else {

                float _borderWidth = this.innerWidth;

                // The attachment rectangle is the content box grown by its padding, then inset by
                // 1px on each side, which is why 2 is subtracted from each size. Padding is
                // resolved against innerWidth.
                AttachmentSpec attSpec = new AttachmentSpec(
                        pos.getX() - getPaddingLeft( _borderWidth ) + 1,
                        pos.getY() - getPaddingTop( _borderWidth ) + 1,
                        this.innerWidth + getPaddingLeft( _borderWidth ) + getPaddingRight( _borderWidth ) - 2,
                        this.positionX + getPaddingTop( _borderWidth ) + getPaddingBottom( _borderWidth ) -2
                );

                // Alignment codes follow the same choice as the text offset above: 0 for left, 1
                // for center, 2 for right or RTL.
                int align = 0;

                if( node.getTextAlign() == CssStyle.TextAlign.Center ) {
                    align = 1;
                } else if( node.getTextAlign() == CssStyle.TextAlign.Right || node.isRtl() ) {
                    align = 2;
                }

                String _value = formatValue( normalizeValue(value) );

                // Uses the style's font-family when it is set, and falls back to the document
                // default.
                String fontName = getStyle().getProperty( "font-family", null );
                if( fontName == null )
                    fontName = this.node.getOwnerHeight().getDefaultFontFamily();

                renderer.drawElement( node,
                    fe.getInputType() == CssKeyword.TEXTAREA
                            ?
                                14
                            :
                                fe.getInputType() == CssKeyword.PASSWORD
                                ?
                                    5

                                :
                                    0,
                    attSpec,
                    _value != null ? _value : "",
                    name != null ? name.toString() : null,
                    fe.isChecked(),
                    null,
                    false,

                    readonlyName != null,

                    0,
                    align,
                    fontName,
                    node == null ? 0 : node.getFontSize(),
                    this.node.getOwnerHeight().getFormContext(), tooltip, getLanguage(), null );
            }
        } else if( fe.getInputType() == CssKeyword.RADIO ) {

            // Antialiasing is switched on for the radio and the previous hint is restored after
            // drawing.
            Object aaOld = renderer.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
            renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // The radio's side is positionX and its pen is a tenth of that, but at least 1. For
            // example, 14 gives 1.4 and 8 gives 1.
            float size = this.positionX;
            float penWidth = size / 10.0f;

            if( penWidth < 1.0f )
                penWidth = 1.0f;

            renderer.setStroke( new BasicStroke( penWidth ) );

            {
                // The background is filled only when the color is set and not fully transparent;
                // it is shifted by half a pen to sit inside the stroke.
                RgbaColor bgColor = node.getAttributes().getColorIfSet( "background-color", RgbaColor.getNamedColor( "white" ) );
                if( bgColor != null && bgColor.alpha > 0 ) {
                    renderer.setColor( bgColor );
                    renderer.fillOval( pos.getX() + penWidth / 2.0f, pos.getY() + penWidth / 2.0f, size, size );
                }
            }

            renderer.setColor( BORDER_COLOR );
            renderer.strokeOval( pos.getX(), pos.getY(), size, size );
            // The checked dot is drawn only when the renderer has no form fields. On an
            // ImageRenderer the inset steps with size: 0 below 8, 3 below 20, 4 below 32,
            // otherwise two pens. So positionX 16 gives an 11px dot (16 - 6 + 1). Other renderers
            // inset by 2.5 pens, so size 20 with pen 2 gives a 12px dot.
            if( fe.isChecked() && !renderer.hasFormFields() ) {
                renderer.setColor( FILL_COLOR );
                if( renderer instanceof ImageRenderer ) {
                    int offs = -1;
                    if( this.positionX < 8 )
                        offs = 0;
                    else {
                        if ( this.positionX < 20 )
                            offs = 3;
                        else {
                            if ( this.positionX < 32 )
                                offs = 4;
                            else
                                offs = (int)penWidth * 2;
                        }
                    }

                    renderer.fillOval((int)(pos.getX() + offs),(int)(pos.getY()+offs), size-2*offs + 1f, size-2*offs + 1f );
                } else {
                    renderer.fillOval( pos.getX() + penWidth / 2 + 2 * penWidth, pos.getY() + penWidth / 2 + 2 * penWidth, size - 4 * penWidth, size - 4 * penWidth );
                }
            }
            renderer.setStroke( new BasicStroke( 1.0f ) );

            renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, aaOld );
            // The attachment is 1.4 larger than the oval so that it also covers the stroke.
            AttachmentSpec attSpec = new AttachmentSpec( pos.getX(), pos.getY(), size + 1.4f, size + 1.4f );

            renderer.drawElement( node, 3,
                    attSpec,
                    value != null ? value : "",
                    name != null ? name.toString() : null,
                    fe.isChecked(),

                    null,
                    false,
                    readonlyName != null,

                    0,
                    0,
                    node.getOwnerHeight().getDefaultFontFamily(),
                    node == null ? 0 : node.getFontSize(),
                    this.node.getOwnerHeight().getFormContext(), tooltip, getLanguage(), null );
        } else if( fe.getInputType() == CssKeyword.CHECKBOX ) {
            {
                RgbaColor bgColor = node.getAttributes().getColorIfSet( "background-color", RgbaColor.getNamedColor( "white" ) );
                if( bgColor != null && bgColor.alpha > 0 ) {
                    renderer.setColor( bgColor );
                    // positionX/28 is integer division, so the fill is offset only for boxes of 28
                    // or more.
                    renderer.fillRect( (int)(pos.getX() + this.positionX / 28), (int)(pos.getY() + this.positionX / 28), this.positionX, this.positionX );
                }
                renderer.setColor( BORDER_COLOR );
                renderer.setStroke( new BasicStroke( this.positionX / 14.0f ) );
                renderer.drawStrokedRect( (int)pos.getX(), (int)pos.getY(), positionX, positionX );
                if( fe.isChecked() && !renderer.hasFormFields() ) {
                    Object aaOld = renderer.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
                    renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                    renderer.setColor( FILL_COLOR );
                    renderer.setStroke( new BasicStroke( this.positionX / 8f ) );

                    // check mark
                    renderer.setPaintColor( FILL_COLOR );
                    int x0 = (int)(pos.getX());
                    int y0 = (int)(pos.getY());
                    // The check mark runs through the points (1/4, 1/2), (5/12, 2/3) and (3/4,
                    // 1/4) of the side. For positionX 12 these are (3,6), (5,8) and (9,3) from the
                    // box corner.
                    int xx[] = new int[]{ this.positionX / 4,this.positionX * 5 / 12, this.positionX * 3 / 4 };
                    int yy[] = new int[]{ this.positionX / 2,this.positionX * 2 / 3, this.positionX / 4 };
                    GeneralPath pp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xx.length);
                    pp.moveTo(x0+xx[0], y0+yy[0]);
                    for(int i = 1; i < xx.length; i++) {
                        pp.lineTo(x0 + xx[i], y0 + yy[i]);
                    }
                    renderer.drawShape(pp);

                    renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, aaOld );
                    renderer.setStroke( new BasicStroke( 1.0f ) );
                }
            }
            // The attachment is one pixel larger than the box, to cover the outline.
            AttachmentSpec attSpec = new AttachmentSpec( pos.getX(), pos.getY(), positionX + 1, positionX + 1 );
            renderer.drawElement( node, 4,
                    attSpec,
                    value != null ? value : "",
                    name != null ? name.toString() : null,
                    fe.isChecked(),

                    null,
                    false,
                    readonlyName != null,

                    0,
                    0,
                    node.getOwnerHeight().getDefaultFontFamily(),
                    node == null ? 0 : node.getFontSize(),
                    this.node.getOwnerHeight().getFormContext(), tooltip, getLanguage(), null );
        }
        // Undoes painting state in reverse order: color, pushed box, then overlay.
        renderer.setColor( savedColor );
        if( pushedBox )
            renderer.popBox();
        if( shouldResetClip )
            drawOverlay( renderer );
        renderer.restoreState();

        renderer.restoreState();

        return RenderResult.DONE;
    }

    /**
     * Reports the width given through setWidth, not the measured content width.
     */
    @Override
    public float getMinWidth() {
        return this.width;
    }

    /**
     * Distance from the top to the text baseline. For a radio or checkbox it is the top offset
     * plus the whole box side; for other controls it is the same dy used when drawing text.
     * getEmptyResult subtracts this from the parent's used height.
     */
    @Override
    public int getBorderSpacing( Pagination ctx ) {
        if( isHidden() ) {
            return 0;
        }

        FormElement fe = (FormElement)this.node;
        if( fe.getInputType() == CssKeyword.RADIO || fe.getInputType() == CssKeyword.CHECKBOX ) {
            return getTopOffset( this.innerWidth ) + positionX;
        }

        int ascent = (int)fe.getFont().getAscent( ctx.getFontRenderContext() );
        int dy = ( positionX - (int)( fe.getLineHeight() + 0.5f ) - 1 ) / 2 + ascent;

        return getTopOffset( this.innerWidth ) + dy;
    }

    @Override
    public float getContentWidth() {
        return this.innerWidth;
    }

    @Override
    public float getOuterWidth() {
        return this.outerWidth;
    }

    @Override
    public int getPositionX2() {
        if( isHidden() ) {
            return 0;
        }
        return super.getPositionX2();
    }

    @Override
    public ElementRenderer unwrap( ElementRenderer child ) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    /**
     * Above mode 4 the dump adds the position (borderSize x plus width, and y) and the size as
     * innerWidth by positionX.
     */
    @Override
    public StringBuilder toTreeString( int mode, int deep ) {
        StringBuilder indent = createIndent( deep );

        StringBuilder result = new StringBuilder( indent );
        result.append( "<" ).append( node == null ? "anonymous" : (Object)node.getKind() );

        if( mode > 4 )
            result.append( "> " ).append( borderSize.getX() + this.width ).append( ", " ).append( borderSize.getY() )
                    .append( " <-" ).append( (int)this.innerWidth ).append( "x" ).append( positionX ).append( "->\n" );
        else
            result.append( ">\n" );

        return result;
    }

    @Override
    public void setWidth( float givenWidth ) {
        this.width = givenWidth;
    }

    @Override
    public void setParent( FlexContainer parent ) {
        this.parent = parent;
    }

    /**
     * Visible controls report the fixed marker character; otherwise a space.
     */
    @Override
    public char getMarker() {
        return isVisible() ? '\u060c' : ' ';
    }

    /**
     * Hidden depends only on the input type being HIDDEN, not on CSS. Every size getter here
     * returns 0 when this is true.
     */
    public boolean isHidden() {
        FormElement fe = (FormElement)this.node;
        if( fe.getInputType() == CssKeyword.HIDDEN ) {
            return true;
        }
        return false;
    }
}
