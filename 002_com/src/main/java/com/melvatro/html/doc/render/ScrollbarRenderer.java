/*
 * Lays out and paints a text-area box whose width comes from its cols value and whose height comes
 * from its rows value. When both scrollbar properties are set, it reserves a scrollbar column one
 * line height wide. layoutInline sets contentWidth and scrollbarWidth, which render,
 * getPreferredWidth and dump read later. In a form-producing context, render emits a text field
 * and stops there. Otherwise it paints the scrollbar strip and its up and down arrows, then calls
 * the base render for the content. setWidth and setParent supply offsetX and margins, which fix
 * the origin render draws from.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Rect;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.io.IOException;

public final class ScrollbarRenderer extends BaseRenderer implements Layoutable {

    /**
     * -1 means not yet computed. getContentWidth fills it in if it is still unset, and
     * layoutInline always recomputes it, so a set value is 0 or the truncated line height.
     */
    public int scrollbarWidth = -1;

    public ScrollbarRenderer(Element node) {
        super(node);
    }

    @Override
    public int getScrollbarWidth() {
        // The -1 sentinel is reported as 0, so callers never see a negative width.
        return scrollbarWidth >= 0 ? scrollbarWidth : 0;
    }

    @Override
    public int getWidth(float containerDim) throws ForcedTerminationException {
        return getContentWidth(containerDim) + getHorizontalSpace(containerDim);
    }

    @Override
    public int getContentWidth(float containerDim) throws ForcedTerminationException {
        int ret = super.getContentWidth(containerDim);
        // The width is only computed here when layoutInline has not set it yet. The cast requires
        // the node to be a TextAreaElement.
        if (scrollbarWidth < 0) {
            TextAreaElement textArea = (TextAreaElement) node;
            // Either property being UNSET turns the scrollbar off. When both are set, the width is
            // the line height truncated, so a line height of 14.6 gives 14.
            boolean noScrollbars = textArea.getStyle()
                                           .getCssValue("scrollbar") == CssKeyword.UNSET
                    || textArea.getStyle()
                               .getCssValue("scrollbar-width") == CssKeyword.UNSET;
            scrollbarWidth = noScrollbars
                    ? 0
                    : (int) textArea.getLineHeight();
        }
        // The scrollbar column is added on top of the base content width.
        return ret + scrollbarWidth;
    }

    @Override
    public RenderResult layoutInline(WidthPass pass) throws IOException {
        // get actual render context in order to manipulate its state
        // for calculation of component's geometry
        Pagination context = getRenderContext();
        TextAreaElement textArea = (TextAreaElement) node;
        // The width is recomputed on every layout pass, so style changes made since
        // getContentWidth ran take effect here.
        boolean noScrollbars = textArea.getStyle()
                                       .getCssValue("scrollbar") == CssKeyword.UNSET
                || textArea.getStyle()
                           .getCssValue("scrollbar-width") == CssKeyword.UNSET;
        scrollbarWidth = noScrollbars
                ? 0
                : (int) textArea.getLineHeight();

        // calculate preferred width, based on 'cols' attribute
        float width = textArea.getStyle()
                              .getInteger("cols", 20) * (int) node.getFontMetrics()
                                                                  .getStringWidth("W", context.getPageWidth()) + scrollbarWidth + getHorizontalSpace(availableWidth);
        // Example: cols 20 and a "W" width of 9.7, truncated to 9, give 180, plus a scrollbarWidth
        // of 14, plus the horizontal space. The width is also kept as contentWidth for render and
        // getPreferredWidth.
        contentWidth = width;

        // temporarily switch auto break on while laying out the content
        boolean oldAutoBreak = context.autoBreak;
        // Auto break is forced on only for the base layout. It is restored before the result is
        // checked, so the caller's setting survives a non-complete result too.
        context.autoBreak = true;
        context.setAvailableWidth(width);
        RenderResult ret = super.layoutInline(pass);
        context.finishLayout();

        context.autoBreak = oldAutoBreak;
        // A non-complete base layout is passed back unchanged, and the rows-based sizing below is
        // skipped.
        if (ret != RenderResult.COMPLETE) {
            return ret;
        }

        // The height is rows times the line height, with rows defaulting to 2, so a default box is
        // two lines tall.
        return this.layoutContent(context, width, textArea.getStyle()
                                                          .getInteger("rows", 2) * node.getLineHeight(), false);
    }

    @Override
    public RenderResult render() throws IOException {
        BaseRenderer2 canvas = (BaseRenderer2) getRenderContext();

        // setup proper color and mode settings
        canvas.setPaintState(getPaintInfo().getFlags(), false);

        // Either this renderer or its node being RTL passes "rtl"; otherwise null is passed.
        String direction = this.isRtl() || node.isRtl()
                ? "rtl"
                : null;
        // render as a form field
        if (canvas.isAcroForm()) {
            // In a form context the element becomes a text field after its background and content
            // are painted. The method returns without calling super.render.
            CssKeyword _readOnly = node.getStyle()
                                       .getCssName("readonly");
            CssKeyword _name = node.getStyle()
                                   .getCssName("name");
            canvas.setOrigin(new Point(offsetX, this.getRemainingHeight()));
            boolean drawBorders = false;
            // A positioned box pushes an extra origin at its left/top lengths, both resolved
            // against availableWidth. The third restore below matches it.
            if (this.isPositioned()) {
                int positionX = node.getStyle()
                                    .getLength("left")
                                    .resolve(availableWidth, node);
                int positionY = node.getStyle()
                                    .getLength("top")
                                    .resolve(availableWidth, node);
                canvas.setOrigin(new Point(positionX, positionY));
                drawBorders = true;
            }

            canvas.setOrigin(borderSize);
            paintBackground(canvas);
            this.paintContent(canvas);

            Point origin = canvas.getOrigin();
            float w = contentWidth;
            // The field rectangle lies inside the padding box, moved in by 1.5 at the top-left and
            // shrunk by 2.5 in each dimension. Its height starts from positionY.
            Rect pos = new Rect(origin
                                        .getX() - getPaddingLeft(w) + 1.5f,
                                origin
                                        .getY() - getPaddingTop(w) + 1.5f,
                                contentWidth + getPaddingLeft(w) + getPaddingRight(w) - 2.5f,
                                positionY + getPaddingTop(w) + getPaddingBottom(w) - 2.5f);

            // Alignment code: 1 for center, 2 for right or any RTL node, and 0 otherwise.
            int justify = 0;
            if (node.getTextAlign() == CssStyle.TextAlign.Center) {
                justify = 1;
            } else if (node.getTextAlign() == CssStyle.TextAlign.Right || node.isRtl()) {
                justify = 2;
            }
            // A font-family declared on this renderer's own style takes precedence over the family
            // name of the node's font.
            String fontFamilyName = getOwnStyle().getDeclaredString("font-family", null);
            if (fontFamilyName == null) {
                fontFamilyName = node.getFont().getFamilyName();
            }
            canvas.addTextField(node, 7, pos,
                    node.getText(),
                    _name != null ? _name.toString() : null, false,
                    null, false, _readOnly != null,
                    0, justify,
                    fontFamilyName, node == null ? 0.0F : node.getAscent(), node.getFont()
                                                                                .getFontStyle(),
                    this.getTitle((Pagination) canvas), this.getLanguage(), direction);
            // There is one restore for each setOrigin above: two always, and a third when
            // positioned.
            canvas.restore();
            canvas.restore();
            if (drawBorders) {
                canvas.restore();
            }
            // done so we need not further rendering
            return RenderResult.COMPLETE;
        }

        // With a scrollbar width of 0 this branch is skipped and only the content is painted.
        if (scrollbarWidth > 0) {
            canvas.setOrigin(borderSize);
            boolean drawBorders = this.needsBorder(canvas);

            // The vertical origin is the parent's usedHeight minus the border spacing, or 0 when
            // no parent has been set.
            canvas.setOrigin(new Point(offsetX, margins == null
                    ? 0.0F
                    : margins.usedHeight - getBorderSpacing(canvas)));
            Point pt1 = canvas.getOrigin();
            // determine color of arrows
            TextAreaElement textArea = (TextAreaElement) node;
            // user-specified font color, if any
            RgbaColor color = node.getStyle().getColorOrDefault("color", null);
            // The current color is saved here and put back once both arrows are drawn.
            RgbaColor oldColor = canvas.getColor();
            if (color != null) {
                canvas.setColor(color);
            }

            float w = contentWidth;
            int x = (int) pt1.getX();
            int y = (int) pt1.getY();
            int triangle = (int) textArea.getLineHeight();
            // padding of a quarter line height, at least 2 pixels
            int vertPadding = Math.max(2, triangle / 4);
            // Example: a line height of 16 gives vertPadding 4 and a triangle of 16 - 8 = 8. A
            // line height of 11 gives vertPadding 2, and 7 is rounded down to 6.
            triangle = (triangle - (vertPadding * 2)) >> 1 << 1; // round down to an even size
            // baseline of down-arrow
            int baseLine = positionY - ((vertPadding / 2) + triangle * 3 / 4) - 1;
            // This is the top offset of the up arrow: 2 + 2 = 4 for a line height of 16.
            int link = vertPadding / 2 + triangle / 4;
            // Arrows start at x 0 for RTL nodes. Otherwise they are inset from the content end
            // plus right padding by the triangle, the padding and one pixel.
            int xPos = node.isRtl()
                    ? 0
                    : (int) contentWidth - triangle - vertPadding - 1 + getPaddingRight(w);

            RgbaColor scrollbarHighlightColor = node.getStyle()
                                                    .getColorOrDefault("scrollbar-highlight-color", new RgbaColor(NEAR_WHITE));
            RgbaColor scrollbarArrowColor = node.getStyle()
                                                .getColorOrDefault("scrollbar-arrow-color", new RgbaColor(DARK_GRAY));
            // background of scrollbar
            canvas.setColor(scrollbarHighlightColor);
            // The strip starts at -paddingLeft for flipped styles, and otherwise one line height
            // before the content end plus right padding. It is scrollbarWidth wide and spans the
            // padded height.
            canvas.fillRect(x + (node.getStyle()
                                     .isFlipped()
                    ? -getPaddingLeft(w)
                    : (int) contentWidth - (int) textArea.getLineHeight() + getPaddingRight(w)),
                    y - getPaddingTop(w),
                    scrollbarWidth,
                    positionY + getPaddingTop(w) + getPaddingBottom(w));

            // smooth the arrows
            Object oldAntialiasing = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            // Antialiasing is turned on only for the two arrow fills, and the previous hint is put
            // back afterwards.
            canvas.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // color of arrows
            canvas.setColor(scrollbarArrowColor);
            canvas.setStrokeColor(scrollbarArrowColor);
            canvas.setStroke(new BasicStroke((float) triangle / 12));
            // draw top and bottom arrows
            int[] xPoints = {xPos, triangle / 2 + xPos, triangle + xPos};
            // Up arrow: the middle point is the apex at link, and the outer points sit half a
            // triangle lower.
            int[] yPoints = {link + triangle / 2, link, link + triangle / 2};
            float stroke = getStrokeWidth(w);
            canvas.setStroke(new BasicStroke(stroke));
            GeneralPath poly = new GeneralPath(Path2D.WIND_EVEN_ODD, xPoints.length);
            poly.moveTo(x + xPoints[0], y + yPoints[0]);
            for (int index = 1; index < xPoints.length; index++) {
                poly.lineTo(x + xPoints[index], y + yPoints[index]);
            }
            canvas.fillPath(poly);

            // The down arrow reuses the x points, and its apex lies half a triangle below
            // baseLine.
            yPoints = new int[]{baseLine, triangle / 2 + baseLine, baseLine};
            poly = new GeneralPath(Path2D.WIND_EVEN_ODD, xPoints.length);
            poly.moveTo(x + xPoints[0], y + yPoints[0]);
            for (int index = 1; index < xPoints.length; index++) {
                poly.lineTo(x + xPoints[index], y + yPoints[index]);
            }
            canvas.fillPath(poly);

            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
            // reset
            canvas.setStroke(new BasicStroke(1));
            // The stroke is reset to width 1 and the saved color is restored before the origin
            // pushes are undone.
            canvas.setColor(oldColor);

            // The two restores match this branch's two setOrigin calls. The border, if needed, is
            // painted between them.
            canvas.restore();
            // draw the border if needed
            if (drawBorders) {
                this.paintBorder((Pagination) canvas);
            }
            canvas.restore();
        }
        // continue and paint the content
        super.render();

        // Both non-form paths report COMPLETE after the base render.
        return RenderResult.COMPLETE;
    }

    @Override
    public int getBorderSpacing(Pagination unused) {
        // The argument is ignored. The spacing is the inner spacing at contentWidth plus the X
        // position.
        return getInnerSpacing(contentWidth) + getPositionX();
    }

    @Override
    public float getPreferredWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public void setWidth(float w) {
        // The given width is stored as offsetX, which render uses as the horizontal origin.
        offsetX = w;
    }

    @Override
    public void setParent(FlexContainer p) {
        // The parent container is kept in margins, and its usedHeight sets the vertical origin in
        // render and dump.
        margins = p;
    }

    @Override
    public StringBuilder dump(int depth, int indent) {
        StringBuilder ret = createIndent(indent);
        StringBuilder header = new StringBuilder(ret);
        header
                .append("<")
                .append(this.node == null
                        ? "anonymous"
                        : this.node.getTagName());
        // Beyond depth 4 the line also shows "x, y <-width x height->", where y subtracts the
        // border spacing just as render does.
        if (depth > 4) {
            header
                    .append("> ")
                    .append(borderSize.getX()+offsetX)
                    .append(", ")
                    .append(borderSize.getY() +
                            margins.usedHeight - getBorderSpacing(null))
                    .append(" <-")
                    .append((int) contentWidth)
                    .append('x')
                    .append(positionY)
                    .append("->")
                    .append("\n");
        } else {
            header
                    .append(">")
                    .append("\n");
        }
        return header;
    }
}
