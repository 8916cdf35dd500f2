/*
 * Lays out and paints one form input element as an inline box: text, password and textarea fields,
 * reset, submit and button labels, radio buttons, checkboxes, and hidden inputs. computeWidth and
 * render size the control from the "size" value times the width of "W", from the button label, or
 * from a fixed 12 for radio and checkbox, then hand the size to layoutContent. renderBlock later
 * paints on a PageRenderer, either as bracketed text when form rendering is on or as drawn shapes
 * followed by a drawControl call. Hidden inputs report zero for every extent and size. render
 * caches the last width so that repeated passes at the same width return early.
 */
package com.melvatro.html.doc.render;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.render.to.ImageRenderer;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

public final class FormControlRender extends LayoutBox implements Renderer {
    /**
     * Outline colour for radio and checkbox frames; blackColor is used for the checked mark.
     */
    private final static com.melvatro.html.doc.Color2 GRAY_BORDER = new com.melvatro.html.doc.Color2(105, 105, 105);
    private final static com.melvatro.html.doc.Color2 blackColor = new com.melvatro.html.doc.Color2(0, 0, 0);

    private float baseline;

    /**
     * Sentinel meaning no cached width; render resets it after a MinWidth pass so that the next
     * pass always recomputes.
     */
    float cachedWidth = -163840.0F;
    /**
     * Phase given to the most recent render call that got past the width cache.
     */
    Box.LayoutPhase lastState = null;

    public FormControlRender(final com.melvatro.html.doc.elements.Element e) {
        super(e);
    }

    @Override
    public int getHorizontalExtent() throws IOException {
        // Hidden inputs add no padding or border.
        if (isDisplayNone()) return 0;
        return super.getHorizontalExtent();
    }

    @Override
    protected int getVerticalExtent() throws IOException {
        if (isDisplayNone()) return 0;
        return super.getVerticalExtent();
    }

    @Override
    public int getPreferredWidth(final float contextWidth) throws IOException {
        // For text-like and submit types, computeWidth already includes getHorizontalExtent, so
        // the extent is added again on top of that value.
        return computeWidth(contextWidth) + getHorizontalExtent();
    }

    @Override
    public int computeWidth(final float contextWidth) throws IOException {
        final com.melvatro.html.doc.elements.InputElement in = (com.melvatro.html.doc.elements.InputElement) element;
        int w = 0;

        if (isDisplayNone()) {
            return 0;
        }

        // Width is the "size" value (default 11) times the truncated width of "W", plus extent:
        // size 11 with "W" measuring 8.6 gives 11 * 8 = 88 plus extent.
        if (in.getType() == com.melvatro.css.CssDisplay.TEXT || in.getType() == com.melvatro.css.CssDisplay.PASSWORD || in.getType() == com.melvatro.css.CssDisplay.TEXTAREA) {
            w = Math.max(w, in.getDocument().getInt("size", 11) * (int) this.element.getFont().measureWidth("W", getCanvas().isActive()) + getHorizontalExtent());
        }
        // Only submit measures its label here; reset and button types keep w at 0 unless a width
        // spec applies.
        if (in.getType() == com.melvatro.css.CssDisplay.SUBMIT) {
            w = Math.max(w, (int) this.element.getFont().measureWidth(this.getDefaultLabel(), getCanvas().isActive()) + getHorizontalExtent());
        }

        // Radio and checkbox fall back to 12 only when no other rule set a width.
        if (w == 0 && (in.getType() == com.melvatro.css.CssDisplay.RADIO || in.getType() == com.melvatro.css.CssDisplay.CHECKBOX)) {
            w = 12;
        }

        // An explicit width replaces the computed width entirely; min-width can then only raise
        // it.
        SizeSpec spec = getWidthSpec();
        if (!spec.isAuto() && !spec.isUnset())
            w = spec.resolve(contextWidth, element);

        spec = getMinWidthSpec();
        if (!spec.isAuto() && !spec.isUnset())
            w = Math.max(w, spec.resolve(contextWidth, element));

        // Unlike the first check, only auto is excluded here, so an unset width spec is still
        // resolved as a lower bound.
        if (hasWidthFloor()){
            spec = getWidthSpec();
            if (!spec.isAuto())
                w = Math.max(w, spec.resolve(contextWidth, element));
        }

        return w;
    }

    @Override
    public int getMinWidth(final float contextWidth) throws IOException {
        if (isDisplayNone()) {
            return 0;
        }

        return super.getMinWidth(contextWidth);
    }

    @Override
    public void layout(final float width) throws IOException {
        // The render pass runs inside a separate LayoutState limited by Short.MAX_VALUE and the
        // context height, with the given width pushed on it.
        final float height = this.element.getContext().getContextHeight();
        final LayoutState outer = getCanvas();
        final LayoutState box = new LayoutState(outer.melvatro, null, Short.MAX_VALUE, height, true);

        this.getElement().getContext().pushState(box);
        box.pushWidth(width);

        final Box.LayoutPhase state = Box.LayoutPhase.Stretch;

        // The finally block pops the width, merges breaks from the inner state into the outer one,
        // and reinstates the outer state even if render throws.
        try {
            this.render(state);
        } finally {
            box.popWidth();
            mergeBreaks(outer, box);
            this.getElement().getContext().pushState(outer);
        }

    }

    @Override
    public LineBreakResult render(final Box.LayoutPhase state) throws IOException {
        final LayoutState outer = getCanvas();
        // The width is truncated to int before the cache comparison, so fractional width changes
        // do not trigger relayout.
        float width = (int) outer.currentWidth();

        // Skips work when the width is unchanged, except in the Special, ApplyComputed and
        // AlignPercentual phases, which always recompute.
        if (width == cachedWidth && state != Box.LayoutPhase.Special && state != Box.LayoutPhase.ApplyComputed && state != Box.LayoutPhase.AlignPercentual) {
            return LineBreakResult.OK;
        }

        if (state != Box.LayoutPhase.MinWidth) {
            cachedWidth = width;
        } else {
            cachedWidth = -163840.0F;
        }

        lastState = state;

        containerWidth = (int) outer.currentWidth();
        containerHeight = (int) outer.getAvailableWidth();

        // The content offset is taken from the left extent and getExtraWidth.
        offset = new FloatPoint(getLeftExtent(), getExtraWidth());

        final com.melvatro.html.doc.elements.InputElement in = (com.melvatro.html.doc.elements.InputElement) element;

        // Hidden inputs collapse to zero size before any font measuring.
        if (isDisplayNone()) {
            rowIndex = outerSize = 0;
            baseOffset = 0;

            return LineBreakResult.OK;
        }

        // Keeps the box width (getHeight2 returns baseOffset) at least 1 for radio and checkbox.
        if (in.getType() == com.melvatro.css.CssDisplay.RADIO || in.getType() == com.melvatro.css.CssDisplay.CHECKBOX) {
            baseOffset = Math.max(1, baseOffset);
        }

        float w = 0;
        float h = element.getTextHeight();

        if (in.getType() == com.melvatro.css.CssDisplay.TEXT || in.getType() == com.melvatro.css.CssDisplay.PASSWORD || in.getType() == com.melvatro.css.CssDisplay.TEXTAREA) {
            // Same size-times-"W" rule as computeWidth, but capped by the width spec's limit
            // resolved against the container width.
            w = in.getDocument().getInt("size", 11) * (int) this.element.getFont().measureWidth("W", outer.isActive()) + getHorizontalExtent();

            final SizeSpec spec = getWidthSpec();
            if (!spec.isAuto()) {
                final float limit = spec.resolveLimit(containerWidth, element);
                if (w > limit) {
                    w = limit;
                }
            }
        }

        final String defaultLabel = getDefaultLabel();

        if(isDisplayNone()) {
            h = 0;
        } else

        if (defaultLabel != null) {
            // A reset, submit or button label overrides any field width; an empty button value
            // gives 0, and the 12 fallback below applies only to radio and checkbox.
            w = this.element.getFont().measureWidth(defaultLabel, outer.isActive());
        }

        if (w == 0 && (in.getType() == com.melvatro.css.CssDisplay.RADIO || in.getType() == com.melvatro.css.CssDisplay.CHECKBOX)) {
            w = 12;
        }

        // Places the box with the chosen width and the element's text height, then applies
        // page-break handling to the outer state.
        final LineBreakResult result = layoutContent(outer, w, h, true);

        handlePageBreaks(outer);

        return result;
    }

    /**
     * Returns the "value" entry, or a default text, for reset, submit and button types, and null
     * for every other type; renderBlock uses null to tell input fields from label-style controls.
     */
    public String getDefaultLabel() {
        String defaultLabel = null;
        final com.melvatro.html.doc.elements.InputElement in = (com.melvatro.html.doc.elements.InputElement) element;

        if (in.getType() == com.melvatro.css.CssDisplay.RESET) {
            defaultLabel = in.getDocument().getStringOr("value", "Reset");
        }
        if (in.getType() == com.melvatro.css.CssDisplay.SUBMIT) {
            defaultLabel = in.getDocument().getStringOr("value", "Submit Query");
        }
        if (in.getType() == com.melvatro.css.CssDisplay.BUTTON) {
            defaultLabel = in.getDocument().getStringOr("value", "");
        }

        return defaultLabel;
    }

    @Override
    public boolean isPositioned() throws IOException {
        // Reports positioned only for hidden inputs.
        return isDisplayNone();
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        final com.melvatro.html.doc.elements.InputElement in = (com.melvatro.html.doc.elements.InputElement) element;
        // renderBlock requires the canvas to be a PageRenderer; the cast fails otherwise.
        final PageRenderer r = (PageRenderer) getCanvas();
        // Taken from the "name" entry; its string form is what each drawControl call receives.
        final CssDisplay checked = this.element.getDocument().getCssName("name");
        final String defaultLabel = getDefaultLabel();
        final com.melvatro.html.doc.Color2 color = this.element.getDocument().getColor2("color", com.melvatro.html.doc.Color2.ofGray(0));

        String text = transformText(this.element.getDocument().getStringOr("value", ""));
        final String defaultLabelVal = transformText(defaultLabel);

        if (r.isFormRendering()) {
            r.drawPlaceholder(getElement().isPreformatted(), false);
            String newText = null;

            // Only radio and checkbox produce text in this branch; any other type without a label
            // leaves newText null and draws nothing.
            if (in.getType() != com.melvatro.css.CssDisplay.TEXT && in.getType() != com.melvatro.css.CssDisplay.PASSWORD && in.getType() != com.melvatro.css.CssDisplay.TEXTAREA && defaultLabelVal == null) {
                if (in.getType() == com.melvatro.css.CssDisplay.RADIO) {
                    newText = "(";

                    if (in.isChecked()) {
                        newText += '\u2022';
                    } else {
                        newText += " ";
                    }

                    newText += ") ";
                } else if (in.getType() == com.melvatro.css.CssDisplay.CHECKBOX) {
                    newText = "[";

                    if (in.isChecked()) {
                        newText += "x";
                    } else {
                        newText += " ";
                    }

                    newText += "] ";
                }
            } else {
                // A size of -1 means no padding; an empty value becomes a single space, and its
                // padding is capped at 20.
                int sizeMax = this.element.getDocument().getInt("size", -1);

                if (text == null || text.length() == 0) {
                    text = " ";
                    if (sizeMax > 20) {
                        sizeMax = 20;
                    }
                }

                newText = "[ ";

                // Password: one bullet per character, then spaces until i reaches sizeMax + 1. For
                // "abc" with size 5, i runs 3 to 5, so three bullets and three spaces.
                if (in.getType() == com.melvatro.css.CssDisplay.PASSWORD) {
                    int i = 0;

                    for (; i < text.length(); i++) {
                        newText += '\u2022';
                    }

                    if (sizeMax > 0 && sizeMax > i) {
                        for (; i < sizeMax + 1; i++) {
                            newText += " ";
                        }

                    }

                } else {
                    if (defaultLabelVal != null) {
                        newText += defaultLabelVal;
                    } else {
                        // Other fields pad the value to sizeMax characters: "ab" with size 4
                        // becomes "ab  ".
                        if (sizeMax > 0 && sizeMax > text.length()) {
                            for (int i = text.length(); i < sizeMax; i++) {
                                text += " ";
                            }
                        }

                        newText += text;
                    }
                }

                newText += " ]";
            }

            if (newText != null) {
                r.renderElement(color);
                r.setFont(this.element.getFont());

                // baseline holds the value last passed to setWidth and serves as the horizontal
                // draw position.
                r.drawTextAt(newText, baseline, 0);

            }

            return LineBreakResult.OK;
        }
        // Hidden inputs paint nothing but still call drawControl, with zero bounds.
        if(isDisplayNone()) {
            Bounds debug = new Bounds(0,0,0,0);
            r.drawControl(this.element,0, debug, text != null ? text : "", checked != null ? checked.toString() : "ABCD", false, null, false, true, 0, 0, this.element.getContext().getFontFamily(), this.element == null ? 0 : this.element.getWidthValue(), this.element.getContext().getFontSize(), computeOverflowText(r), getLang(), null);
            return LineBreakResult.OK;
        }

        r.setOffset(offset);
        // Replaces the first offset. y is the row's used height minus this control's measure,
        // which bottom-aligns it: usedHeight 20 and measure 14 give y 6. Without a row, y is 0.
        r.setOffset(new FloatPoint(baseline, form == null ? 0 : form.usedHeight - measure(r)));

        // The rotation is popped at the end only if it was pushed here.
        final boolean isRotated = pushRotation(r);
        final FloatPoint point = r.newOffsetBox();
        final com.melvatro.html.doc.Color2 restoreColor = r.currentColor();
        final CssDisplay readonly = this.element.getDocument().getCssName("readonly");

        String onMouseOver = null;
        final boolean overflow = needsOverflowText(r);

        // Overflow text is drawn before the control, and the inline box it opens is finished near
        // the end.
        if (overflow) {
            onMouseOver = computeOverflowText(r);
            r.drawStyledText(onMouseOver, getOuterSize(), getMaxHeight2(), getLang(), null);
        }

        if (in.getType() == com.melvatro.css.CssDisplay.TEXT || in.getType() == com.melvatro.css.CssDisplay.PASSWORD || in.getType() == com.melvatro.css.CssDisplay.TEXTAREA || defaultLabelVal != null) {
            // Input fields wider than the parent's baseOffset shrink outerSize and baseOffset by
            // the difference: outer 120 against a parent of 100 shrinks both by 20.
            if (getParent().baseOffset < getOuterSize() && defaultLabelVal == null) {
                float spaceWidth = getOuterSize() - getParent().baseOffset;

                this.outerSize -= spaceWidth;
                this.baseOffset = this.baseOffset - spaceWidth;
            }

            paintBox(r);

            r.renderElement(color);

            String shownText = defaultLabelVal != null ? defaultLabelVal : text;

            // This local shadows the field. The text y is the ascent plus half of what remains of
            // the row height after the rounded text height, minus 1: ascent 12, row 24, text
            // height 17.6 gives 12 + (24 - 18 - 1) / 2 = 14.
            final int rowIndex = (int) in.getFont().getAscent(r.isActive())
                    // center height
                    + (this.rowIndex - (int) (in.getTextHeight() + 0.5f) - 1) / 2;
            r.setFont(this.element.getFont());

            // Password text is replaced by bullets, or dropped entirely when the renderer is
            // suppressed.
            if (in.getType() == com.melvatro.css.CssDisplay.PASSWORD) {
                if (r.isSuppressed()) {
                    shownText = null;
                } else {
                    String displayText = "";
                    for (int i = 0; i < shownText.length(); i++) {
                        displayText += '\u2022';
                    }

                    shownText = displayText;
                }
            }

            r.saveState();
            // Uses getHeight2 (baseOffset) as the width and the content height as the height;
            // endClip follows the text drawing.
            r.fillRectD((double) (int) point.getX(), (double) (int) point.getY(),
                    (double) (int) getHeight2(),
                    (double) getContentHeight());

            // When suppressed, only submit, button and reset labels still draw their text.
            if (!r.isSuppressed() || in.getType() == com.melvatro.css.CssDisplay.SUBMIT || in.getType() == com.melvatro.css.CssDisplay.BUTTON || in.getType() == com.melvatro.css.CssDisplay.RESET) {
                float hOffset = 0;

                // Centre shifts by half the free width and right or RTL by all of it: a 100-wide
                // box with 40-wide text gives 30 or 60.
                if (this.element.getTextAlign() == com.melvatro.html.doc.CssStyle.TextAlign.Center) {
                    hOffset = (this.getHeight2() - this.element.getFont().measureWidth(shownText, r.isActive())) / 2;
                } else if (this.element.getTextAlign() == com.melvatro.html.doc.CssStyle.TextAlign.Right || this.element.isRtl()) {
                    hOffset = this.getHeight2() - this.element.getFont().measureWidth(shownText, r.isActive());
                }

                r.drawText(shownText, (int) (point.getX() + hOffset), (int) point.getY() + rowIndex);
            }
            r.endClip();

            paintBorder(r);

            // Input fields register a drawControl area inset 1 inside the padding box; al is 0 for
            // left, 1 for centre and 2 for right or RTL.
            if (this.element.getTag() != ElementType.NONE && defaultLabelVal == null) {
                final Bounds b = new Bounds(point.getX() - getPaddingLeft() + 1,
                        point.getY() - getPaddingTop() + 1,
                        baseOffset + getPaddingLeft() + getPaddingRight() - 2,
                        this.rowIndex + getPaddingTop() + getPaddingBottom() - 2);

                int al = 0;

                if (this.element.getTextAlign() == com.melvatro.html.doc.CssStyle.TextAlign.Center) {
                    al = 1;
                } else if (this.element.getTextAlign() == com.melvatro.html.doc.CssStyle.TextAlign.Right || this.element.isRtl()) {
                    al = 2;
                }

                text = clipText(transformText(text));

                // The element's own font-family takes precedence over the inherited one.
                String ownFontFamily = getStyle().getOwnStringOr("font-family", null);
                if (ownFontFamily == null) {
                    ownFontFamily = this.element.getContext().getFontFamily();
                }

                r.drawControl(this.element, in.getType() == com.melvatro.css.CssDisplay.TEXTAREA ? 14 : in.getType() == com.melvatro.css.CssDisplay.PASSWORD ? 5 : 0, b, text != null ? text : "", checked != null ? checked.toString() : null, in.isChecked(), null, false, readonly != null, 0, al, ownFontFamily, this.element == null ? 0 : this.element.getWidthValue(), this.element.getContext().getFontSize(), onMouseOver, getLang(), null);
            }
        } else if (in.getType() == com.melvatro.css.CssDisplay.RADIO) {
            // The previous antialias hint is saved and restored after the radio is drawn.
            final Object state = r.getHint(RenderingHints.KEY_ANTIALIASING);

            r.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // hsz is the field rowIndex, since the shadowing local exists only in the branch
            // above. The stroke is a tenth of it with a minimum of 1: row 13 gives 1.3.
            final float hsz = rowIndex;
            float lineWidth = hsz / 10;

            if (lineWidth < 1f) {
                lineWidth = 1;
            }

            r.setStroke(new BasicStroke(lineWidth));

            final com.melvatro.html.doc.Color2 fill = this.element.getDocument().getColor("background-color", com.melvatro.html.doc.Color2.ofName("white"));
            // Fills only when the background colour exists and is not fully transparent; the
            // default is white.
            if (fill != null && fill.alpha > 0) {
                r.renderElement(fill);
                r.fillRectF(point.getX() + lineWidth / 2, point.getY() + lineWidth / 2, hsz, hsz);
            }

            r.renderElement(GRAY_BORDER);

            r.drawLineF(point.getX(), point.getY(), hsz, hsz);

            if (in.isChecked() && !r.isSuppressed()) {
                r.renderElement(blackColor);

                // For ImageRenderer the dot inset steps with the row size: under 8 gives 0, under
                // 20 gives 3, under 32 gives 4, otherwise twice the line width. Row 16 gives inset
                // 3 and dim 16 - 6 + 1 = 11.
                if (r instanceof ImageRenderer) {
                    int borderWidth = -1;

                    if (rowIndex < 8) {
                        borderWidth = 0;
                    } else if (rowIndex < 20) {
                        borderWidth = 3;
                    } else if (rowIndex < 32) {
                        borderWidth = 4;
                    } else {
                        borderWidth = ((int) lineWidth) * 2;
                    }

                    int x = (int) (point.getX() + borderWidth);
                    int y = (int) (point.getY() + borderWidth);
                    float dim = hsz - 2 * borderWidth + 1;

                    r.fillRectF(x, y, dim, dim);
                } else {
                    // Other renderers inset by 2.5 line widths: hsz 16 with line width 1.6 gives x
                    // + 4 and dim 9.6.
                    float x = point.getX() + lineWidth / 2 + 2.0f * lineWidth;
                    float y = point.getY() + lineWidth / 2 + 2.0f * lineWidth;
                    float dim = hsz - 4.0f * lineWidth;

                    r.fillRectF(x, y, dim, dim);
                }
            }

            // Resets the stroke to 1 and restores the saved hint so that later drawing is
            // unaffected.
            r.setStroke(new BasicStroke(1));
            r.setHint(RenderingHints.KEY_ANTIALIASING, state);

            // The control area is padded by 1.4 beyond the circle size.
            final Bounds b = new Bounds(point.getX(),
                    point.getY(),
                    hsz + 1.4f,
                    hsz + 1.4f);

            r.drawControl(this.element, 3, b, text != null ? text : "", checked != null ? checked.toString() : null, in.isChecked(), null, false, readonly != null, 0, 0, this.element.getContext().getFontFamily(), this.element == null ? 0 : this.element.getWidthValue(), this.element.getContext().getFontSize(), onMouseOver, getLang(), null);
        } else if (in.getType() == com.melvatro.css.CssDisplay.CHECKBOX) {
            final com.melvatro.html.doc.Color2 fill = this.element.getDocument().getColor("background-color", com.melvatro.html.doc.Color2.ofName("white"));
            if (fill != null && fill.alpha > 0) {
                r.renderElement(fill);
                // The fill offset uses integer division, so it is 0 for rows under 28.
                r.drawRectF((int) (point.getX() + rowIndex / 28), (int) (point.getY() + rowIndex / 28), rowIndex, rowIndex);
            }

            r.renderElement(GRAY_BORDER);
            // The border stroke scales with the row height: a row of 14 gives 1.
            r.setStroke(new BasicStroke(rowIndex / 14.f));
            r.drawRectD((int) point.getX(),
                    (int) point.getY(),
                    rowIndex,
                    rowIndex);

            if (in.isChecked() && !r.isSuppressed()) {
                final Object state = r.getHint(RenderingHints.KEY_ANTIALIASING);
                r.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                r.renderElement(blackColor);
                r.setStroke(new BasicStroke(rowIndex / 8.f));
                r.setDrawColor(blackColor);

                final int px = (int) point.getX();
                final int py = (int) point.getY();
                final int s = rowIndex;
                // Three points as fractions of s form the check mark: s = 12 gives (3,6), (5,8)
                // and (9,3).
                final int x[] = {s / 4, s * 5 / 12, s * 3 / 4};
                final int y[] = {s / 2, s * 2 / 3, s / 4};
                final GeneralPath shape = new GeneralPath(GeneralPath.WIND_EVEN_ODD, x.length);

                shape.moveTo(px + x[0], py + y[0]);
                for (int i = 1; i < x.length; i++) {
                    shape.lineTo(px + x[i], py + y[i]);
                }
                r.drawShape(shape);
                r.setHint(RenderingHints.KEY_ANTIALIASING, state);
                r.setStroke(new BasicStroke(1));
            }

            final Bounds b = new Bounds(point.getX(),
                    point.getY(),
                    rowIndex + 1,
                    rowIndex + 1);

            r.drawControl(this.element, 4, b, text != null ? text : "", checked != null ? checked.toString() : null, in.isChecked(), null, false, readonly != null, 0, 0, this.element.getContext().getFontFamily(), this.element == null ? 0 : this.element.getWidthValue(), this.element.getContext().getFontSize(), onMouseOver, getLang(), null);
        }

        // Restores the colour captured before painting, closes the overflow box, undoes the
        // rotation, then calls restoreState twice.
        r.renderElement(restoreColor);

        if (overflow) {
            r.finishInlineBox();
        }

        if (isRotated) {
            popRotation(r);
        }

        r.restoreState();
        r.restoreState();

        return LineBreakResult.OK;
    }

    @Override
    public float getBaseline() {
        return baseline;
    }

    @Override
    public int measure(final LayoutState g) throws IOException {
        if (isDisplayNone()) {
            return 0;
        }

        final com.melvatro.html.doc.elements.InputElement in = (com.melvatro.html.doc.elements.InputElement) element;
        int measure;

        if (in.getType() == com.melvatro.css.CssDisplay.RADIO || in.getType() == com.melvatro.css.CssDisplay.CHECKBOX) {
            measure = getExtraWidth() + rowIndex;
        } else {
            final int rowIndex = (int) in.getFont().getAscent(g.isActive())
                    // center height
                    + (this.rowIndex - (int) (in.getTextHeight() + 0.5f) - 1) / 2;

            measure = getExtraWidth() + rowIndex;
        }

        return measure;
    }

    @Override
    public float getHeight2() {
        // Returns baseOffset, which renderBlock uses as the box width for fill and text alignment.
        return baseOffset;
    }

    @Override
    public float getOuterSize() {
        return outerSize;
    }

    @Override
    public int getMaxHeight2() throws IOException {
        if (isDisplayNone()) {
            return 0;
        }

        return super.getMaxHeight2();
    }

    @Override
    public Box getChildBox(final Box cr) {
        return null;
    }

    @Override
    public int getInlineOffset() {
        return 0;
    }

    @Override
    public StringBuilder describe(final int extent, final int tab) throws IOException {
        final StringBuilder prefix = indent(tab);
        final StringBuilder answer = new StringBuilder(prefix);

        answer.append("<").append(element == null ? "anonymous" : element.getTag());

        if (extent > 4) {
            // The printed x includes baseline, matching the offset renderBlock applies.
            answer.append("> ").append(offset.getX() + baseline).append(", ").append(offset.getY()).append(" <-").append((int) baseOffset). append("x").append(rowIndex).append("->")
                    .append("\n");
        } else {
            answer.append(">").append("\n");
        }

        return answer;
    }

    @Override
    public void setWidth(final float w) {
        // Stores into baseline, which renderBlock uses as its x offset and form-rendering text
        // position.
        this.baseline = w;
    }

    @Override
    public void append2(final Row form) {
        // renderBlock reads this row's usedHeight to bottom-align the control.
        this.form = form;
    }

    @Override
    public char getFirstChar() {
        return isEmpty() ? '\u060C' : ' ';
    }

    public boolean isDisplayNone() {
        // Only the HIDDEN type counts as not displayed; the cast requires an InputElement.
        if ((((com.melvatro.html.doc.elements.InputElement) element).getType() == com.melvatro.css.CssDisplay.HIDDEN)) {
            return true;
        }

        return false;
    }
}
