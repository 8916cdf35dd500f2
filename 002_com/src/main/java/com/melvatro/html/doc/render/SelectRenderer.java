/*
 * Lays out and paints a select form control. computeWidth walks the option and optgroup children
 * to build the list of option labels, choose the selected index and find the box width. render
 * fixes the row count and scrollbar size, and renderBlock either paints the text, rows and
 * scrollbar arrows or, when output is suppressed, passes the options as tokens to drawTable.
 * describe repeats the row scrolling of renderBlock as text. computeWidth must run before
 * renderBlock or describe, because options and selectedIndex are only filled there.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.InputElement2;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class SelectRenderer extends LayoutBox implements Renderer {
  /**
   * Option labels in document order, with group members already indented; it holds one empty
   * string when there are no options, so index 0 stays valid.
   */
  private Vector<String> options;
  /**
   * Index into options of the option shown or scrolled to; it is 0 when no option carries the
   * selected attribute.
   */
  private int selectedIndex;
  /**
   * Horizontal drawing origin, set through setWidth and returned by getLeft.
   */
  private float left;
  /**
   * Row count from the size attribute, at least 1; a value of 1 selects the single-row drop-down
   * painting.
   */
  private int visibleRows;
  /**
   * Canvas active flag copied in render and passed to the font when measuring option text.
   */
  private boolean active;
  /**
   * Equals the item height when neither scrollbar style is NONE, and 0 otherwise; it is subtracted
   * from the row width when highlighting and aligning.
   */
  private int scrollbarWidth;
  // negative until the width has been computed once
  private int cachedWidth = Short.MIN_VALUE;

  /**
   * Canvas width of the last render pass; this sentinel, far outside normal widths, keeps the next
   * pass from being skipped.
   */
  float lastWidth = -163840f;
  Box.LayoutPhase lastPhase = null;

  public SelectRenderer(Element element) {
    super(element);
  }

  @Override
  public int getPreferredWidth(float width) throws IOException {
    return computeWidth(width) + getHorizontalExtent();
  }

  @Override
  public int computeWidth(float width) throws IOException {
    int result;
    if (cachedWidth >= 0)
      return cachedWidth;
    result = 0;
    SizeSpec ssp = getWidthSpec();
    if (!ssp.isAuto() && !ssp.isPercent())
      result = ssp.resolve(width, element);
    if (hasMinWidth()) {
      ssp = getMinWidthSpec();
      if (!ssp.isAuto())
        result = Math.max(result, ssp.resolve(width, element));
    }
    // options and selectedIndex are filled only here, so this must run before anything reads them.
    selectedIndex = -1;
    options = new Vector<String>();
    // mw is the widest text, fw the width of the first option and sw the width of the first option
    // accepted as selected; -1 means not seen yet.
    float mw = 0, fw = -1, sw = -1;
    int index = 0;
    InputElement2 select = (InputElement2) element;
    boolean multi = select.isMultiple();
    List children = select.getChildren();
    if (children != null) {
      for (Element child : (List<Element>) children) {
        if (child.getTag() == ElementType.OPTGROUP) {
          // options of a group are indented
          for (Element subchild : child.getChildren()) {
            if (subchild.getTag() != ElementType.OPTION)
              continue;
            // The four leading spaces are counted in the measured width and stored in the label,
            // so group members paint indented.
            String text = "    " + subchild.getText();
            float w = element.getFont().measureWidth(text, active);
            mw = Math.max(mw, w);
            if (fw < 0)
              fw = w;
            if (subchild.getDocument().getAttribute("selected", null) != null) {
              // A single select keeps the last selected option, because each match overwrites the
              // index, while a multiple select keeps the first. sw stays at the first match: for B
              // and C both selected in a single select, the index points to C but sw is B's width.
              if (!multi || selectedIndex < 0) {
                selectedIndex = index;
                if (sw < 0)
                  sw = w;
              }
            }
            options.add(text);
            index++;
          }
        } else {
          if (child.getTag() != ElementType.OPTION)
            continue;
          String text = child.getText();
          float w = element.getFont().measureWidth(text, active);
          mw = Math.max(mw, w);
          if (fw < 0)
            fw = w;
          if (child.getDocument().getAttribute("selected", null) != null) {
            if (!multi || selectedIndex < 0) {
              selectedIndex = index;
              if (sw < 0)
                sw = w;
            }
          }
          options.add(text);
          index++;
        }
      }
    }
    // With no options one empty label is added, so selectedIndex 0 still indexes a string.
    if (index == 0)
      options.add("");
    if (selectedIndex < 0)
      selectedIndex = 0;
    // Inside a container with an auto min-width, the width follows the selected option (or the
    // first option, or 0) instead of the widest one.
    if (isNestedInContainer() && getMinWidthSpec().isAuto()) {
      if (sw < 0)
        sw = Math.max(0, fw);
      mw = sw;
    }
    // The scrollbar strip is as wide as one item height unless either scrollbar style is NONE.
    int sbw = (select.getDocument().getStyleValue("scrollbar") != CssDisplay.NONE) && (select.getDocument().getStyleValue("scrollbar-width") != CssDisplay.NONE) ? (int) select.getItemHeight() : 0;
    cachedWidth = Math.max((int) (mw + 0.5f), result) + sbw + getHorizontalSpacing();
    return cachedWidth;
  }

  @Override
  public void layout(float width) throws IOException {
    float aw = element.getPageStyle().getPageWidth();
    LayoutState firstCanvas = getCanvas();
    LayoutState neoLayoutState = new LayoutState(firstCanvas.melvatro,null,32767, aw, true);
    getElement().getPageStyle().pushLayout(neoLayoutState);
    neoLayoutState.pushWidth(width);
    Box.LayoutPhase phase = Box.LayoutPhase.Stretch;
    try {
      render(phase);
    } finally {
      neoLayoutState.popWidth();
      mergeBreaks(firstCanvas, neoLayoutState);
      getElement().getPageStyle().pushLayout(firstCanvas);
    }
  }

  @Override
  public LineBreakResult render(Box.LayoutPhase phase) throws IOException {
    LineBreakResult result = null;
    LayoutState c = getCanvas();
    float width = (int) c.currentWidth();
    // a repeated layout at the same width is skipped unless the phase always needs it
    if ((width == lastWidth)  && phase!=Box.LayoutPhase.Special && phase!=Box.LayoutPhase.ApplyComputed && phase!=Box.LayoutPhase.AlignPercentual)
      return LineBreakResult.OK;
    // A MinWidth pass stores the sentinel instead of its width, so the pass after it is never
    // skipped by the width check.
    if(phase!= Box.LayoutPhase.MinWidth)
      lastWidth = width;
    else
      lastWidth = -163840f;
    lastPhase = phase;
    active = c.isActive();
    InputElement2 select = (InputElement2) element;
    scrollbarWidth = (select.getDocument().getStyleValue("scrollbar") != CssDisplay.NONE) && (select.getDocument().getStyleValue("scrollbar-width") != CssDisplay.NONE) ? (int) select.getItemHeight() : 0;
    visibleRows = Math.max(1, select.getDocument().getInt("size", 1));
    availableWidth = (int) c.currentWidth();
    // The box height is the item height times the visible rows, for example 18 × 4 = 72.
    result = layoutOptions(c, computeWidth(availableWidth), element.getItemHeight() * visibleRows, true);
    offset = new FloatPoint(getLeftExtent(), getExtraWidth());
    handlePageBreaks(c);
    return result;
  }

  @Override
  public LineBreakResult renderBlock() throws IOException {
    PageRenderer renderer = (PageRenderer) getCanvas();
    InputElement2 select = (InputElement2) element;
    // The two popState calls at the end of this method follow these two setOrigin calls.
    renderer.setOrigin(new FloatPoint(left, 0));
    renderer.setOrigin(offset);
    // s records whether styles were applied, so restoreStyles runs only in that case.
    boolean s = applyStyles(renderer);
    FloatPoint pos = renderer.newOffsetBox();
    boolean multi = select.isMultiple();
    float ih = select.getItemHeight();
    Color2 lastColor = renderer.getFillColor();
    Color2 color = element.getDocument().getColor("color", null);
    renderer.setTextFlags(getElement().isPreformatted(), false);
    // In marking mode the control is wrapped in "[" here and " ]" at the end.
    if (renderer.isMarking()) {
      renderer.setFont(element.getFont());
      renderer.renderElement(color);
      renderer.drawTextAt("[", left, 0);
    }
    paintBox(renderer);
    if (!renderer.isSuppressed()) {
      renderer.beginBox();
      renderer.fillRectD((int) pos.getX() - getPaddingLeft(), ((int) pos.getY() - getPaddingTop()), ((int) width + getPaddingLeft() + getPaddingRight()), ((height + getPaddingTop() + getPaddingBottom())));
      if (color != null)
        renderer.renderElement(color);
      int base = (int) select.getFont().getBaseline(renderer.isActive());
      renderer.setFont(element.getFont());
      int lt2rt = 0;
      // If any option label uses a right-to-left script, every drawn label is aligned to the right
      // edge.
      for (int i = 0; i < options.size(); i++) {
        OptionElement opt = select.getOption(i);
        if (opt != null) {
          if (FontCache.isRtlScript(options.get(i))) {
            lt2rt = 1;
            break;
          }
        }
      }
      if (visibleRows == 1) {
        String t = reorderRtl(options.get(selectedIndex));
        // Vertically centres the single row. Example: height 24 and item height 18 give (24 - 18 -
        // 1) / 2 = 2 in integer arithmetic, plus the baseline.
        int ybase = (height - (int) (select.getItemHeight() + 0.5f) - 1) / 2 + base;
        float dx=0;
        if (lt2rt == 1) {
          // right-to-left text is aligned to the right edge
          float width = element.getFont().measureWidth(t, renderer.isActive());
          // The shift is the box width minus the text and scrollbar widths, applied only when the
          // text is narrower; width 100, text 60 and scrollbar 16 give a shift of 24.
          if (width< this.width)
            dx+=(this.width-width-scrollbarWidth);

        }
        renderer.drawText(t, (int) (pos.getX()+dx), (int) (pos.getY() + ybase));
      } else {
        int ypos = 0;
        int start = selectedIndex;
        int end = visibleRows;
        // scroll back so that the list fills the box down to its last option
        int visibleH = (int) ((options.size() - selectedIndex) * ih);
        // Example: 10 options, selected 8, item height 20, height 90. visibleH is 40, psSpace is 2
        // and mod is 10, so ypos starts at -10, start becomes 5 and end becomes 4 + 3 = 7. Rows 5
        // to 9 are drawn and the loop stops at the list end.
        if (visibleH < height) {
          int psSpace = (int) ((height - visibleH) / ih);
          int mod = (height - visibleH) % (int) ih;
          if (mod > 0)
            ypos -= ih - mod;
          int mv = start - (psSpace + 1);
          end += (psSpace + 1);
          start = Math.max(0, mv);
        }
        // When the box is taller than size rows, the row limit is lifted and only the option count
        // ends the loop.
        if ((visibleRows * ih) < height)
          end = Short.MAX_VALUE;
        for (int i = 0; i < end; i++) {
          if (start + i >= options.size())
            break;
          OptionElement opt = select.getOption(start + i);
          if (opt != null) {
            // Every option in a multiple select gets its own background and text colours, but only
            // the selected row does in a single select. The text colour is reset after each row to
            // the element colour, or to the colour in use before painting began.
            if (multi || (selectedIndex == start + i)) {
              Color2 bg = opt.getDocument().getColor("background-color", null);
              if (bg != null) {
                renderer.renderElement(bg);
                renderer.fillRect((int) (pos.getX() - getPaddingLeft()), (int) pos.getY() + ypos, (int) width - scrollbarWidth + getPaddingLeft() + getPaddingRight(), (int) ih);
              }
              Color2 fg = opt.getDocument().getColor("color", null);
              if (fg != null)
                renderer.renderElement(fg);
            }
            String t = reorderRtl(options.get(start + i));
            float dx=0;
            if (lt2rt == 1) {
              float width = element.getFont().measureWidth(t, renderer.isActive());
              if (width<this.width)
                dx+=(this.width-width-scrollbarWidth);
            }
            renderer.drawText(t, (int) (pos.getX()+dx), (int) pos.getY() + base + ypos);
            ypos += ih;
            if (color != null)
              renderer.renderElement(color);
            else
              renderer.renderElement(lastColor);
          }
        }
      }
      // The styles are restored and the text box flushed before the scrollbar, then styles are
      // applied again, so the scrollbar is drawn outside that box.
      if (s)
        restoreStyles(renderer);
      renderer.flushBox();
      s = applyStyles(renderer);
      if (scrollbarWidth > 0) {
        Color2 shadow = element.getDocument().getColor("scrollbar-highlight-color", new Color2(whiteSmoke));
        Color2 arrow = element.getDocument().getColor("scrollbar-arrow-color", new Color2(dimGray));
        // bp is an inner margin of at least 2 pixels, or a quarter of the item height when larger.
        // by is the strip's x position relative to bx, at the right edge inside the padding.
        int bp = Math.max(2, (int) ih / 4);
        int bx = (int) pos.getX();
        int by = (int) width + getPaddingRight() - scrollbarWidth;
        int bh = (int) pos.getY() - getPaddingTop();
        renderer.renderElement(shadow);
        renderer.fillRect(bx + by, bh, scrollbarWidth, height + getPaddingTop() + getPaddingBottom());
        Object ah = renderer.getHint(RenderingHints.KEY_ANTIALIASING);
        renderer.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderer.renderElement(arrow);
        renderer.drawElement(arrow);
        // The stroke width scales with the item height, so an 18-pixel item gives a 1.5-pixel
        // line.
        renderer.setStroke(new BasicStroke(ih / 12));
        if (visibleRows == 1) {
          // single drop-down arrow
          int y = (height / 4) + getExtraWidth();
          int x = by + bp;
          // The arrow length is rounded down to an even number so that len / 2 marks an exact
          // apex. Example: item height 19 and bp 4 give 11, which becomes 10.
          int len = ((int) ih - bp * 2) >> 1 << 1;
          int[] xs = new int[]{x, len / 2 + x, len + x};
          int[] ys;
          // Unchecked, the middle point lies lower on screen, giving a downward arrow; checked, it
          // lies higher, giving an upward one.
          if (!select.isChecked())
            ys = new int[]{y, len / 2 + y, y};
          else
            ys = new int[]{len / 2 + y, y, len / 2 + y};

          GeneralPath gp = new GeneralPath(0, xs.length);
          gp.moveTo(bx + xs[0], bh + ys[0]);

          for (int idx = 1; idx < xs.length; idx++) {
            gp.lineTo(bx + xs[idx], bh + ys[idx]);
          }

          renderer.drawShape(gp);
        } else {
          // up arrow at the top and down arrow at the bottom
          int x = by + bp;
          int len = ((int) ih - bp * 2) >> 1 << 1;
          int y = bp + getExtraWidth();
          int[] xs = new int[]{x, len / 2 + x, len + x};
          int[] ys = new int[]{len / 2 + y, y, len / 2 + y};

          GeneralPath gp = new GeneralPath(0, xs.length);
          gp.moveTo(bx + xs[0], bh + ys[0]);

          for (int idx = 1; idx < xs.length; idx++) {
            gp.lineTo(bx + xs[idx], bh + ys[idx]);
          }

          renderer.drawShape(gp);

          // The down arrow sits len + 1 pixels above the bottom of the content height.
          y = height - len - 1;
          ys = new int[]{y, len / 2 + y, y};

          gp = new GeneralPath(0, xs.length);
          gp.moveTo(bx + xs[0], bh + ys[0]);

          for (int idx = 1; idx < xs.length; idx++) {
            gp.lineTo(bx + xs[idx], bh + ys[idx]);
          }

          renderer.drawShape(gp);
        }
        // The antialiasing hint is put back to the value saved before the arrows were drawn.
        renderer.setHint(RenderingHints.KEY_ANTIALIASING, ah);
      }
    } else {
      // With painting suppressed, each option becomes a token holding its normalized label, its
      // normalized value or null, and its selected flag. The tokens go to drawTable with kind 8
      // for a list or 9 for a single row, and ltr is 2 if any label is right-to-left.
      CssDisplay ro = element.getDocument().getAttributeValue("readonly");
      CssDisplay name = element.getDocument().getAttributeValue("name");
      Bounds r = new Bounds(pos.getX() - getPaddingLeft(), pos.getY() - getPaddingTop(), width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
      int ltr = 0;
      List<PageRenderer.TextToken> tokens = new ArrayList<PageRenderer.TextToken>();
      for (int i = 0; i < options.size(); i++) {
        OptionElement opt = select.getOption(i);
        if (opt != null) {
          CssDisplay value = opt.getDocument().getAttributeValue("value");
          tokens.add(new PageRenderer.TextToken(normalize(options.get(i)), value == null ? null : normalize(value.toString()), opt.isSelected()));
          if(FontCache.isRtlScript(options.get(i)))
            ltr = 2;
        }
      }
      boolean multiple = element.getDocument().getAttributeValue("multiple") != null;
      renderer.drawTable(element, visibleRows > 1 ? 8 : 9, r, null, name == null ? null : name.toString(), false, tokens, multiple, ro != null, visibleRows, ltr,
        element.getPageStyle().getFontFamily(), element == null ? 0f : element.getWidthValue(), element.getPageStyle().getFontStyle(), getTitle((LayoutState) renderer), getLang(), null);
    }
    if (renderer.isMarking())
      renderer.drawTextAt(" ]", left, 0);
    // The stroke is reset to 1 so the borders do not inherit the arrow stroke width.
    renderer.setStroke(new BasicStroke(1f));
    paintBorders(renderer);
    renderer.renderElement(lastColor);
    if (s)
      restoreStyles(renderer);
    renderer.popState();
    renderer.popState();
    return LineBreakResult.OK;
  }

  @Override
  public float getLeft() {
    return left;
  }

  @Override
  public int measure(LayoutState firstCanvas) throws IOException {
    return getExtraWidth() + getColumnCount();
  }

  @Override
  public float getHeight2() {
    return this.width;
  }

  @Override
  public float getOuterSize() {
    return this.outerSize;
  }

  @Override
  public Box getChildBox(Box caller) {
    return null;
  }

  @Override
  public int getInlineOffset() {
    return 0;
  }

  @Override
  public StringBuilder describe(int level, int shiftLen) throws IOException {
    StringBuilder octx = new StringBuilder();
    InputElement2 select = (InputElement2) element;
    float ih = select.getItemHeight();
    boolean multi = select.isMultiple();
    StringBuilder inset = indent(shiftLen);
    octx.append(inset);
    octx.append("<").append(element == null ? "anonymous" : element.getTag());
    if (level > 4) {
      octx.append("> ").append(offset.getX() + left).append(", ").append(offset.getY() + row.usedHeight - measure(null)).append(" <-").append((int) width).append("x").append(height).append("->\n");
    } else {
      octx.append(">\n");
    }
    int base = (int) select.getFont().getBaseline(true);
    if (visibleRows == 1) {
      String t = options.get(selectedIndex);
      int ybase = (height - base) / 2 + base;
      octx.append(inset).append("  <option> \"").append(t).append("\" x=").append(left).append(" y=").append(0).append("\n");
    } else {
      int ypos = 0;
      int start = selectedIndex;
      int end = visibleRows;
      int visibleH = (int) ((options.size() - selectedIndex) * ih);
      if (visibleH < height) {
        int psSpace = (int) ((height - visibleH) / ih);
        int mod = (height - visibleH) % (int) ih;
        if (mod > 0)
          ypos -= ih - mod;
        int mv = start - (psSpace + 1);
        end += (psSpace + 1);
        start = Math.max(0, mv);
      }
      if ((visibleRows * ih) < height)
        end = Short.MAX_VALUE;
      for (int i = 0; i < end; i++) {
        if (start + i >= options.size())
          break;
        OptionElement opt = select.getOption(start + i);
        if (opt != null) {
          String t = options.get(start + i);
          octx.append(inset).append("  <option> \"").append(t).append("\" x=").append(left).append(" y=").append(ypos);
          ypos += ih;
          if (multi || (selectedIndex == start + i)) {
            Color2 bg = opt.getDocument().getColor("background-color", null);
            if (bg != null)
              octx.append("  SELECTED");
          }
          octx.append("\n");
        }
      }
    }
    return octx;
  }

  @Override
  public void setWidth(float w) {
    left = w;
  }

  @Override
  public void append2(Row parent) {
    super.row = parent;
  }

  @Override
  public char getFirstChar() {
    return ' ';
  }

}
