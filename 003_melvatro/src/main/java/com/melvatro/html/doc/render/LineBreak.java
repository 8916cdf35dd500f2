/*
 * Lays out and paints one slice [startIndex, endIndex) of an element's text as a fragment of a
 * line in a LayoutBox. The layout code supplies the width and, through setXOffset, the horizontal
 * position. renderText pushes several offsets onto the output: an optional absolute position, a
 * leading space, the left offset and a baseline adjustment. It then either stops at a page break
 * or paints the background, text, decoration lines and link or annotation, and it pops every
 * offset it pushed. The fragment reports zero padding and zero minimum and maximum widths, so it
 * adds nothing to width negotiation.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.parser.ParserHandler;

public class LineBreak extends BaseRenderer implements FlexItem {

  public int startIndex;
  public int endIndex;
  public int tagIndex;

  private String text;
  public float xOffset;
  public int breakIndex;

  public boolean wrapAllowed;
  public boolean isLastInLine;

  public LineBreak(Element tag, BaseRenderer parent, LayoutBox container, int start, int end, int tagIndex, float width, boolean wrapAllowed, boolean lastInLine) {
    super(tag);
    setParent(parent);
    layoutBox = container;
    startIndex = start;
    endIndex = end;
    this.tagIndex = tagIndex;
    this.width = width;
    availableWidth = layoutBox.getParentBlock().availableWidth;
    this.wrapAllowed = wrapAllowed;
    isLastInLine = lastInLine;
    // Line height rounded to the nearest pixel, for example 17.6 + 0.5 → 18; getHeight returns it
    // for positioned fragments.
    top = (int) (getParentRender().element.getLineHeight() + 0.5f);
  }

  public LineBreak(Element tag, BaseRenderer parent, LayoutBox container, float width) {
    super(tag);
    setParent(parent);
    layoutBox = container;
    this.width = width;
    // Requires a non-null container whose parent block supplies the available width.
    availableWidth = layoutBox.getParentBlock().availableWidth;
    wrapAllowed = true;
    top = (int) (getParentRender().element.getLineHeight() + 0.5f);
  }

  @Override
  public RenderResult renderTo(ElementRender.AlignMode alignMode, RenderCanvas o1) {
    return RenderResult.NONE;
  }

  @Override
  public float getX() {
    return xOffset;
  }

  @Override
  public int getBaseline(RenderCanvas o1) {
    int h;
    if (isPositioned()) {
      h = (int) element.getLineHeight() + ((getFontStyle() & 1) > 0 ? 1 : 0);
    } else {
      h = getHeight();
    }
    // Centres a box of 1.2 × font size inside the line height. For example, h 20 and size 12 give
    // (20 − 14.4) / 2 = 2.8 → 2, so the baseline is the ascent plus 2.
    int ch = (int) ((h - element.getFontSize() * 1.2) / 2);
    return (int) element.getFont().getAscent(o1.getFontContext()) + ch;
  }

  @Override
  public float getExtent() {
    return width;
  }

  @Override
  public float getWidth() {

    // Margins collapse to 0 when the parent element carries a link URL; see the margin overrides
    // below.
    return width + getMarginLeft(availableWidth) + getMarginRight(availableWidth);
  }

  @Override
  public int getHeight() {
    if (isPositioned()) {
      return top; // absolutely positioned
    }
    // Font style bit 1 adds one pixel of height, matching the line drawn 2 px below the baseline
    // in renderText.
    return (int) element.getLineHeight() + ((getFontStyle() & 1) > 0 ? 1 : 0);
  }

  @Override
  public int getOuterHeight() {
    return getHeight();
  }

  public RenderResult renderText(RenderOutput c1, float spaceOverride, boolean noTrailingSpaceWidth) {

    String s = toString();
    // Blank text returns before any offset is entered, so nothing needs to be popped.
    if (s == null || s.trim().length() == 0) {
      return RenderResult.NONE;
    }
    // Preformatted text is drawn with its character order reversed.
    if (getElement().isPreformatted()) {
      int l = s.length();
      char[] n = new char[l];
      for (int i = 0; i < l; i++) {
        n[i] = s.charAt(l - i - 1);
      }
      s = new String(n);
    }
    boolean pushedAbsolute = false;
    // The left/top pixel offsets are pushed only for absolute elements with a non-static parent;
    // pushedAbsolute remembers this so that every return pops them.
    if (isAbsolute() && !element.getParent().isStatic()) {
      int x = element.getStyle().getValue("left").getPixels(availableWidth, element.getFontSize(), element.getBaseFontSize());
      int y = element.getStyle().getValue("top").getPixels(availableWidth, element.getFontSize(), element.getBaseFontSize());
      c1.enter(new Point(x, y));
      pushedAbsolute = true;
    }

    // A nonzero result is matched by one extra exit on each return path.
    float levelRtl = computeLeadingSpace(c1);

    offset = new Point(getLeftOffset(availableWidth), 0);
    c1.enter(offset);
    // Stops when the fragment would fit on a page but crosses the current page bottom. For
    // example, bottom 800, y 790 and height 18 give 808 > 800, so the method returns a result of 1
    // after unwinding its offsets.
    boolean pageFinished = (!c1.isFinished() && getOuterHeight() < c1.getPageBottom() && (c1.getPosition().getY() + getOuterHeight() > c1.getPageBottom()));
    if (pageFinished ) {
      final RenderResult
        r = new RenderResult(1, c1, 0);
      c1.exit();
      if (pushedAbsolute) {
        c1.exit();
      }
      if (levelRtl != 0)
        c1.exit();
      return r;
    }


    float adjust = 0;
    // Moves the fragment so its baseline meets the line's spacing; positioned fragments get no
    // adjustment.
    adjust += layoutBox.getLineSpacing() - getBaseline(c1);
    if (isPositioned()) {
      adjust = 0;  // absolutely positioned
    }
    c1.enter(new Point(0, adjust));

    // Total extra width from justified spaces, for example 3 spaces × 2.5 = 7.5. It is added to
    // width only while backgrounds are painted, so they cover the widened spaces without changing
    // the layout width.
    float drawSpaceWidth = 0.0f;
    if (spaceOverride > 0.0f) {
      int l = s.length();
      for (int i = 0; i < l; i++) {
        if (s.charAt(i) == ' ') {
          drawSpaceWidth += spaceOverride;
        }
      }
    }

    Point postOffset = new Point(xOffset, 0);
    // Because of operator precedence, the background is painted either when the parent has no link
    // URL or when the fragment is positioned.
    if (element != null && element.getParent() != null
      && element.getParent().getLinkUrl() == null
      || isPositioned()) {
      c1.enter(postOffset);
      width += drawSpaceWidth;
      paintBefore(c1);
      width -= drawSpaceWidth;
      c1.exit();
    }



    RgbColor c, oldColor = null;
    // A style colour replaces the output colour; the previous colour is restored after the text is
    // drawn.
    if ((c = element.getStyle().getStyleValue("color", null)) != null) {
      oldColor = c1.getColor();
      c1.setColor(c);
    }

    c1.setFont(element.getFont());
    // Text is drawn only when the pen is at or past the leading space, or when the remaining
    // height is negative.
    if (c1.getPosition().getX() >= levelRtl || c1.getRemainingHeight() < 0) {
      c1.enter(new Point(0, getBaseline(c1)));
      Point p = c1.getPosition();

      int right = (int) (p.getX() + xOffset + getExtent());
      boolean anchorPublished = false;
      // An href on a non-anchor tag publishes a link whose target falls back to the text itself.
      // Otherwise an annotation is added, named "note" when the parent is an annotation trigger or
      // target.
      if (isBlankLink(c1)) {
        final CssValue cssValue = element.getStyle().getAttribute("href");
        if (cssValue != null && element.getTagType() != ParserHandler.KEY_HREF) {
          String linkTarget = getLinkTarget(c1);
          if (linkTarget == null) {
            linkTarget = s;
          }

          c1.addLink(cssValue.toString(), true, linkTarget, getWidth(), getOuterHeight(), getLineIndex(c1), getMinHeight(),
            null);
          anchorPublished = true;
        } else {
          String name = (getParentRender().getElement().getTagType() == ParserHandler.KEY_ANNOTATION_TRIGGER
                  || getParentRender().getElement().getTagType() == ParserHandler.KEY_ANNOTATION_TARGET) ? "note" : null;
          c1.addAnnotation(null, getWidth(), getOuterHeight(), getLineIndex(c1), getMinHeight(), name );
        }
      }
      if (spaceOverride == 0) {
        // draw string at this point
        c1.drawString(s, (int) (p.getX() + xOffset), (int) p.getY());
        right = (int) (p.getX() + xOffset + getExtent());
      } else {
        // draw word by word, widening each space by spaceOverride
        String nextSpaceToken = "";
        float dx = xOffset;
        for (int i = 0; i < s.length(); i++) {

          char nextChar = s.charAt(i);
          if (nextChar == ' ') {
            c1.drawString(nextSpaceToken, (int) (p.getX() + dx), (int) p.getY());
            dx += element.getFont().getStringWidth(nextSpaceToken + " ", c1.getFontContext()) + spaceOverride;
            nextSpaceToken = "";
          } else {
            nextSpaceToken += nextChar;
          }
        }
        c1.drawString(nextSpaceToken, (int) (p.getX() + dx), (int) p.getY());
        dx += element.getFont().getStringWidth(nextSpaceToken, c1.getFontContext());
        right = (int) (p.getX() + dx );
      }
      // right is the last pixel covered. Trailing justification and a trailing space are removed
      // when noTrailingSpaceWidth is set, so decoration lines stop at the last glyph.
      right--;
      if (noTrailingSpaceWidth) {
        right -= (int) spaceOverride;
      }
      if (noTrailingSpaceWidth && s.endsWith(" ")) {
        right -= element.getFont().getStringWidth(" ", c1.getFontContext());
      }
      int style = getFontStyle();
      if ((style & 1) > 0) {
        // Style bits 1, 2 and 4 draw lines at 2 px below the baseline, one third of the font size
        // above it, and 5/6 of the font size plus 1 above it; the first line is skipped when y ≤
        // 2.
        if (p.getY() > 2) {
          int undrlY = (int) (p.getY() + 2);
          c1.drawLine((int) (p.getX() + xOffset), undrlY, right, undrlY);
        }
      }
      if ((style & 2) > 0) {
        int undrlY = (int) (p.getY() - getFontSize() / 3f);
        c1.drawLine((int) (p.getX() + xOffset), undrlY, right, undrlY);
      }
      if ((style & 4) > 0) {
        int undrlY = (int) (p.getY() - getFontSize() * 5f / 6f - 1);
        c1.drawLine((int) (p.getX() + xOffset), undrlY, right, undrlY);
      }
      c1.exit();
      if (isBlankLink(c1)) {
        if (anchorPublished) {
          c1.endAnchor(false, getLineIndex(c1));
        } else {
          c1.endLink(getLineIndex(c1));
        }
      }
    }
    if (oldColor != null) {
      c1.setColor(oldColor);
    }

    c1.enter(postOffset);
    width += drawSpaceWidth;
    paintAfter(c1);
    width -= drawSpaceWidth;
    c1.exit();

    // Pops the baseline adjustment, then the left offset, in reverse order of entry.
    c1.exit();
    c1.exit();

    if (pushedAbsolute) {
      c1.exit();
    }
    if (levelRtl != 0)
      c1.exit();

    // Clears the cached line index so that the next render reads the canvas line counter again.
    cachedLineIndex = -1;
    return RenderResult.NONE;
  }

  @Override
  public RenderResult render(RenderOutput c1) {
    return renderText(c1, 0, false);
  }

  @Override
  public int getFullWidth() {
    return 0;
  }

  @Override
  protected int computeSpaceWidth(float widthAvail) {
    return 0;
  }

  @Override
  public String toString() {
    if (text != null) {
      return text;
    }
    String s =  element.getText();
    if (s == null) return null;
    // Cached after the first call, so later changes to the indices are not reflected. endIndex is
    // clamped to the text length, and an empty range yields "".
    text = startIndex == endIndex ? "" : s.substring(startIndex, s.length() < endIndex ? s.length() : endIndex);
    if (getElement().getBlockStyle().isPreformatted()) {
      text.startsWith(" ");
      text.endsWith(" ");
    }

    return text;
  }

  /**
   * Unlike toString, this indexes the text without clamping, so endIndex must not exceed its
   * length. With includeTrailing set, the trailing run is subtracted; "a b  " gives 3 − 2 = 1.
   */
  public int countSpaces(boolean includeTrailing) {
    if (startIndex == endIndex) return 0;
    String s =  element.getText();
    if (s == null) return 0;
    char[] cc = s.toCharArray();
    int spaces = 0;
    for (int j =startIndex; j < endIndex; j++) {
      if (cc[j] == ' ') spaces++;
    }
    if (includeTrailing) {
      for (int j =endIndex-1; j >= startIndex; j--) {
        if (cc[j] != ' ') break;
        spaces--;
      }
    }
    return spaces;
  }

  /**
   * Preformatted text, a null text and an empty range all report no trailing space.
   */
  public boolean hasTrailingSpace() {
    final String s = toString();

    if (s == null || startIndex == endIndex) return false;
    if (element.isPreformatted()) return false;
    if (element.isPreformatted() && s.startsWith(" ") && !s.endsWith(" ")) {
      return true;
    }
    return s.endsWith(" ");
  }

  /**
   * Counts spaces at the end of the whole element text, not of this slice; an empty slice gives 0.
   */
  public int countTrailingSpaces() {
    final String s =  element.getText();
    if (s == null || startIndex == endIndex) {
      return 0;
    }
    int tr = 0;
    for (int i = s.length()-1; i >= 0; i--) {
      if (s.charAt(i) == ' ') {
        tr++;
      }
      else {
        break;
      }
    }
    return tr;
  }

  @Override
  public StringBuilder describe(int mdo, int offset) {
    // Detail levels below 5 produce no output.
    if (mdo < 5) {
      return new StringBuilder();
    }
    StringBuilder x =describeIndent(offset);
    String s = toString();
    return new StringBuilder(x).append("\"").append(s)
      .append("\" x=").append(xOffset).append(", w=").append(width).append("\n");
  }

  @Override
  public ElementRender createBox(ElementRender rd) {
    return null;
  }

  @Override
  public int getLayoutKind() {
    return 0;
  }

  @Override
  protected int computeMaxWidth(float pageWidth) {
    return 0;
  }

  @Override
  protected int getPaddingRight(float availableWidth) {
    return 0;
  }

  @Override
  protected int getPaddingTop(float availableWidth) {
    return 0;
  }

  @Override
  protected int getPaddingBottom(float availableWidth) {
    return 0;
  }

  @Override
  protected int computeMinWidth(float childAvailableWidth) {
    return 0;
  }

  @Override
  protected int computeMaxWidthTotal(float ww) {
    return 0;
  }

  @Override
  protected int computeMinWidthChain(float x) {
    return 0;
  }

  @Override
  protected int computeMaxWidthChain(float y) {
    return 0;
  }

  @Override
  protected int getMarginLeft(float availW) {
    if (element.getParent().getLinkUrl() != null) {
      return 0;
    }
    return super.getMarginLeft(availW);
  }

  @Override
  protected int getMarginRight(float availW) {
    if (element.getParent().getLinkUrl() != null) {
      return 0;
    }
    return super.getMarginRight(availW);
  }

  @Override
  protected int getMarginTop(float availableWidth) {
    if (element.getParent().getLinkUrl() != null) {
      return 0;
    }
    return super.getMarginTop(availableWidth);
  }

  @Override
  protected int getMarginBottom(float availableWidth) {
    if (element.getParent().getLinkUrl() != null) {
      return 0;
    }
    return super.getMarginBottom(availableWidth);
  }

  @Override
  public void setXOffset(float x) {
    xOffset = x;
  }

  @Override
  public void setLayoutBox(LayoutBox container) {
    layoutBox = container;
  }

  protected int cachedLineIndex = -1;

  /**
   * Returns −1 when the canvas has no line. Otherwise the first line counter value seen is reused
   * until renderText resets the cache.
   */
  public int getLineIndex(RenderCanvas o1) {
    if (o1.isNoLine()) return -1;
    if (cachedLineIndex < 0) {
      cachedLineIndex = o1.getLineCounter();
    }
    return cachedLineIndex;
  }

  @Override
  public boolean isAtStart() {
    return element.isPreformatted();
  }

}
