/*
 * Sizes and paints HTML form inputs, either as bracketed text for text-only output or as drawn
 * fields, buttons, radio circles and checkboxes for graphical output. renderTo fixes the box width
 * from the size attribute, the CSS width or the button caption, then hands off to renderControl
 * and finishRender. paint3 then draws using the outerWidth, contentWidth and height held by the
 * base class. The lineHeight field is set through setLineHeight and serves as the horizontal
 * position of the control. The parent box given to setParent supplies the vertical origin that the
 * control's baseline is aligned against.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.render.to.DrawingOutput;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.parser.ParserHandler;
import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

/**
 * Renders form input controls: text fields, password fields, text areas,
 * buttons, radio buttons, checkboxes and hidden fields.
 */
public final class FormControlRenderer extends BaseRenderer implements FlexItem {
    /**
     * Outline colour shared by the radio circle and the checkbox square.
     */
    private static final RgbColor DIM_GRAY = new RgbColor(105, 105, 105);
    /**
     * Fill colour for the radio dot and the checkbox tick.
     */
    private static final RgbColor BLACK_COLOR = new RgbColor(0, 0, 0);
    /**
     * Horizontal position of the control, not a line height: getX returns it, and paint3 draws
     * text and pushes the cursor at this x.
     */
    private float lineHeight;

    public FormControlRenderer(Element element) {
        super(element);
    }

    /**
     * Adds computeTotalWidth on top of getMinWidth, so the preferred width always includes that
     * extra amount beyond the resolved CSS width.
     */
    @Override
    public int getPreferredWidth(float containingBlockWidth) {
        return getMinWidth(containingBlockWidth) + computeTotalWidth(containingBlockWidth);
    }

    /**
     * Gives 0 unless a fixed (non-auto, non-percent) width or max-width is set. When both are set,
     * max-width wins because it is assigned second. For SELECT or RIGHT control types, a percent
     * width is also resolved, and the larger of that and the earlier result is kept.
     */
    @Override
    public int getMinWidth(float containingBlockWidth) {
        int newWidth = 0;

        CssLength cssWidth = getCssWidth();
        if (!cssWidth.isAuto() && !cssWidth.isPercent()) {
            newWidth = cssWidth.resolve(containingBlockWidth, element.getContainerWidth(), element.getContainerHeight());
        }

        CssLength cssMaxWidth = getCssMaxWidth();
        if (!cssMaxWidth.isAuto() && !cssMaxWidth.isPercent()) {
            newWidth = cssMaxWidth.resolve(containingBlockWidth, element.getContainerWidth(), element.getContainerHeight());
        }

        CssKeyword type = getControlType();
        if (type == CssKeyword.SELECT || type == CssKeyword.RIGHT) {
            cssWidth = getCssWidth();
            if (!cssWidth.isAuto()) {
                newWidth = Math.max(newWidth, cssWidth.resolve(containingBlockWidth, element.getContainerWidth(), element.getContainerHeight()));
            }
        }
        return newWidth;
    }

    /**
     * Layout pass. It records the available width and origin, places the cursor after the margins,
     * and then works out the natural width and height before handing them to renderControl.
     */
    @Override
    public RenderResult renderTo(ElementRender.AlignMode alignMode, RenderCanvas graphics) {

        availableWidth = (int) graphics.getAvailableWidth();

        left = (int) graphics.getOriginX();

        offset = new Cursor(getMinWidthWithMargins(availableWidth), getTopOffset((float) availableWidth));

        InputElement input = (InputElement) element;
        float fullWidth = 0;
        // Default height is one font size; only hidden inputs override it to zero.
        float fullHeight = element.getFontSize();

        // Text-like inputs are sized as size attribute (default 11) times the width of "W", plus
        // computeTotalWidth. For example, with "W" measuring 8, size 11 gives 88 plus that extra.
        // A non-auto CSS width then acts as an upper bound on the result.
        if (input.getInputType() == CssKeyword.TEXT || input.getInputType() == CssKeyword.PASSWORD || input.getInputType() == CssKeyword.TEXTAREA) {
            fullWidth = input.getAttributes().getInt("size", 11)
                    * (int) element.getFont().measure("W", graphics.getFontContext()) + computeTotalWidth(availableWidth);
            CssLength width = getCssWidth();
            if (!width.isAuto()) {
                float availableCssWidth = width.resolve(availableWidth, element.getContainerWidth(), element.getContainerHeight());
                if (fullWidth > availableCssWidth) {
                    fullWidth = availableCssWidth;
                }
            }
        }

        // Only reset, submit and button inputs have a non-null caption, so a null here means the
        // width computed above stays in effect.
        String caption = getButtonLabel();

        // Hidden inputs take no vertical space. Buttons replace any earlier width with the
        // measured caption width alone.
        if (input.getInputType() == CssKeyword.HIDDEN) {
            fullHeight = 0;
        } else if (caption != null) {
            fullWidth = input.getFont().measure(caption, graphics.getFontContext());
        }
        RenderResult result = renderControl(graphics, fullWidth, fullHeight);

        finishRender(graphics);

        return result;
    }

    /**
     * Returns the value attribute for reset, submit and button inputs, falling back to "Reset",
     * "Submit Query" or an empty string. It returns null for every other input type, and callers
     * use that null to tell button-like controls apart from others.
     */
    public String getButtonLabel() {
        String caption = null;
        InputElement input = (InputElement) element;
        if (input.getInputType() == CssKeyword.RESET) {
            caption = input.getAttributes().getString("value", "Reset");
        }

        if (input.getInputType() == CssKeyword.SUBMIT) {
            caption = input.getAttributes().getString("value", "Submit Query");
        }

        if (input.getInputType() == CssKeyword.BUTTON) {
            caption = input.getAttributes().getString("value", "");
        }
        return caption;
    }

    /**
     * Painting pass. Text output gets a bracketed text form and returns at once. Hidden inputs
     * only register a zero-size control. The remaining types are drawn inside two pushed cursors
     * and then finished with two endDraw calls.
     */
    @Override
    public RenderResult paint3(RenderOutput g) {
        InputElement input = (InputElement) element;

        RenderOutput g2 = g;

        CssKeyword name = element.getAttributes().getKeyword("name");
        CssValue value = element.getAttributes().getValue("value");

        String caption = getButtonLabel();

        // Text colour comes from the element's color attribute, defaulting to RGB 0.
        RgbColor color = element.getAttributes().getColor("color", RgbColor.fromRgb(0));

        // A missing value is treated as an empty string before reordering, so valueString is never
        // null from here on.
        String valueString = reorderRtl(value == null ? "" : value.toString());
        String captionString = reorderRtl(caption);

        // Text-only rendering. Examples: a text field with value "ab" and size 5 becomes "[ ab
        // ]". A checked radio becomes "(•) ". An unchecked checkbox becomes "[ ] ".
        if (g.isTextOutput()) {
            g2.setRenderState(getStyleRegion().getTextStyle(), false);
            String pre = null;
            if (input.getInputType() == CssKeyword.TEXT || input.getInputType() == CssKeyword.PASSWORD
                    || input.getInputType() == CssKeyword.TEXTAREA || captionString != null) {
                int size = element.getAttributes().getInt("size", -1);
                // An empty value becomes a single space so the brackets are never empty, and
                // padding is then capped at 20 characters.
                if (valueString == null || valueString.length() == 0) {
                    valueString = " ";
                    if (size > 20) {
                        size = 20;
                    }
                }
                pre = "[ ";
                // Password values show one dot per character, then spaces while the counter stays
                // below size + 1. For example, value "abc" with size 5 gives three dots and three
                // spaces.
                if (input.getInputType() == CssKeyword.PASSWORD) {
                    int i = 0;
                    while (i < valueString.length()) {
                        pre += '•';
                        i++;
                    }
                    if (size > 0 && size > i) {
                        while (i < size + 1) {
                            pre += " ";
                            i++;
                        }
                    }
                } else if (captionString != null) {
                    pre += captionString;
                } else {
                    // Plain text fields pad the value with spaces up to size characters; size -1
                    // (no attribute) leaves the value unpadded.
                    if (size > 0 && size > valueString.length()) {
                        int i = valueString.length();
                        while (i < size) {
                            valueString += " ";
                            i++;
                        }
                    }
                    pre += valueString;
                }

                pre += " ]";
            } else {
                if (input.getInputType() == CssKeyword.RADIO) {
                    pre = "(";
                    if (input.isChecked()) {
                        pre += '•';
                    } else {
                        pre += " ";
                    }
                    pre += ") ";
                } else {
                    if (input.getInputType() == CssKeyword.CHECKBOX) {
                        pre = "[";
                        if (input.isChecked()) {
                            pre += "x";
                        } else {
                            pre += " ";
                        }
                        pre += "] ";
                    }
                }
            }
            // Hidden inputs and types matching no branch leave pre null, so nothing is drawn for
            // them in text mode.
            if (pre != null) {
                g2.setColor(color);
                g2.setFont(element.getFont());
                g2.drawString(pre, lineHeight, 0);
            }
            return RenderResult.DONE;
        }

        // Hidden inputs register a control with empty bounds and no drawing. When there is no name
        // attribute, a fixed fallback name is passed.
        if (input.getInputType() == CssKeyword.HIDDEN) {
            g2.drawControl(0, new Bounds(0, 0, 0, 0), valueString != null ? valueString : "",
                    name != null ? name.toString() : "ABCD", false, null, false, true, 0, 0,
                    element.getTextMetrics().getAscent(), element.getTextMetrics().getDescent(), getLabelText(g), getFontSpec(), null);
            return RenderResult.DONE;
        }

        // The first cursor moves to the margin offset set in renderTo. The second shifts by
        // lineHeight and by the gap between the parent's originY and this control's baseline, or
        // by 0 when no parent was set.
        g2.pushCursor(offset);
        g2.pushCursor(new Cursor(lineHeight, style == null ? 0 : style.originY - getBaseline(g2)));

        // Remembers whether a transform was applied, so that restoreGraphics runs at the end only
        // in that case.
        boolean shifted = applyTransform(g2);

        Cursor c = g2.getCursor();

        RgbColor saveColor = g2.getColor();

        CssKeyword readonly = element.getAttributes().getKeyword("readonly");
        String placeholder = null;
        // When there is a placeholder, form text is opened here and must be closed by endFormText
        // after drawing, as done near the end of this method.
        boolean hasPlaceholder = hasPlaceholder(g2);
        if (hasPlaceholder) {
            placeholder = getLabelText(g);
            g2.drawFormText(placeholder, getWidth(), getOuterHeight(),
                    getFontSpec(), null);
        }
        if (input.getInputType() == CssKeyword.TEXT || input.getInputType() == CssKeyword.PASSWORD
                || input.getInputType() == CssKeyword.TEXTAREA || captionString != null) {
            // For fields without a caption, a content box narrower than the outer width shrinks
            // both outerWidth and contentWidth by the difference, which changes later getWidth and
            // getExtent results.
            if (getContentBox().contentWidth < getWidth() && captionString == null) {
                float delta = getWidth() - getContentBox().contentWidth;
                outerWidth -= delta;
                contentWidth -= delta;
            }

            paint(g2);
            g2.setColor(color);
            // Text baseline is the font ascent plus half the leftover height. For example, ascent
            // 12, font size 16 (rounded) and height 24 give 12 + (24 - 16 - 1) / 2 = 12 + 3 = 15.
            String y = captionString != null ? captionString : valueString;
            int x = (int) input.getFont().getAscent(g2.getFontContext());
            int yOffset = x;
            x = (int) (input.getFontSize() + 0.5F);
            x = height - x - 1;
            x = x / 2;
            yOffset += x;

            g2.setFont(element.getFont());
            // Password text is masked with dots on screen. When printing, the text is set to null
            // instead, but the print check below skips drawing it in that case.
            if (input.getInputType() == CssKeyword.PASSWORD) {
                if (g2.isPrinting()) {
                    y = null;
                } else {
                    String dots = "";
                    for (int i = 0; i < y.length(); i++) {
                        dots += "•";
                    }
                    y = dots;
                }
            }

            // Field text is painted on screen, while button captions are painted in both screen
            // and print output.
            if (!g2.isPrinting() || input.getInputType() == CssKeyword.SUBMIT
                    || input.getInputType() == CssKeyword.BUTTON || input.getInputType() == CssKeyword.RESET) {

                // Centered text shifts by half the free width and right-aligned or right-to-left
                // text by all of it. For example, with extent 100 and text width 40, the shift is
                // 30 or 60.
                float shift = 0;
                if (element.getTextAlign() == CssKeyword.CENTER) {
                    shift = (getExtent() - element.getFont().measure(y, g.getFontContext())) / 2;
                } else if (element.getTextAlign() == CssKeyword.RIGHT || element.isRtl()) {
                    shift = (getExtent() - element.getFont().measure(y, g.getFontContext()));
                }
                g2.drawText(y, (int) (c.getX() + shift), (int) c.getY() + yOffset);

            }
            paintOutline(g2);

            // Only non-caption inputs that are not button tags register a field control. Its
            // bounds are the padding box inset by 1 pixel on each side, and align is 0 for left, 1
            // for center and 2 for right or right-to-left.
            if (element.getTagName() != ParserHandler.BUTTON
                    && captionString == null) {

                float block = contentWidth;
                Bounds b = new Bounds(c.getX() - getPaddingLeft(block) + 1,
                        c.getY() - getPaddingTop(block) + 1,
                        contentWidth + getPaddingLeft(block) + getPaddingRight(block) - 2,
                        height + getPaddingTop(block) + getPaddingBottom(block) - 2);

                int align = 0;
                if (element.getTextAlign() == CssKeyword.CENTER) {
                    align = 1;
                } else if (element.getTextAlign() == CssKeyword.RIGHT || element.isRtl()) {
                    align = 2;
                }

                g2.drawControl(input.getInputType() == CssKeyword.TEXTAREA ? 14
                                : input.getInputType() == CssKeyword.PASSWORD ? 5 : 0,
                        b, valueString != null ? valueString : "", name != null ? name.toString() : null, input.isChecked(), null, false,
                        readonly != null, 0, align,
                        element.getTextMetrics().getAscent(), element.getTextMetrics().getDescent(),
                        placeholder, getFontSpec(), null);
            }
        } else if (input.getInputType() == CssKeyword.RADIO) {
            // The antialiasing hint is saved here and restored after the radio is drawn, so later
            // painting is unaffected.
            Object saveRend = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Stroke width is a tenth of the height with a minimum of 1. For example, height 16
            // gives 1.6.
            float thick = (float) height / 10;
            if (thick < 1) {
                thick = 1;
            }
            g2.setStroke(new BasicStroke(thick));

            RgbColor background = element.getAttributes().getFillColor("background-color", RgbColor.forName("white"));
            if (background != null && background.alpha > 0) {
                g2.setColor(background);
                g2.fillBox(c.getX() + (float) thick / 2, c.getY() + (float) thick / 2, height, height);
            }
            g2.setColor(DIM_GRAY);
            g2.drawOval(c.getX(), c.getY(), height, height);
            if (input.isChecked() && !g2.isPrinting()) {
                g2.setColor(BLACK_COLOR);
                // On DrawingOutput the dot inset steps with height: 0 below 8, 3 below 20, 4 below
                // 32, else twice the stroke width. For example, height 16 gives inset 3 and a box
                // of 16 - 6 + 1 = 11. Other outputs inset by half a stroke plus two strokes.
                if (g2 instanceof DrawingOutput) {
                    int k = -1;
                    if (height < 8) {
                        k = 0;
                    } else if (height < 20) {
                        k = 3;
                    } else if (height < 32) {
                        k = 4;
                    } else {
                        k = (int) thick * 2;
                    }
                    int x = (int) (c.getX() + k);
                    int y = (int) (c.getY() + k);
                    float wh = (float) height - 2 * k + 1;
                    g2.fillBox(x, y, wh, wh);
                } else {
                    float x = c.getX() + thick / 2 + (float) thick * 2;
                    float y = c.getY() + thick / 2 + (float) thick * 2;
                    float wh = (float) height - (float) thick * 4;
                    g2.fillBox(x, y, wh, wh);
                }
            }
            // The stroke is reset to 1 pixel so that later outlines are not drawn with the radio's
            // thicker line.
            g2.setStroke(new BasicStroke(1f));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveRend);
            g2.drawControl(3, new Bounds(c.getX(), c.getY(), height + 1.4f, height + 1.4f), valueString != null ? valueString : "",
                    name != null ? name.toString() : null, input.isChecked(), null, false, readonly != null, 0, 0,
                    element.getTextMetrics().getAscent(), element.getTextMetrics().getDescent(), placeholder, getFontSpec(), null);
        } else if (input.getInputType() == CssKeyword.CHECKBOX) {
            // The background fill is offset by height / 28 using integer division, which is 0 for
            // any height below 28.
            RgbColor background = element.getAttributes().getFillColor("background-color", RgbColor.forName("white"));
            if (background != null && background.alpha > 0) {
                g2.setColor(background);
                g2.fillBox((int) (c.getX() + height / 28), (int) (c.getY() + height / 28), height, height);
            }
            g2.setColor(DIM_GRAY);
            g2.setStroke(new BasicStroke((float) height / 14));
            g2.drawRect((int) c.getX(), (int) c.getY(), height, height);
            if (input.isChecked() && !g2.isPrinting()) {
                Object saveRend = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BLACK_COLOR);
                g2.setStroke(new BasicStroke((float) height / 8));
                g2.setPaint(BLACK_COLOR);
                int x = (int) c.getX();
                int y = (int) c.getY();

                // Tick points are fractions of the height using integer division. For example,
                // height 24 gives (6,12), (10,16) and (18,6). The stroked outline of that path is
                // filled rather than drawn.
                int[] xCord = new int[]{height / 4, height * 5 / 12, height * 3 / 4};
                int[] yCord = new int[]{height / 2, height * 2 / 3, height / 4};
                GeneralPath poly = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xCord.length);
                poly.moveTo(x + xCord[0], y + yCord[0]);
                for (int i = 1; i < xCord.length; i++) {
                    poly.lineTo(x + xCord[i], y + yCord[i]);
                }
                g2.fillPath(new GeneralPath(new BasicStroke((float) height / 8).createStrokedShape(poly)));

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveRend);
                g2.setStroke(new BasicStroke(1f));
            }

            // The checkbox bounds add 1 to the height so that the registered area covers the
            // outline drawn at the square's edge.
            g2.drawControl(4, new Bounds(c.getX(), c.getY(), height + 1, height + 1), valueString != null ? valueString : "",
                    name != null ? name.toString() : null, input.isChecked(), null, false, readonly != null, 0, 0,
                    element.getTextMetrics().getAscent(), element.getTextMetrics().getDescent(), placeholder, getFontSpec(), null);
        }
        // Restores the colour that was in effect before painting, then closes form text and the
        // transform in the reverse order to how they were opened.
        g2.setColor(saveColor);

        if (hasPlaceholder) {
            g2.endFormText();
        }

        if (shifted) {
            restoreGraphics(g2);
        }

        g2.endDraw();
        g2.endDraw();

        return RenderResult.DONE;
    }

    @Override
    public float getX() {
        return lineHeight;
    }

    /**
     * Radio buttons and checkboxes sit on their bottom edge, at top offset plus height. Other
     * controls use the same ascent-plus-half-leftover formula as paint3, shifted down by the top
     * offset.
     */
    @Override
    public int getBaseline(RenderCanvas g) {
        InputElement input = (InputElement) element;

        int yOffset;
        if (input.getInputType() == CssKeyword.RADIO || input.getInputType() == CssKeyword.CHECKBOX) {
            yOffset = getTopOffset(contentWidth) + height;
        } else {
            int x = (int) input.getFont().getAscent(g.getFontContext());
            yOffset = x;
            x = (int) (input.getFontSize() + 0.5F);
            x = height - x - 1;
            x = x / 2;
            yOffset += x;
            yOffset += getTopOffset(contentWidth);
        }

        return yOffset;
    }

    @Override
    public float getExtent() {
        return contentWidth;
    }

    @Override
    public float getWidth() {
        return outerWidth;
    }

    @Override
    public ElementRender createBox(ElementRender p) {
        return null;
    }

    @Override
    public int getLayoutKind() {
        return 0;
    }

    /**
     * After paint cycle 4, the description adds the position and size, as in "<input> 10.0, 5
     * <-80x20->". Before that, only the tag is printed.
     */
    @Override
    public StringBuilder describe(int paintCycle, int level) {
        StringBuilder content = describe(level);

        StringBuilder target = new StringBuilder(content);

        // A null element is printed as "anonymous".
        target.append("<").append(element == null ? "anonymous" : element.getTagName());

        if (paintCycle > 4) {
            target.append("> ").append(offset.getX() + lineHeight).append(", ")
                    .append(offset.getY()).append(" <-").append((int) contentWidth)
                    .append("x").append(height).append("->\n");
        } else {
            target.append(">\n");
        }

        return target;
    }

    /**
     * The value passed in is stored as the control's horizontal position, not as a line height,
     * and is later returned by getX.
     */
    @Override
    public void setLineHeight(float height) {
        lineHeight = height;
    }

    /**
     * Keeps the parent box in style; paint3 reads its originY to align this control's baseline,
     * and uses 0 when no parent has been set.
     */
    @Override
    public void setParent(LayoutBox parent) {
        style = parent;
    }
}
