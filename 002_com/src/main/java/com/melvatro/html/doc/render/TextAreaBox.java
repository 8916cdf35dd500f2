/*
 * Lays out and paints a multi-line text field box. Its width comes from the "cols" value times the
 * measured width of "W", plus a scrollbar strip and the horizontal extent. Its height is the
 * "rows" value times the line height. The scrollbar width is zero when "scrollbar" or
 * "scrollbar-width" is none, and the truncated line height otherwise. computeWidth fills it in
 * once and render recomputes it on every pass. renderBlock either hands the field to the canvas as
 * a form control and returns early, or paints a scrollbar strip with two arrow chevrons and then
 * lets the superclass paint the rest.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatPoint;
import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public final class TextAreaBox extends LayoutBox2 implements Renderer {

  /**
   * -1 means not yet computed. renderBlock paints no scrollbar until computeWidth or render has
   * replaced this value.
   */
  public int scrollbarWidth = -1;
  public TextAreaBox(Element element) {
    super(element);
  }

  @Override
  public int getScrollbarWidth() {
    // Reports the -1 sentinel as 0, so callers never see a negative width.
    return scrollbarWidth >= 0
            ? scrollbarWidth
            : 0;
  }

  /**
   * Compute required width for box and all its components.
   */
  @Override
  public int getPreferredWidth(float parentWidth) throws IOException {
    // computeWidth already includes the scrollbar, so only the horizontal extent is added here.
    return computeWidth(parentWidth) + getHorizontalExtent();
  }

  @Override
  public int computeWidth(float parentWidth) throws IOException {
    int result = super.computeWidth(parentWidth);
    // Only the first call computes the value; later calls reuse it until render overwrites it.
    if (scrollbarWidth < 0) {
      TextElement textElement = (TextElement) element;
      // the scrollbar is dropped if either property is set to none
      boolean noScrollbar = textElement.getDocument().getCssValue(
              "scrollbar") == CssDisplay.NONE
              || textElement.getDocument().getCssValue(
              "scrollbar-width") == CssDisplay.NONE;
      // The cast truncates, so a line height of 18.7 gives an 18 px scrollbar.
      scrollbarWidth = noScrollbar
              ? 0
              : (int) textElement.getLineHeight();
    }
    return result + scrollbarWidth;
  }

  @Override
  public LineBreakResult render(Box.LayoutPhase phase) throws IOException {
    LayoutState canvas = getCanvas();
    TextElement textElement = (TextElement) element;
    boolean noScrollbar = textElement.getDocument().getCssValue(
            "scrollbar") == CssDisplay.NONE
            || textElement.getDocument().getCssValue(
            "scrollbar-width") == CssDisplay.NONE;
    scrollbarWidth = noScrollbar
            ? 0
            : (int) textElement.getLineHeight();
    // The glyph width is truncated before multiplying. With "cols" absent (20), "W" measuring 9.6
    // (so 9), scrollbar 18 and extent 10, the width is 20*9+18+10 = 208.
    float width = textElement.getDocument().getInt(
            "cols",
            20
    ) * (int) element.getFont().measureString("W", canvas.getTop()) + scrollbarWidth + getHorizontalExtent();

    this.width = width;
    // The children are laid out against this fixed width with stretching disabled. Both settings
    // are restored right after super.render, before the result is checked, so the caller's state
    // comes back on every path.
    boolean cannotStretchSave = canvas.cannotStretch;
    canvas.cannotStretch = true;
    canvas.pushWidth(width);
    LineBreakResult lbr = super.render(phase);
    canvas.popWidth();
    canvas.cannotStretch = cannotStretchSave;

    // A non-OK break from the children is passed up without laying out the content area.
    if (lbr != LineBreakResult.OK) {
      return lbr;
    }
    // The content height is rows (default 2) times line height; for example 2 * 18 = 36.
    return layoutContent(
            canvas,
            width,
            textElement.getDocument().getInt("rows", 2) * element.getLineHeight(),
            false
    );
  }

  @Override
  public LineBreakResult renderBlock() throws IOException {
    PageRenderer       canvas      = (PageRenderer) getCanvas();
    canvas.setTextFlags(getElement().isPreformatted(), false);
    // Null when the box has content and is left-to-right; "rtl" for rtl elements and for any empty
    // box.
    String     dir         = !isEmpty() && !element.isRtl()
            ? null
            : "rtl";
    // Form mode draws the field as a single canvas control and returns here, skipping the
    // scrollbar and super.renderBlock.
    if (canvas.isFormMode()) {
      CssDisplay d                        = element.getDocument().getCssName(
              "readonly");
      CssDisplay name                     = element.getDocument().getCssName(
              "name");
      boolean    usePositionedCoordinates = false;
      canvas.moveTo(new FloatPoint(shiftX, getFreeHeight()));
      if (isPositioned()) {
        int tx = element.getDocument().getLength("left").resolve(
                containerWidth,
                element
        );
        int ty = element.getDocument().getLength("top").resolve(
                containerWidth,
                element
        );
        canvas.moveTo(new FloatPoint(tx, ty));
        usePositionedCoordinates = true;
      }
      canvas.moveTo(offset);
      paintBox(canvas);
      paintBorders(canvas);
      FloatPoint og = canvas.newOffsetBox();
      // The bounds sit 1.5 inside the padded box and are 2.5 smaller. Width 200 with 4 px padding
      // on each side gives 205.5.
      Bounds     b  = new Bounds(
              og.getX() - getPaddingLeft() + 1.5f,
              og.getY() - getPaddingTop() + 1.5f,
              width + getPaddingLeft() + getPaddingRight() - 2.5f,
              height + getPaddingTop() + getPaddingBottom() - 2.5f
      );
      // The alignment code is 0 for left, 1 for center and 2 for right. An rtl element gets 2
      // unless it is centered.
      int align = 0;
      if (element.getAlign() == CssStyle.TextAlign.Center) {
        align = 1;
      } else if (element.getAlign() == CssStyle.TextAlign.Right || element.isRtl()) {
        align = 2;
      }
      // The box's own font-family wins over the family in the element's font spec.
      String ff = getStyle().getOwnStringOr("font-family", null);
      if (ff == null) {
        ff = element.getFontSpec().getFamily();
      }
      // The control is emitted only when the offset box lies at a non-negative y.
      if (og.getY() >= 0) {
        canvas.drawTable(
                element,
                7,
                b,
                element.getType(),
                name != null
                        ? name.toString()
                        : null,
                false,
                null,
                false,
                d != null,
                0,
                align,
                ff,
                element == null
                        ? 0
                        : element.getWidthValue(),
                element.getFontSpec().getFontStyle(),
                getTitle(canvas),
                getLang(),
                dir
        );
      }
      canvas.restoreState();
      canvas.restoreState();
      // A positioned box made one more moveTo above, so one more restoreState runs here.
      if (usePositionedCoordinates) {
        canvas.restoreState();
      }
      return LineBreakResult.OK;
    }
    // Both the 0 value and the -1 sentinel skip the scrollbar.
    if (scrollbarWidth > 0) {
      canvas.moveTo(offset);
      boolean    hasFocus    = isFocused(canvas);
      // Without a row the y offset is 0; otherwise it is the row's used height minus this box's
      // measure.
      canvas.moveTo(new FloatPoint(
                      shiftX,
                      row == null
                              ? 0
                              : row.usedHeight - measure(canvas)
              )
      );
      FloatPoint posTarget   = canvas.newOffsetBox();
      TextElement textElement = (TextElement) element;
      Color2         uiColor     = element.getDocument().getColor2(
              "color",
              null
      );
      Color2         currentPen  = canvas.getColor();

      if (uiColor != null) {
        canvas.renderElement(uiColor);
      }
      int     posX      = (int) posTarget.getX();
      int     posY      = (int) posTarget.getY();
      int     control   = (int) textElement.getLineHeight();
      // The cushion is at least 2 px. The arrow size is rounded down to an even number. A line
      // height of 18 gives cushion 4 and arrow 10, and 19 also gives 10.
      int     cushion   = Math.max(
              2,
              control / 4
      );
      int     arrowSize = control - cushion * 2 >> 1 << 1;
      int     shift     = element.isRtl()
              ? 0
              : (int) width - arrowSize - cushion - 1 + getPaddingRight();
      // Vertical start of the top arrow; with cushion 4 and arrow 10 it is 2 + 2 = 4.
      int     midY      = cushion / 2 + arrowSize / 4;
      Color2      c2             = element.getDocument().getColor2(
              "scrollbar-highlight-color",
              new Color2(whiteSmoke)
      );
      Color2     c3           = element.getDocument().getColor2(
              "scrollbar-arrow-color",
              new Color2(dimGray)
      );

      canvas.renderElement(c2);

      // The strip sits at the left padding edge in rtl documents and at the right edge otherwise.
      // It spans the full padded height.
      canvas.drawBorder(
              posX + (element.getDocument().isRtl()
                      ? -getPaddingLeft()
                      : (int) width - (int) textElement.getLineHeight() + getPaddingRight()),
              posY - getPaddingTop(),
              scrollbarWidth,
              height + getPaddingTop() + getPaddingBottom()
      );
      // The current antialiasing hint is saved so it can be put back once the arrows are drawn.
      Object aa = canvas.getHint(RenderingHints.KEY_ANTIALIASING);
      canvas.setHint(
              RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON
      );
      canvas.renderElement(c3);
      canvas.drawElement(c3);

      canvas.setStroke(new BasicStroke(arrowSize / 12f));
      // The x values run from shift to shift+arrowSize. Paired with yy they form an upward chevron
      // whose apex is at the midpoint.
      int[] xx = new int[]{
          shift,
          arrowSize / 2 + shift,
          arrowSize + shift
      };

      int[] yy = new int[]{
          arrowSize / 2 + midY,
          midY,
          arrowSize / 2 + midY
      };

      float  scrollbarBorder = getBorderRight();
      canvas.setStroke(new BasicStroke(scrollbarBorder));
      // The path is left open, so each arrow is stroked as a chevron rather than filled.
      GeneralPath scrollbarArrow = new GeneralPath(
              GeneralPath.WIND_EVEN_ODD,
              xx.length
      );
      scrollbarArrow.moveTo(posX + xx[0], posY + yy[0]);
      for (int i = 1; i < xx.length; i++) {
        scrollbarArrow.lineTo(posX + xx[i], posY + yy[i]);
      }
      canvas.drawShape(scrollbarArrow);

      // The bottom arrow reuses the same xx. With height 36, cushion 4 and arrow 10, rem =
      // 36-2-7-1 = 26 and the apex moves down to 31.
      int rem = height - cushion / 2 - arrowSize * 3 / 4 - 1;

      yy[0] = rem;
      yy[1] = arrowSize / 2 + rem;
      yy[2] = rem;

      scrollbarArrow = new GeneralPath(
              GeneralPath.WIND_EVEN_ODD,
              xx.length
      );
      scrollbarArrow.moveTo(posX + xx[0], posY + yy[0]);
      for (int i = 1; i < xx.length; i++) {
        scrollbarArrow.lineTo(posX + xx[i], posY + yy[i]);
      }
      canvas.drawShape(scrollbarArrow);


      // The saved hint is restored and the stroke reset to 1, so later painting is unaffected.
      canvas.setHint(RenderingHints.KEY_ANTIALIASING, aa);
      canvas.setStroke(new BasicStroke(1));

      // Restores the pen captured before the UI color was applied.
      canvas.renderElement(currentPen);

      canvas.restoreState();
      // The focus ring is drawn after the first restoreState and before the last one.
      if (hasFocus) {
        drawFocusRing(canvas);
      }
      canvas.restoreState();
    }
    // The superclass paints the rest of the box after the scrollbar strip.
    super.renderBlock();
    return LineBreakResult.OK;
  }

  @Override
  public int measure(LayoutState currentCanvas) throws IOException {
    return (getExtraWidth() + getColumnCount());
  }

  @Override
  public float getHeight() {
    return width;
  }

  @Override
  public float getSize() {
    return size;
  }

  @Override
  public StringBuilder describe(int debugLevel, int depth) throws IOException {
    // sb2 starts as a copy of the indentation. Position and size are added only when debugLevel is
    // above 4.
    StringBuilder sb = indent(depth);
    StringBuilder sb2 = new StringBuilder(sb);
    sb2
            .append("<")
            .append(element == null ? "anonymous" : element.getTag())
            ;
    if (debugLevel > 4) {
      sb2
              .append("> ")
              .append(offset.getX() + shiftX)
              .append(", ")
              .append(offset.getY() + row.usedHeight - measure(null))
              .append(" <-")
              .append((int) width)
              .append("x")
              .append(height)
              .append("->\n");
    } else {
      sb2.append(">\n");
    }
    return sb2;
  }

  @Override
  public void setWidth(float x) {
    shiftX = x;
  }

  @Override
  public void append2(Row row) {
    this.row = row;
  }
}
