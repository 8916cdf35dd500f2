/*
 * Renders a fragment of an element's text, the characters from textStart up to textEnd, placed on
 * a row that the border field holds. Widths are fixed by the constructor, so layout does nothing.
 * paintText builds a stack of position states on the pane: the left offset, the baseline alignment
 * against the row, an optional baseline shift and the baseline itself. It then draws the
 * background, color, font, link or note markers, the text (whole, cut with an ellipsis, or word by
 * word for justification) and the decoration lines, and pops every state it pushed. The span index
 * is cached while one fragment paints and reset when it finishes.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.util.TextUtil;

import java.awt.BasicStroke;
import java.io.IOException;

public class TextRenderBox extends RenderBox2
  implements LayoutItem {

  /**
   * Half-open range into the element's text; getText clamps the end to the text length.
   */
  public int textStart;
  public int textEnd;
  public int spanIndex;
  /**
   * Horizontal start inside the row, set through setOffsetX; every draw call adds it to the pane
   * position.
   */
  public float originX;
  /**
   * Subtracted from the bottom edge in the page overflow check in paintText.
   */
  public int extraHeight;
  public boolean fullWidth;
  public boolean justified;
  /**
   * -1 means no index is taken yet; getSpanIndex fills it and paintText resets it, so calls within
   * one paint share one index.
   */
  protected int cachedSpanIndex = -1;
  private String cachedText;

  /**
   * availableWidth comes from the row's parent block. For example, a parent line height of 14.6
   * gives (int) 15.1, which is 15.
   */
  public TextRenderBox(DocElement element, RenderBox2 parent, RowBox row, int textStart, int textEnd,
      int spanIndex, float width, boolean fullWidth, boolean justified) {
    super(element);
    setParent(parent);

    this.border = row;
    this.textStart = textStart;
    this.textEnd = textEnd;
    this.spanIndex = spanIndex;
    this.contentWidth = width;
    this.availableWidth = row.getParentBlock().availableWidth;
    this.fullWidth = fullWidth;
    this.justified = justified;
    // resolvedHeight holds the rounded parent element height; getHeight returns it for inline-block boxes
    // instead of the element's own height.
    this.resolvedHeight = (int) (element.getParent().getLineHeight() + 0.5F);
  }

  /**
   * textStart and textEnd keep their default of 0 here, so getText yields an empty string and
   * paintText draws nothing unless the public range fields are set afterwards.
   */
  public TextRenderBox(DocElement element, RenderBox2 parent, RowBox row, float width) {
    super(element);
    setParent(parent);

    this.border = row;
    this.contentWidth = width;
    this.availableWidth = row.getParentBlock().availableWidth;
    this.fullWidth = true;
    this.resolvedHeight = (int) (element.getParent().getLineHeight() + 0.5F);
  }

  @Override
  public LineBreakResult layout(RenderBox.LayoutPhase phase) {
    return LineBreakResult.OK;
  }

  @Override
  public float getOffset() {
    return originX;
  }

  @Override
  public boolean needsPageBreak() throws IOException {
    if (textStart == textEnd) {
      return true;
    }
    String text = toString();
    if (text == null || text.trim().length() == 0) {
      return true;
    }
    return false;
  }

  // compute the vertical distance between the baseline and top box boundary
  @Override
  public int getBaselineOffset(LayoutState pane) {
    // halfLeading is (boxHeight - fontSize * 1.2) / 2. For example, a box height of 20 and a font
    // size of 10 give 4, and with an ascent of 8 the result is 12.
    if ((this.element == null) || (this.element.getFont() == null))
      return 0;
    int boxHeight;
    if (isImageLike()) {
      // Bit 1 of the span is the line-below decoration; it adds one pixel to the height.
      int correction = (getSpan() & 0x1) > 0 ? 1 : 0;
      boxHeight = (int) element.getLineHeight() + correction;
    } else {
      boxHeight = getResolvedHeight();
    }
    int halfLeading = (int) ((boxHeight - element.getFontSize() * 1.2D) / 2.0D);
    return (int) element.getFont().getAscent(pane != null && pane.isActive()) + halfLeading;
  }

  @Override
  public float getContentWidth() {
    return this.contentWidth;
  }

  @Override
  public float getOuterWidth() {
    return contentWidth + getBorderLeft(this.availableWidth) + getBorderRight(this.availableWidth);
  }

  @Override
  public int calculateWidth(float availWidth) throws ForcedTerminationException {
    return (int) getContentWidth();
  }

  @Override
  public int getResolvedHeight() {
    // For other boxes, the height is the element's truncated line height plus 1 when the
    // line-below bit is set.
    if (isImageLike()) {
      return this.resolvedHeight;
    }

    int correction = (getSpan() & 0x1) > 0 ? 1 : 0;
    return (int) element.getLineHeight() + correction;
  }

  /** A text fragment has no box of its own: a line gives it its line height. */
  @Override
  public int getOuterHeight() {
    return getResolvedHeight();
  }


  public LineBreakResult paintText(final PageRenderer pane, float addSpace,
      boolean isLast) throws IOException {
    String text = getText(pane);

    if (text != null && text.trim().length() != 0) {
      // Right-to-left text is reversed character by character when complex scripts are not
      // supported, so "abc" is drawn as "cba".
      if (getElement().isRtl()) {

        if (!(pane instanceof PageRenderer)
            || !getElement().getContext().getFontCache().supportComplexScripts()) {
          int len = text.length();
          char[] buf = new char[len];
          for (int i = 0; i < len; i++) {
            buf[i] = text.charAt(len - i - 1);
          }
          text = new String(buf);
        }

      }

      float baselineShift = applyBaselineShift(pane);

      // computeLeftOffset returns 0 here, so this pushed state only resets the position.
      offset = new FloatPoint(computeLeftOffset(availableWidth), 0.0F);

      pane.pushBox(offset);
      // Aligns this fragment's baseline with the row's; a row ascent of 12 and a baseline offset
      // of 10 move the box down by 2.
      float currentY = border.getAscent() - getBaselineOffset(pane);

      // When the box would cross the pane's limit, a break result goes back to the caller. For
      // example, Y 790 + 2 - 0 + 1 = 793 is greater than 792. The pops below must match the states
      // pushed so far.
      if (!pane.isComplete() && (getResolvedHeight() < pane.getAvailableWidth()) && ((int) (pane
          .getPosition().getY() + currentY - extraHeight + 1.0F) > (int) pane.getAvailableWidth())) {

        LineBreakResult result = new LineBreakResult(1, pane, 0);

        pane.popBox();
        if (baselineShift != 0.0F) {
          pane.popBox();
        }

        return result;
      }

      if (isImageLike()) {
        currentY = 0.0F;
      }

      pane.pushBox(new FloatPoint(0.0F, currentY));

      float wordSpace = 0.0F;
      // Each space gets addSpace extra width; 3 spaces at 1.5 each give 4.5. contentWidth is
      // widened by this amount only around paint and paintBorders, so the background and borders
      // cover the justified width.
      if (addSpace > 0.0F) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
          if (text.charAt(i) == ' ') {
            wordSpace += addSpace;
          }
        }
      }
      FloatPoint origin = new FloatPoint(this.originX, 0.0F);
      // The text carries its parent's style, so it paints the background only of a parent with no
      // box of its own (an inline element); a block's box has painted it already.
      if (element != null && element.getParent() != null
          && !parentHasBox() && !(element.getParent() instanceof com.melvatro.html.doc.elements.BoxElement) || isImageLike())
      {
        pane.pushBox(origin);

        this.contentWidth += wordSpace;
        paint(pane);
        this.contentWidth -= wordSpace;
        pane.popBox();
      }

      // The previous color is saved only when the element sets one; it is restored near the end.
      RgbaColor color = element.getStyle().getColor("color", null);

      RgbaColor previousColor = null;

      if (color != null) {
        previousColor = pane.getColor();
        pane.setColor(color);
      }

      pane.setFont(element.getFont());

      if (pane.isEmpty() || (pane.getPosition().getY() >= baselineShift)
          || (pane.getPosition().getX() < 0.0F) || getParent().isTableLayout())
      {
        float availWidth;
        // The row's available width is used; the pane's current width stands in when no row is set
        // or the lookup throws.
        if (border != null) {
          try {
            availWidth = border.dimensions.getAvailableWidth();
          } catch (Exception e) {
            availWidth = pane.currentWidth();
          }
        } else {
          availWidth = pane.currentWidth();
        }

        // After this push the position is the baseline, so p is the baseline point for all drawing
        // below.
        pane.pushBox(new FloatPoint(0.0F, getBaselineOffset(pane)));

        FloatPoint p = pane.getPosition();

        int endX = (int) (p.getX() + this.originX + getContentWidth());

        boolean linkOpened = false;

        if (isTitleVisible(pane) || pane.isEmpty()) {
          CssValue href = element.getStyle().getCssValue("href");

          // On an empty pane, an endnote or footnote parent emits a positioned note reference and
          // returns early. A negative "nr" style switches to the negated "index" and adds the
          // "Noref" suffix; for example, nr -1 and index 3 give -3 and "footnoteRefNoref".
          if (pane.isEmpty() && (getParent().getElement().getTag() == ElementKind.ENDNOTE
              || getParent().getElement().getTag() == ElementKind.FOOTNOTE)) {
            int noteNumber = getSpanIndex(pane);

            String qualifier = "";
            if (pane.isEmpty()) {
              noteNumber = getParent().getElement().getStyle().getInt("nr", -1);
              if (noteNumber < 0) {
                qualifier = "Noref";
                noteNumber = -1 * getParent().getElement().getStyle().getInt("index", 1);
              }
            }

            String name = getParent().getElement().getTag() == ElementKind.ENDNOTE
                ? "endnoteRef" : "footnoteRef";
            pane.drawPositioned(null, getOuterWidth(), getResolvedHeight(), noteNumber, getLanguage(), name +
                qualifier);

            // Three states pushed in this method (offset, baseline alignment, baseline), plus one
            // more for a non-zero shift.
            pane.popBox();
            pane.popBox();
            pane.popBox();
            if (baselineShift != 0.0F) {
              pane.popBox();
            }

            return LineBreakResult.OK;
          }

          // The title falls back to the drawn text. The link opened here is closed by drawIndexed
          // below with the same cached span index.
          if ((href != null) && (element.getTag() != ElementKind.A))
          {
            String title = getTitle(pane);
            if (title == null) {
              title = text;
            }
            pane.beginLink(href.toString(), true, title, getOuterWidth(),
                getResolvedHeight(), getSpanIndex(pane), getLanguage(), null);
            linkOpened = true;
          }
          else if (!pane.isEmpty()) {
            String name = ((getParent().getElement().getTag() != ElementKind.FOOTNOTE) &&
                (getParent().getElement().getTag() != ElementKind.FOOTNOTE_BODY)) ? null : "note";
            pane.drawPositioned(null, getOuterWidth(), getResolvedHeight(), getSpanIndex(pane),
                getLanguage(), name);
          }
        }

        // The ellipsis cut applies only when the content is wider than the available width,
        // text-overflow is ellipsis and overflow-x is not visible.
        int cutLength = 0;
        if (getContentWidth() > availWidth) {
          boolean ellipsis = "ellipsis".equals(element.getStyle()
              .getOwnStringOr("text-overflow", null));
          if ((ellipsis) && (element.getStyle().getOverflowX() == CssStyle.OverflowMode.OVISIBLE))
            ellipsis = false;
          if (ellipsis) {
            float ellipsisWidth = element.getFont().getStringWidth("...", pane.isActive());

            // capacity is the overflow plus the width of "...". For example, content 100,
            // available 80 and an ellipsis of 9 give 29. Characters are collected from the end
            // until their width passes 29; only the count is used. That count includes the
            // character that crossed the limit, and at least one character always stays.
            float capacity = getContentWidth() - availWidth + ellipsisWidth;
            int len = text.length();
            String tail = "";
            for (int i = len - 1; i >= 0; i--) {
              tail = tail + text.charAt(i);
              float tailWidth = element.getFont().getStringWidth(tail, pane.isActive());

              if (tailWidth > capacity)
                break;
            }
            cutLength = tail.length();
            if (cutLength == len)
              cutLength--;
          }
        }
        if (cutLength > 0) {
          text = text.substring(0, text.length() - cutLength);
        }

        if (addSpace == 0.0F) {
          pane.drawText(text, (int) (p.getX() + this.originX), (int) p.getY());

          if (cutLength > 0) {
            endX = (int) (p.getX() + this.originX + element.getFont()
                .getStringWidth(text, pane.isActive()));
            // The ellipsis starts one pixel after the end of the cut text.
            pane.drawText("...", endX + 1, (int) p.getY());
          } else {
            endX = (int) (p.getX() + this.originX + getContentWidth());
          }
        } else {
          // For justified text each word is drawn on its own. The pen advances by the word's width
          // plus a space plus addSpace, so in "a b" with addSpace 2 the "b" starts at originX +
          // width("a ") + 2. The last word is drawn after the loop.
          String word = "";
          float wordX = this.originX;
          for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
              pane.drawText(word, (int) (p.getX() + wordX), (int) p.getY());

              wordX += element.getFont().getStringWidth(word + " ", pane.isActive()) +
                  addSpace;

              word = "";
            } else {
              word = word + ch;
            }
          }
          pane.drawText(word, (int) (p.getX() + wordX), (int) p.getY());
          wordX += element.getFont().getStringWidth(word, pane.isActive());
          endX = (int) (p.getX() + wordX);
        }

        // endX becomes the last pixel covered, not the one after it.
        endX--;

        // On the last box of a line, the added space and a trailing blank are taken off so the
        // decoration lines stop at the last glyph.
        int lineEndX = endX - (isLast ? (int) addSpace : 0);

        if ((isLast) && (text.endsWith(" "))) {
          lineEndX = (int) (lineEndX - element.getFont().getStringWidth(" ", pane.isActive()));
        }

        // decoration bits: 1 = line below, 2 = line through, 4 = line above
        int span = getSpan();

        if (span > 0) {
          pane.setStroke(new BasicStroke(1.0F));
        }

        // The line below is drawn 2 pixels under the baseline, and only when the baseline lies
        // more than 2 pixels down.
        if (((span & 0x1) > 0) && (p.getY() > 2.0F)) {
          int y = (int) (p.getY() + 2.0F);
          pane.drawLine((int) (p.getX() + this.originX), y, lineEndX, y);
        }

        if ((span & 0x2) > 0) {
          // The line-through sits a third of the font size above the baseline, 4 pixels for a font
          // size of 12.
          int y = (int) (p.getY() - getFontSize() / 3.0F);

          pane.drawLine((int) (p.getX() + this.originX), y, lineEndX, y);
        }

        if ((span & 0x4) > 0) {
          // The line above sits at 5/6 of the font size plus 1 above the baseline, 11 pixels for a
          // font size of 12.
          int y = (int) (p.getY() - getFontSize() * 5.0F / 6.0F - 1.0F);

          pane.drawLine((int) (p.getX() + this.originX), y, lineEndX, y);
        }
        pane.popBox();

        // This condition repeats the one for the marker step above without the note case that
        // already returned, so every opened link is closed and every other marker gets its indent.
        if ((isTitleVisible(pane) || pane.isEmpty()) && (!pane.isEmpty()
            || getParent().getElement().getTag() != ElementKind.ENDNOTE
            && getParent().getElement().getTag() != ElementKind.FOOTNOTE))
        {
          if (linkOpened) {
            pane.drawIndexed(false, getSpanIndex(pane));
          } else if (!pane.isEmpty()) {
            pane.setIndent(getSpanIndex(pane));
          }
        }

      }

      // On an empty pane the color is reset to RgbaColor.fromRgb(0) instead of the saved value.
      if (pane.isEmpty()) {
        if ((pane.getColor() != null) &&
            (!pane.getColor().equals(RgbaColor.fromRgb(0))))
        {
          pane.setColor(RgbaColor.fromRgb(0));
        }
      } else if (previousColor != null) {
        pane.setColor(previousColor);
      }

      pane.pushBox(origin);

      this.contentWidth += wordSpace;
      paintBorders(pane);
      this.contentWidth -= wordSpace;
      pane.popBox();

      pane.popBox();
      pane.popBox();
      // applyBaselineShift pushes one more state when it returns a non-zero value, so it is
      // popped here.
      if (baselineShift != 0.0F) {
        pane.popBox();
      }

      // A later paint of this fragment will draw a fresh index.
      this.cachedSpanIndex = -1;

      return LineBreakResult.OK;
    }

    return LineBreakResult.OK;
  }

  @Override
  public LineBreakResult paint() throws IOException {
    return paintText((PageRenderer) getOutput(), 0.0F, false);
  }

  @Override
  public int getOrder() {
    return 0;
  }

  @Override
  protected int computeLeftOffset(float availWidth) {
    return 0;
  }

  @Override
  public String toString() {
    return getText(null);
  }

  /**
   * Returns null when the element has no text. An end past the text is clamped: with a text of
   * length 5 and textEnd 8, the range runs to 5.
   */
  public String getText(LayoutState pane) {
    String txt = element.getText();
    if (txt == null) {
      return null;
    }

    if (textStart == textEnd) {
      cachedText = "";
    } else {
      cachedText = txt.substring(textStart, ((txt.length() < textEnd) ? txt.length() : textEnd));
    }
    return cachedText;
  }

  /**
   * Counts spaces inside the range; with full set, spaces at the end of the range are taken off.
   * For example, " a b  " gives 4, or 2 with full set.
   */
  public int countSpaces(boolean full) {
    if (textStart == textEnd) {
      return 0;
    }

    String txt = element.getText();

    if (txt == null) {
      return 0;
    }

    char[] chars = txt.toCharArray();
    int end = Math.min(this.textEnd, chars.length);
    int num = 0;
    for (int i = textStart; i < end; i++) {
      if (chars[i] == ' ') {
        num++;
      }
    }

    if (full) {
      for (int i = end - 1; (i >= this.textStart) && (chars[i] == ' '); i--) {
        num--;
      }
    }

    return num;
  }

  /**
   * Null text, an empty range and right-to-left text all give false.
   */
  public boolean endsWithSpace() {
    String txt = toString();
    if (txt == null || textStart == textEnd) {
      return false;
    }
    if (element.isRtl()) {
      return false;
    }
    if (element.isRtl() && (txt.startsWith(" ") && !txt.endsWith(" ")))
      return true;
    return txt.endsWith(" ");
  }

  /**
   * Scans the element's whole text from its end, not only this fragment's range; "ab  " gives 2.
   */
  public int countTrailingSpaces() {
    String txt = element.getText();
    if ((txt == null) || (textStart == textEnd)) {
      return 0;
    }
    int count = 0;
    for (int i = txt.length() - 1; i >= 0; i--) {
      if (txt.charAt(i) != ' ') {
        break;
      }
      count++;
    }
    return count;
  }

  @Override
  public StringBuilder toTreeString(int detail, int indent) {
    // Below detail level 5 the fragment adds nothing to the tree dump.
    if (detail < 5) {
      return new StringBuilder();
    }
    StringBuilder str = indent(indent);

    String txt = toString();

    return new StringBuilder(str).append("\"").append(txt).append("\" x=").append(this.originX)
        .append(", w=").append(this.contentWidth).append("\n");
  }

  @Override
  public RenderBox appendChild(RenderBox box) {
    return null;
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  protected int getBorderLeft(float availWidth) {
    return 0;
  }

  @Override
  protected int getBorderRight(float availWidth) {
    return 0;
  }

  @Override
  protected int getBorderTop(float availWidth) {
    return 0;
  }

  @Override
  protected int getBorderBottom(float availWidth) {
    return 0;
  }

  @Override
  protected int getPaddingLeft(float availWidth) {
    return 0;
  }

  @Override
  protected int getPaddingRight(float availWidth) {
    return 0;
  }

  @Override
  protected int getPaddingTop(float availWidth) {
    return 0;
  }

  @Override
  protected int getPaddingBottom(float availWidth) {
    return 0;
  }

  /** The text's parent element has a box of its own: a note call or note body that carries its renderer. */
  private boolean parentHasBox() {
    return element.getParent() instanceof com.melvatro.html.doc.elements.NoteCallElement
        && ((com.melvatro.html.doc.elements.NoteCallElement) element.getParent()).getRenderer() != null
        || element.getParent() instanceof com.melvatro.html.doc.elements.NoteElement
        && ((com.melvatro.html.doc.elements.NoteElement) element.getParent()).getRenderer() != null;
  }

  @Override
  protected int resolveMarginLeft(float availWidth) {
    if (parentHasBox()) {
      return 0;
    }
    return super.getBorderLeft(availWidth);
  }

  @Override
  protected int resolveMarginRight(float availWidth) {
    if (parentHasBox()) {
      return 0;
    }
    return super.getBorderRight(availWidth);
  }

  @Override
  protected int resolveCollapsedMarginTop(float availWidth) {
    if (parentHasBox()) {
      return 0;
    }
    return super.getBorderTop(availWidth);
  }

  @Override
  protected int resolveCollapsedMarginBottom(float availWidth) {
    if (parentHasBox()) {
      return 0;
    }
    return super.getBorderBottom(availWidth);
  }

  @Override
  public void setOffsetX(float offset) {
    this.originX = offset;
  }

  @Override
  public void setContainer(RowBox row) {
    this.border = row;
  }

  public int getSpanIndex(LayoutState pane) {
    // Inside an artifact no index is taken from the pane and -1 is returned.
    if (pane.isInArtifact()) {
      return -1;
    }
    if (this.cachedSpanIndex < 0) {
      this.cachedSpanIndex = pane.nextIndex();
    }
    return this.cachedSpanIndex;
  }

  @Override
  public boolean isRtl() {
    return this.element.isRtl();
  }

  /**
   * Drops one trailing soft hyphen by shrinking textEnd; the return value is 0 in both cases. The
   * element text must be non-null whenever textEnd is above 0.
   */
  public int removeSoftHyphen() {
    String txt = element.getText();
    if ((this.textEnd > 0) && (txt.charAt(this.textEnd - 1) == '\u00ad')) {
      this.textEnd -= 1;
      this.cachedText = null;
    }
    return 0;
  }

  @Override
  public char getFillChar() {
    String s = toString();
    if ((s == null) || ("".equals(s.trim()))) {
      return ' ';
    }
    s = s.trim();
    char result = s.charAt(0);
    for (int i = 0; i < s.length(); i++) {
      result = s.charAt(i);
      if (result == '\u00ad')
        continue;
      if (Character.isWhitespace(result))
        continue;
      if (Character.isDigit(result))
        continue;
      if ((result == '(') || (result == ')') || (result == '[') || (result == ']')
          || (result == '{') || (result == '}'))
        continue;
      if ((result == '-') || (TextUtil.isNeutral(result)))
        continue;
      break;
    }
    return result;
  }
}
