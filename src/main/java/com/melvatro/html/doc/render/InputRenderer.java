/*
 * Lays out and paints HTML form inputs: text-like fields, labelled buttons, radio buttons,
 * checkboxes and hidden inputs. Width comes from calculateWidth and layout, which size a field
 * from the size style times the width of "W", from the label width for buttons, or 12 for radio
 * and checkbox, then adjust it for CSS width. paint reads offset, xOffset (set by setOffsetX),
 * border (the RowBox given to setContainer) and resolvedHeight, all of which layout and line
 * layout fill first. For RTF output it writes bracketed text; otherwise it draws vector graphics
 * and registers a form field with drawFormField. Hidden inputs collapse to zero size everywhere
 * and paint only a zero-size field.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.ImageRenderer;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * Implements rendering of the INPUT element.
 */
public final class InputRenderer extends RenderBox2 implements LayoutItem {

    /**
     * Outline colour for radio circles and checkbox squares.
     */
    private static final RgbaColor dimGrayColor = new RgbaColor(105, 105, 105);
    /**
     * Colour of the radio dot and the checkbox tick.
     */
    private static final RgbaColor blackColor = new RgbaColor(0, 0, 0);

    /**
     * Horizontal shift inside the line, set by setOffsetX; paint and toTreeString add it to
     * offset.
     */
    private float xOffset;

    /**
     * Creates a new instance of <code>InputRenderer</code>.
     *
     * @param elem an {@link InputElement} which instance should be wrapped.
     */
    public InputRenderer(DocElement elem) {
        super(elem);
    }

    /**
     * A hidden input reports no left border, so it takes no horizontal space; getBorderRight does
     * the same on the right.
     */
    @Override
    public int getBorderLeft(final float emSize) {
        InputElement input = (InputElement) element;
        if(isHidden()) {
            return 0;
        }
        return super.getBorderLeft(emSize);
    }

    @Override
    protected int getBorderRight(final float emSize) {
        InputElement input = (InputElement) element;

        if(isHidden()) {
            return 0;
        }
        return super.getBorderRight(emSize);
    }

    @Override
    public int getPreferredWidth(float availableWidth) {
        // Adds the left border on top of calculateWidth, whose text and submit branches already
        // include one.
        return calculateWidth(availableWidth) + getBorderLeft(availableWidth);
    }

    @Override
    public int calculateWidth(float availableWidth) {
        InputElement input = (InputElement) element;

        if(isHidden()) {
            return 0;
        }

        int result = 0;

        // Text-like fields use size (default 11) times the width of "W", cast to int before
        // multiplying. For example, size 11, "W" width 7.6 (cast to 7) and left border 2 give 11 *
        // 7 + 2 = 79.
        if(input.getInputType() == CssKeyword.text || input.getInputType() == CssKeyword.password || input.getInputType() == CssKeyword.signature) {
            result = Math.max(result, input.getStyle().getInt("size", 11) * (int) element.getFont().getStringWidth("W", getOutput().isActive()) + getBorderLeft(availableWidth));
        }

        if(input.getInputType() == CssKeyword.submit) {
            result = Math.max(result, (int) element.getFont().getStringWidth(getLabel(), getOutput().isActive()) + getBorderLeft(availableWidth));
        }
        // The fallback of 12 applies only when nothing above set a width, and only to radio and
        // checkbox.
        if(result == 0 && (input.getInputType() == CssKeyword.radio || input.getInputType() == CssKeyword.checkbox)) {
            result = 12;
        }

        // An explicit CSS width replaces the computed width outright, even when it is smaller.
        Length containerWidth = getContainerWidth();
        if(!containerWidth.isAuto() && !containerWidth.isUndefined()) {
            result = containerWidth.resolveInt(availableWidth, element);
        }

        // min-width can only raise the result, never lower it.
        Length minWidth = getMinWidth();
        if(!minWidth.isAuto() && !minWidth.isUndefined()) {
            result = Math.max(result, minWidth.resolveInt(availableWidth, element));
        }

        // For floats the container width is applied again as a lower bound whenever it is not
        // auto.
        if(isFloated()) {
            Length floatWidth = getContainerWidth();
            if(!floatWidth.isAuto()) {
                result = Math.max(result, floatWidth.resolveInt(availableWidth, element));
            }
        }

        return result;
    }

    @Override
    public int getMinimumWidth(float availableWidth) throws ForcedTerminationException {
        InputElement input = (InputElement) element;

        if(isHidden()) {
            return 0;
        }
        return super.getMinimumWidth(availableWidth);
    }

    @Override
    public void applyWidth(final float assignedWidth) throws ForcedTerminationException, IOException {
        final float pageHeight = element.getLayoutState().getPageHeight();
        final LayoutState previous = getOutput();
        final LayoutState scratch = new LayoutState(null, null, 32767.0F, pageHeight, true);
        element.getContext().setLayoutState(scratch);
        scratch.setAvailableWidth(assignedWidth);

        try {
            layout(RenderBox.LayoutPhase.Stretch);
        } finally {
            scratch.popWidth();
            mergeItems(previous, scratch);
            element.getContext().setLayoutState(previous);
        }
    }

    /**
     * Base width of the last layout that used the cache. The value -163840 is what a MinWidth pass
     * stores, so the next call does not match and recomputes.
     */
    float cachedWidth = -163840f;
    /**
     * Records the phase of the most recent layout that was not skipped.
     */
    RenderBox.LayoutPhase lastLayoutPhase = null;

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase mode) throws IOException {
        LayoutState out = getOutput();

        int baseWidth = (int) out.getBaseWidth();

        // Skips the work when the base width matches the cache. Special, ApplyComputed and
        // AlignPercentual always run again.
        if (baseWidth == cachedWidth && mode != RenderBox.LayoutPhase.Special && mode != RenderBox.LayoutPhase.ApplyComputed && mode != RenderBox.LayoutPhase.AlignPercentual)
            // this layout is already done, skip it
            return LineBreakResult.OK;
        // the MinWidth phase always resets the cached width
        cachedWidth = mode != RenderBox.LayoutPhase.MinWidth ? baseWidth : -163840f;

        lastLayoutPhase = mode;
        availableWidth = (int)out.getBaseWidth();
        availableHeight = (int)out.getPageHeight();
        // The offset is recomputed on every layout that is not skipped, so it tracks the current
        // base width.
        offset = new FloatPoint(computeLeftOffset(availableWidth), computeTopOffset((float) availableWidth));

        InputElement input = (InputElement) element;

        // Hidden inputs zero their measured sizes and return before any width calculation.
        if(isHidden()) {
            contentWidth = 0;
            outerWidth = 0;
            resolvedHeight = 0;
            return LineBreakResult.OK;
        }

        // Radio and checkbox keep a content width of at least 1.
        if(input.getInputType() == CssKeyword.radio || input.getInputType() == CssKeyword.checkbox) {
            contentWidth = Math.max(1, contentWidth);
        }

        float fieldWidth = 0;

        float emSize = element.getFontSize();

        if(input.getInputType() == CssKeyword.text || input.getInputType() == CssKeyword.password || input.getInputType() == CssKeyword.signature) {
            // Same size-times-"W" formula as calculateWidth, but here a CSS width only caps the
            // field; it never widens it. For example, a computed width of 90 with a CSS width of
            // 60 gives 60.
            fieldWidth = input.getStyle().getInt("size", 11) * (int) element.getFont().getStringWidth("W", out.isActive()) + getBorderLeft(availableWidth);

            Length containerWidth = getContainerWidth();
            if(!containerWidth.isAuto() && !containerWidth.isUndefined()) {
                float cssWidth = containerWidth.resolveFloat(availableWidth, element);
                if(fieldWidth > cssWidth) {
                    fieldWidth = cssWidth;
                }
            }
        }

        String label = getLabel();
        if(isHidden()) {
            emSize = 0;
        } else if(label != null) {
            fieldWidth = input.getFont().getStringWidth(label, out.isActive());
        }
        if(fieldWidth == 0 && (input.getInputType() == CssKeyword.radio || input.getInputType() == CssKeyword.checkbox)) {
            fieldWidth = 12;
        }

        // The chosen field width and em size go to the shared horizontal layout, and page-break
        // styles are applied afterwards.
        LineBreakResult result = resolveHorizontalLayout(out, fieldWidth, emSize, true);

        handlePageBreakStyles(out);

        return result;
    }

    /**
     * Evaluates the input's label if this is a button.
     *
     * @return button's label or <code>null</code>.
     */
    public String getLabel() {
        String label = null;
        InputElement input = (InputElement) element;

        if(input.getInputType() == CssKeyword.reset) {
            label = input.getStyle().getStringOr("value", "Reset");
        }

        if(input.getInputType() == CssKeyword.submit) {
            label = input.getStyle().getStringOr("value", "Submit Query");
        }

        if(input.getInputType() == CssKeyword.button) {
            label = input.getStyle().getStringOr("value", "");
        }

        return label;
    }

    @Override
    public boolean needsPageBreak() throws IOException {
        return  isHidden();
    }

    @Override
    public LineBreakResult paint() throws IOException {
        InputElement input = (InputElement) element;
        PageRenderer ro = (PageRenderer)getOutput();

        // Style lookups shared by all branches. A missing colour falls back to
        // RgbaColor.fromRgb(0), and a missing value falls back to the empty string.
        CssKeyword name = element.getStyle().getCssName("name");
        String label = getLabel();
        RgbaColor color = element.getStyle().getColor("color", RgbaColor.fromRgb(0));
        String defaultValue = toVisualText(element.getStyle().getStringOr("value", ""));
        String formLabel = toVisualText(label);

        if(ro.isRtf()) {
            ro.setDirection(element.isRtlText(), false);
            String text = null;
            if(input.getInputType() == CssKeyword.text || input.getInputType() == CssKeyword.password || input.getInputType() == CssKeyword.signature || formLabel != null) {
                int size = element.getStyle().getInt("size", -1);
                // An empty value becomes a single space, and the padding width is capped at 20.
                if(defaultValue == null || defaultValue.length() == 0) {
                    defaultValue = " ";
                    if(size > 20) {
                        size = 20;
                    }
                }
                text = "[ ";
                // Password text becomes one bullet per character, then spaces from p up to size
                // inclusive. For example, value "ab" and size 5 give two bullets plus four spaces,
                // then " ]".
                if(input.getInputType() == CssKeyword.password) {
                    int p = 0;
                    for(int i = 0; i < defaultValue.length(); i++) {
                        text += '\u2022';
                        p++;
                    }
                    if(size > 0) {
                        if(size > p) {
                            for(int i = p; i < size + 1; i++) {
                                text += " ";
                                p++;
                            }
                        }
                    }
                } else if(formLabel != null) {
                    text = text + formLabel;
                } else {
                    // Other text values are right-padded with spaces to size characters; "ab" with
                    // size 5 becomes "ab   ".
                    if(size > 0) {
                        if(size > defaultValue.length()) {
                            for(int i = defaultValue.length(); i < size; i++) {
                                defaultValue += " ";
                            }
                        }
                    }
                    text += defaultValue;
                }
                text = text + " ]";
            } else if(input.getInputType() == CssKeyword.radio) {
                text = "(";
                if(input.isChecked()) {
                    text = text + '\u2022';
                } else {
                    text = text + " ";
                }
                text = text + ") ";
            } else if(input.getInputType() == CssKeyword.checkbox) {
                text = "[";
                if(input.isChecked()) {
                    text = text + "x";
                } else {
                    text = text + " ";
                }
                text = text + "] ";
            }
            if(text != null) {
                ro.setColor(color);
                ro.setFont(element.getFont());
                ro.drawText(text, (int) xOffset, 0);
            }
            return LineBreakResult.OK;
        }


        // A hidden input draws nothing visible, but it still registers a zero-size form field
        // under the style name, or "ABCD" when no name is set.
        if(isHidden()) {
            Bounds rect = new Bounds(0, 0, 0, 0);
            ro.drawFormField(
                    element,
                    0, rect, defaultValue != null ? defaultValue : "",
                    name != null ? name.toString() : "ABCD",
                    false, null, false, true, 0, 0,
                    element.getContext().getDefaultFontFamily(),
                    (element == null) ? 0 : element.getFontSizeValue(),
                    element.getContext().getEncodingPattern(),
                    getTitle((LayoutState)ro),
                    getLanguage(),
                    null);
            return LineBreakResult.OK;
        }

        // Two boxes are pushed: the layout offset, then xOffset with a vertical shift of the row's
        // ascent minus this box's baseline. The two popBox calls at the end must stay balanced
        // with these.
        ro.pushBox(offset);
        ro.pushBox(new FloatPoint(xOffset, border== null?0:border.ascent - getBaselineOffset(ro)));

        // When this returns true, restoreGraphics is called at the end to undo the transform.
        final boolean partiallyRendered = applyTransform(ro);

        final FloatPoint pos = ro.getPosition();
        final RgbaColor backgroundColor;
        Object hint;

        // The current colour is saved here and restored after all branches have drawn.
        RgbaColor initialBackground = ro.getColor();
        CssKeyword readonly = element.getStyle().getCssName("readonly");

        String title = null;
        boolean titleVisible = isTitleVisible(ro);
        // A visible title wraps the whole drawing in an artifact of the outer size, and the
        // matching endArtifact is called at the end.
        if (titleVisible) {
            title = getTitle((LayoutState)ro);
            ro.beginArtifact(title, getOuterWidth(), getOuterHeight(), getLanguage(), null);
        }

        if(input.getInputType() == CssKeyword.text || input.getInputType() == CssKeyword.password || input.getInputType() == CssKeyword.signature || formLabel != null) {

            // Non-button fields that are wider than the parent's content are shrunk by the
            // overflow. For example, parent 100 and outer 120 give dx 20, which is taken from both
            // outerWidth and contentWidth.
            if(getParent().contentWidth < getOuterWidth() && formLabel == null) {
                float dx = getOuterWidth() - getParent().contentWidth;
                outerWidth = (int)(outerWidth - dx);
                contentWidth = contentWidth - dx;
            }

            paint(ro);
            ro.setColor(color);

            String value = formLabel != null ? formLabel : defaultValue;
            int textBaseline;
            float emSize = input.getFontSize();

            // here we shift downwards by half of whole-em difference
            int shift = ((int) (resolvedHeight - (int) (emSize + (float) 0.5) - 1)) / 2;

            textBaseline = (int) input.getFont().getAscent(ro.isActive()) + shift;

            ro.setFont(element.getFont());


            // The password value is masked before it is drawn.
            if(input.getInputType() == CssKeyword.password) {
                // With form fields, the password value is nulled so that it is not drawn. Otherwise
                // each character is replaced by a bullet.
                if (ro.hasPendingBreak())
                    value = null;
                else {
                    String temp = "";
                    for(int i = 0; i < value.length(); i++) {
                        temp += '\u2022';
                    }
                    value = temp;
                }
            }
            ro.onStart();
            ro.fillRectD((int) pos.getX(), (int) pos.getY(),(int)getContentWidth(), getResolvedHeight());
            // Button captions are drawn even with form fields, while field values are left to the fields.
            if (!ro.hasPendingBreak() || input.getInputType() == CssKeyword.submit || input.getInputType() == CssKeyword.button || input.getInputType() == CssKeyword.reset) {
                float textOffsetX = 0;
                if(element.getTextAlign() == CssStyle.TextAlign.Center) {
                    float w = element.getFont().getStringWidth(value, ro.isActive());
                    textOffsetX = (getContentWidth() - w) / 2;
                } else if (element.getTextAlign() == CssStyle.TextAlign.Right || element.isRtl()) {
                    float vw = element.getFont().getStringWidth(value, ro.isActive());
                    textOffsetX = getContentWidth() - vw;
                }
                // Centre alignment splits the free space evenly; right alignment or RTL pushes the
                // text to the right edge.
                ro.drawText(value, (int)(pos.getX() + textOffsetX), (int) pos.getY() + textBaseline);
            }
            ro.clearBreaks();
            paintBorders(ro);

            // Text-like inputs, but not buttons, also get a form field. Its rect covers the
            // content plus padding, inset by 1 on each side.
            if (element.getTag() != ElementKind.BUTTON && formLabel == null) {
                float d = contentWidth;
                Bounds rect = new Bounds(pos.getX() - getPaddingLeft(d) + 1, pos.getY() - getPaddingTop(d) + 1, contentWidth + getPaddingLeft(d) + getPaddingRight(d) - 2, resolvedHeight + getPaddingTop(d) + getPaddingBottom(d) - 2);
                int textAlign = 0;
                // Alignment code passed to drawFormField: 0 by default, 1 for centre, 2 for right
                // or RTL.
                if (element.getTextAlign() == CssStyle.TextAlign.Center) {
                    textAlign = 1;
                } else if  (element.getTextAlign() == CssStyle.TextAlign.Right || element.isRtl()) {
                    textAlign = 2;
                }
                // The field value comes from the raw default value with its line breaks removed,
                // not from the masked value drawn above.
                value = encodeText(toVisualText(defaultValue));
                int type = 0;
                if (input.getInputType() == CssKeyword.signature) {
                    type = 14;
                } else if (input.getInputType() == CssKeyword.password) {
                    type = 5;
                }
                // The element's own font-family wins; otherwise the context's default family is
                // used.
                String font = getStyle().getOwnStringOr("font-family", null);
                if (font == null) {
                    font = element.getContext().getDefaultFontFamily();
                }
                ro.drawFormField(
                        element, type, rect, value != null ? value : "",
                        name != null ? name.toString() : null,
                        input.isChecked(), null, false, readonly != null, 0, textAlign,
                        font,
                        (element == null) ? 0 : element.getFontSizeValue(),
                        element.getContext().getEncodingPattern(),
                        title,
                        getLanguage(),
                        null);
            }

        } else if(input.getInputType() == CssKeyword.radio) {
            // Antialiasing is switched on for the circle, and the previous hint is restored after
            // drawing.
            hint = ro.getHint(RenderingHints.KEY_ANTIALIASING);
            ro.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            float w = resolvedHeight;
            // The stroke is a tenth of the diameter, but at least 1; resolvedHeight 15 gives 1.5.
            float offs = w / 10.0f;
            if(offs < 1) {
                offs = 1;
            }
            ro.setStroke(new BasicStroke(offs));

            backgroundColor = element.getStyle().getColor("background-color", RgbaColor.getNamedColor("white"));
            if(backgroundColor != null && backgroundColor.alpha > 0) {
                ro.setColor(backgroundColor);
                ro.fillRectF(
                        pos.getX() + offs / 2,
                        pos.getY() + offs / 2,
                        w,
                        w);
            }

            ro.setColor(dimGrayColor);
            ro.drawOval(
                    pos.getX(),
                    pos.getY(),
                    w,
                    w);

            if(input.isChecked() && !ro.hasPendingBreak()) {
                ro.setColor(blackColor);

                // Image output insets the dot by a step based on size. For height 15 the step is
                // 3, giving a 10 by 10 dot (15 - 6 + 1). Other outputs inset by 2.5 strokes, for
                // example 3.75 and a size of 9.
                if (ro instanceof ImageRenderer) {
                    int marginFactor = -1;
                    if (resolvedHeight < 8) {
                        marginFactor = 0;
                    } else if (resolvedHeight < 20) {
                        marginFactor = 3;
                    } else if (resolvedHeight < 32) {
                        marginFactor = 4;
                    } else {
                        marginFactor = (int) offs * 2;
                    }
                    int x = (int)(pos.getX() + marginFactor);
                    int y = (int)(pos.getY() + marginFactor);
                    float marginBothSideDiam = w - 2*marginFactor + 1;
                    ro.fillRectF(x, y, marginBothSideDiam, marginBothSideDiam);
                } else {
                    ro.fillRectF(
                            pos.getX() + offs / 2 + 2 * offs,
                            pos.getY() + offs / 2 + 2 * offs,
                            w - 4 * offs,
                            w - 4 * offs);
                }
            }

            // Stroke and antialiasing are reset so that later drawing is not affected.
            ro.setStroke(new BasicStroke(1));
            ro.setHint(RenderingHints.KEY_ANTIALIASING, hint);

            // The form-field rect is 1.4 larger than the diameter, so it covers the stroked
            // outline.
            Bounds rect = new Bounds((float) pos.getX(), (float) pos.getY(), w+1.4f, w+1.4f);
            ro.drawFormField(
                    element,
                    3, rect, defaultValue != null ? defaultValue : "",
                    name != null ? name.toString() : null,
                    input.isChecked(), null, false, readonly != null, 0, 0,
                    element.getContext().getDefaultFontFamily(),
                    (element == null) ? 0 : element.getFontSizeValue(),
                    element.getContext().getEncodingPattern(),
                    title,
                    getLanguage(),
                    null);

        } else if(input.getInputType() == CssKeyword.checkbox) {
            backgroundColor = element.getStyle().getColor("background-color", RgbaColor.getNamedColor("white"));

            if(backgroundColor != null && backgroundColor.alpha > 0) {
                ro.setColor(backgroundColor);
                // The background of a checkbox is filled as an oval inside the square outline,
                // shifted by resolvedHeight/28.
                ro.fillRectF(
                        (int) (pos.getX() + resolvedHeight / 28),
                        (int) (pos.getY() + resolvedHeight / 28),
                        (int) resolvedHeight,
                        (int) resolvedHeight);
            }

            ro.setColor(dimGrayColor);
            // The outline stroke is one fourteenth of the box height.
            ro.setStroke(new BasicStroke(resolvedHeight / 14f));
            ro.drawRectD(
                    (int) pos.getX(),
                    (int) pos.getY(),
                    (int) resolvedHeight,
                    (int) resolvedHeight);

            if(input.isChecked() && !ro.hasPendingBreak()) {
                hint = ro.getHint(RenderingHints.KEY_ANTIALIASING);
                ro.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                ro.setColor(blackColor);
                ro.setStroke(new BasicStroke(resolvedHeight / 8f));
                ro.setColor(blackColor);
                int offX = (int) pos.getX();
                int offY = (int) pos.getY();
                // Tick points as fractions of the height, computed with integer division. Height
                // 12 gives (3,6), (5,8) and (9,3), offset by the box position.
                int[] xPoints = new int[]{resolvedHeight / 4, resolvedHeight * 5 / 12, resolvedHeight * 3 / 4};
                int[] yPoints = new int[]{resolvedHeight / 2, resolvedHeight * 2 / 3, resolvedHeight / 4};
                int n = xPoints.length;
                GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD, n);
                p.moveTo(offX + xPoints[0], offY + yPoints[0]);
                for(int i = 1; i < n; i++) {
                    p.lineTo(offX + xPoints[i], offY + yPoints[i]);
                }
                ro.drawShape(p);
                ro.setHint(RenderingHints.KEY_ANTIALIASING, hint);
                ro.setStroke(new BasicStroke(1));
            }

            // The form-field rect is one larger than the square, so it covers the outline.
            Bounds rect = new Bounds((float) pos.getX(), (float) pos.getY(), resolvedHeight + 1, resolvedHeight + 1);
            ro.drawFormField(
                    element,
                    4, rect, defaultValue != null ? defaultValue : "",
                    name != null ? name.toString() : null,
                    input.isChecked(), null, false, readonly != null, 0, 0,
                    element.getContext().getDefaultFontFamily(),
                    (element == null) ? 0 : element.getFontSizeValue(),
                    element.getContext().getEncodingPattern(),
                    title,
                    getLanguage(),
                    null);
        }

        ro.setColor(initialBackground);
        if (titleVisible)
            ro.endArtifact();
        if (partiallyRendered)
            restoreGraphics(ro);
        ro.popBox();
        ro.popBox();

        return LineBreakResult.OK;
    }

    @Override
    public float getOffset() {
        return xOffset;
    }

    @Override
    public int getBaselineOffset(LayoutState gi) {
        if(isHidden()) {
            return 0;
        }
        InputElement input = (InputElement) element;
        if(input.getInputType() == CssKeyword.radio || input.getInputType() == CssKeyword.checkbox) {
            return (int) computeTopOffset(contentWidth) + resolvedHeight;
        } else {
            int textBaseline;
            float emSize = input.getFontSize();

            // here we shift downwards by half of whole-em difference
            int shift = ((int) (resolvedHeight - (int) (emSize + (float) 0.5) - 1)) / 2;

            textBaseline = (int) input.getFont().getAscent(gi.isActive()) + shift;

            return (int) computeTopOffset(contentWidth) + textBaseline;
        }
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public int getOuterHeight() {
        if(isHidden()) {
            return 0;
        }
        return super.getOuterHeight();
    }

    @Override
    public RenderBox appendChild(final RenderBox parent) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public StringBuilder toTreeString(int level, int indent) {
        StringBuilder tab = indent(indent);
        StringBuilder s = new StringBuilder(tab).append("<");
        s.append(element == null ? "anonymous" : (Object) element.getTagName());
        if(level > 4) {
            s.append("> ").append((offset.getX() + xOffset)).append(", ").append(offset.getY()).append(" <-").append((int) contentWidth).append("x").append(resolvedHeight).append("->\n");
        } else {
            s.append(">\n");
        }
        return s;
    }

    @Override
    public void setOffsetX(float x) {
        this.xOffset = x;
    }

    @Override
    public void setContainer(RowBox ltxt) {
        // The row stored here supplies the ascent that paint uses to align this box vertically.
        border = ltxt;
    }

    @Override
    public char getFillChar() {
        // RTL elements use a non-space fill character; all others use a space.
        return isElementRtl() ? '\u060C' : ' ';
    }

    /** The value of a one-line form field: line breaks are dropped, as from an input's value. */
    private static String encodeText(String text) {
        // For example, "a\r\nb" becomes "ab"; null stays null.
        return text == null ? null : text.replace("\r", "").replace("\n", "");
    }

    /**
     * Every size override and both paint paths check this first.
     */
    public boolean isHidden() {
        if(((InputElement) element).getInputType() == CssKeyword.hidden) {
            return true;
        }
        return false;
    }
}
