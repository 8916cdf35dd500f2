/*
 * Lays out and paints a select element as a single-row drop-down or a multi-row list box, or hands
 * it to the output as a form field. calcMinWidth collects the option labels and the selected
 * index. renderTo calls it after setting the text direction, scrollbar width and row count, so
 * renderTo must run before renderContent or dump read those fields. renderContent draws the labels
 * inside a clip of the padding box and the scrollbar arrows outside it. In form mode it instead
 * passes labels, values and selection flags as a list field.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.parser.ParserHandler;
import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

public final class SelectRender extends BaseRenderer implements FlexItem
{
  /**
   * Horizontal position set through setX. renderContent pushes it as its first translation, and
   * dump adds it to the layout offset.
   */
  private float posX;
  /**
   * Set in renderTo: zero when the scrollbar keyword is NONE, otherwise one line height. The row
   * highlight width subtracts it.
   */
  private int scrollbarWidth;
  /**
   * Index into options of the label shown or highlighted. After calcMinWidth it is 0 or more and
   * within the list.
   */
  private int selectedIndex;
  /**
   * Display labels in document order, with group members prefixed by four spaces. The list is
   * never empty after calcMinWidth.
   */
  private java.util.Vector<String> options;
  /**
   * Rows taken from the size attribute, at least 1. A value of 1 selects the drop-down drawing and
   * the single-row form field kind.
   */
  private int visibleRows;
  /**
   * Copied from the canvas in renderTo and used when measuring label widths; it is false until
   * then.
   */
  private boolean reversed;

  public SelectRender(Element element)
  {
    super(element);
  }

  @Override
  public int calcPrefWidth(float refWidth)
  {
    return calcMinWidth(refWidth) + computeTotalWidth(refWidth);
  }

  @Override
  public int calcMinWidth(float refWidth)
  {
    int minWidth = 0;

    CssLength startLength = getStartLength();
    // Only an absolute start length sets a width floor; auto and relative lengths leave it at 0.
    if (!(startLength.isAuto()) && (!(startLength.isRelative())))
    {
      minWidth = startLength.toPixels(refWidth, this.element.getEmSize(), this.element.getExSize());
    }
    CssKeyword alignment = getAlignment();
    // End or right alignment also lets a non-auto end length raise the floor.
    if ((alignment == CssKeyword.END) || (alignment == CssKeyword.RIGHT))
    {
      CssLength endLength = getEndLength();
      if (!(endLength.isAuto()))
        minWidth = Math.max(minWidth, endLength.toPixels(refWidth, this.element.getEmSize(), this.element.getExSize()));

    }

    // Collect the option labels; options inside a group are indented.
    this.selectedIndex = -1;
    this.options = new java.util.Vector();
    float textWidth = 0.0F;
    int count = 0;
    SelectElement select = (SelectElement)this.element;
    boolean multiple = select.isMultiple();
    java.util.List children = select.getChildren();
    if (children != null)
    {
      for (Element child : (java.util.List<Element>) children){
        if (child.getTag() == ParserHandler.OPTGROUP)
        {
          for (Element groupChild : child.getChildren()){
            if (groupChild.getTag() != ParserHandler.OPTION)
              continue;
            // For a single select this condition always holds, so the last selected option wins.
            // For a multiple select only the first selected option counts. Example: A, B selected,
            // C selected gives index 2 for single and 1 for multiple.
            if ((groupChild.getAttributes().getString("selected", null) != null) && ((!(multiple)) || (this.selectedIndex < 0)))
            {
              this.selectedIndex = count;
            }
            // The indent is stored in the label, so it both widens the measured text and appears
            // when drawn.
            String text = "    " + groupChild.getText();
            textWidth = Math.max(textWidth, this.element.getFont().stringWidth(text, this.reversed));
            this.options.add(text);
            ++count;
          }

        }
        else if (child.getTag() == ParserHandler.OPTION)
        {
          if ((child.getAttributes().getString("selected", null) != null) && ((!(multiple)) || (this.selectedIndex < 0)))
          {
            this.selectedIndex = count;
          }
          String text = child.getText();
          textWidth = Math.max(textWidth, this.element.getFont().stringWidth(text, this.reversed));
          this.options.add(text);
          ++count;
        }

      }

    }

    // An empty select still gets one blank label, so selectedIndex 0 stays valid for drawing.
    if (count == 0)
    {
      this.options.add("");
    }
    if (this.selectedIndex < 0) {
      this.selectedIndex = 0;
    }
    // Adds one line height for the scrollbar column, the box spacing, and the wider of the rounded
    // text width and the floor. Example: text 80.4, floor 100, line height 16 and box space 10
    // give 16 + 10 + 100 = 126.
    int scrollbar = (int)select.getLineHeight();
    return scrollbar + getBoxSpace(refWidth) + Math.max((int)(textWidth + 0.5F), minWidth);
  }

  @Override
  public RenderResult renderTo(ElementRender.AlignMode alignMode, RenderCanvas canvas)
  {
    // The direction must be set before calcMinWidth below measures labels with it.
    this.reversed = canvas.isReversed();
    SelectElement select = (SelectElement)this.element;
    this.scrollbarWidth = (select.getAttributes().getKeyword("scrollbar") == CssKeyword.NONE) ? 0 : (int)select.getLineHeight();

    // A missing, zero or negative size gives one row.
    this.visibleRows = Math.max(1, select.getAttributes().getInt("size", 1));

    this.availableWidth = (int)canvas.getAvailableWidth();
    // Lays out at the minimum width measured against the current content width, with one line of
    // height per visible row. This call also rebuilds options and selectedIndex.
    RenderResult result = layoutBox(canvas, calcMinWidth(this.contentWidth), this.element.getLineHeight() * this.visibleRows);
    this.offset = new Cursor(getContentLeft(this.availableWidth), getMaxWidthWithMargins((float) this.availableWidth));
    renderPageBreaks(canvas);
    return result;
  }

  @Override
  public RenderResult renderContent(RenderOutput output)
  {
    SelectElement select = (SelectElement)this.element;
    float width = this.contentWidth;

    // Two translations are pushed here and both are popped at the end: posX first, then the layout
    // offset.
    output.pushTranslation(new Cursor(this.posX, 0.0F));
    output.pushTranslation(this.offset);
    boolean transformed = applyTransform(output);
    Cursor position = output.getPosition();
    boolean multiple = select.isMultiple();
    float rowHeight = select.getLineHeight();
    RgbColor savedColor = output.getColor();
    RgbColor textColor = this.element.getAttributes().getColor("color", null);
    output.setOpacity(getStyle().getOpacity(), false);

    if (output.isTextMode()) {
      output.setFont(this.element.getFont());
      output.setColor(textColor);
      output.drawMarker("[", this.posX, 0.0F);
    }

    paint(output);

    if (!(output.isFormMode())) {
      // Label drawing is clipped to the padding box, so rows past the box height are cut off.
      output.saveState();
      output.clipRect((int)position.getX() - getPaddingLeft(width), (int)position.getY() - getPaddingTop(width), (int)this.contentWidth + getPaddingLeft(width) + getPaddingRight(width), this.top + getPaddingTop(width) + getPaddingBottom(width));

      if (textColor != null) {
        output.setColor(textColor);
      }
      int ascent = (int)select.getFont().getAscent(output.isReversed());
      output.setFont(this.element.getFont());
      if (this.visibleRows == 1) {
        String text = reorderRtl((String)this.options.get(this.selectedIndex));
        // Centers one line vertically. With top 20, line height 16 and ascent 12, (20 - 16 - 1) /
        // 2 is 1 in integer math, so the baseline lands at 13.
        int textY = (this.top - (int)(select.getLineHeight() + 0.5F) - 1) / 2 + ascent;
        output.drawString(text, (int)position.getX(), (int)(position.getY() + textY));
      } else {
        int rowY = 0;
        int first = this.selectedIndex;
        int rowCount = this.visibleRows;
        int tailHeight = (int)((this.options.size() - this.selectedIndex) * rowHeight);
        // Start above the selected option when the rest of the list cannot fill the box.
        if (tailHeight < this.top) {
          // Starts above the selected option. Example: 10 options, selected 8, row height 16, box
          // 70. The tail is 32 and the gap 38, so extraRows is 2 and the remainder 6. Drawing
          // starts 10 pixels above the top at option 5, and option 9 ends flush with the bottom.
          int extraRows = (int)((this.top - tailHeight) / rowHeight);
          int remainder = (this.top - tailHeight) % (int)rowHeight;
          if (remainder > 0) {
            rowY = (int)(rowY - (rowHeight - remainder));
          }
          first -= extraRows + (remainder > 0 ? 1 : 0);
          rowCount += extraRows + (remainder > 0 ? 1 : 0);
          first = Math.max(0, first);
        }
        // When the visible rows cannot fill the box, the row limit is lifted and rows continue
        // until the list ends.
        if (this.visibleRows * rowHeight < this.top) {
          rowCount = 32767;
        }
        for (int n = 0; (n < rowCount) && (first + n < this.options.size()); ++n) {
          OptionElement option = select.getOption(first + n);
          if (option != null)
          {
            // Multiple selects apply option colors to every option that has them; single selects
            // apply them only to the selected one.
            if ((multiple) || (this.selectedIndex == first + n))
            {
              RgbColor optionColor = option.getAttributes().getColor("background-color", null);
              if (optionColor != null) {
                output.setColor(optionColor);
                // The highlight spans the padding box width less the scrollbar column.
                output.fillRect((int)(position.getX() - getPaddingLeft(width)), (int)position.getY() + rowY, (int)this.contentWidth - this.scrollbarWidth + getPaddingLeft(width) + getPaddingRight(width), (int)rowHeight);
              }

              optionColor = option.getAttributes().getColor("color", null);
              if (optionColor != null) {
                output.setColor(optionColor);
              }
            }
            output.drawString(reorderRtl((String)this.options.get(first + n)), (int)position.getX(), (int)position.getY() + ascent + rowY);

            // rowY only advances for options that resolve, so a null lookup takes up no row.
            rowY = (int)(rowY + rowHeight);
            // The color goes back to the element color, or to the color saved on entry, so one
            // option's color does not carry over to the next.
            if (textColor != null)
              output.setColor(textColor);
            else {
              output.setColor(savedColor);
            }
          }
        }
      }
      // The transform is undone before restoreState and reapplied after it, so the scrollbar is
      // drawn transformed but outside the label clip.
      if (transformed) {
        restoreGraphics(output);
      }
      output.restoreState();

      transformed = applyTransform(output);
      if (this.scrollbarWidth > 0) {
        RgbColor highlightColor = this.element.getAttributes().getColor("scrollbar-highlight-color", new RgbColor(this.defaultHighlightColor));

        RgbColor arrowColor = this.element.getAttributes().getColor("scrollbar-arrow-color", new RgbColor(this.defaultArrowColor));

        // Arrow size is the row height less two insets, rounded down to even by the shifts. Row
        // height 16 gives inset 4 and size 8; row height 19 gives inset 4 and size 10.
        int inset = Math.max(2, (int)rowHeight / 4);
        int x = (int)position.getX();
        int barX = (int)this.contentWidth + getPaddingRight(width) - this.scrollbarWidth;
        int y = (int)position.getY() - getPaddingTop(width);
        output.setColor(highlightColor);
        output.fillRect(x + barX, y, this.scrollbarWidth, this.top + getPaddingTop(width) + getPaddingBottom(width));

        // Antialiasing is turned on for the arrows, and the previous hint is restored after they
        // are drawn.
        Object oldHint = output.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        output.setColor(arrowColor);
        output.setStrokeColor(arrowColor);
        output.setStroke(new BasicStroke(rowHeight / 12.0F));
        if (this.visibleRows == 1) {
          int arrowY = this.top / 4 + getMaxWidthWithMargins(this.contentWidth);
          int arrowX = barX + inset;
          int arrowSize = (int)rowHeight - inset * 2 >> 1 << 1;
          int[] xs = new int[] { arrowX, arrowSize / 2 + arrowX, arrowSize + arrowX };

          // The drop-down triangle points down, or up when the select reports an up arrow.
          int[] ys = !(select.isArrowUp()) ? new int[] { arrowY, arrowSize / 2 + arrowY, arrowY } : new int[] { arrowSize / 2 + arrowY, arrowY, arrowSize / 2 + arrowY };

          GeneralPath path = new GeneralPath(0, xs.length);
          path.moveTo(x + xs[0], y + ys[0]);
          for (int k = 1; k < xs.length; ++k) {
            path.lineTo(x + xs[k], y + ys[k]);
          }
          output.paintPath(path);
        } else {
          int arrowX = barX + inset;
          int arrowSize = (int)rowHeight - inset * 2 >> 1 << 1;
          int arrowY = inset + getMaxWidthWithMargins(this.contentWidth);

          int[] xs = { arrowX, arrowSize / 2 + arrowX, arrowSize + arrowX };

          // The list box gets an upward triangle at the top of the bar.
          int[] ys = { arrowSize / 2 + arrowY, arrowY, arrowSize / 2 + arrowY };

          GeneralPath path = new GeneralPath(0, xs.length);

          path.moveTo(x + xs[0], y + ys[0]);
          for (int k = 1; k < xs.length; ++k) {
            path.lineTo(x + xs[k], y + ys[k]);
          }

          output.paintPath(path);

          // The second triangle points down, with its apex at top - arrowSize / 2 - 1 near the
          // bottom of the bar.
          int bottomY = this.top - arrowSize - 1;

          int[] bottomYs = { bottomY, arrowSize / 2 + bottomY, bottomY };
          path = new GeneralPath(0, xs.length);

          path.moveTo(x + xs[0], y + bottomYs[0]);
          for (int k = 1; k < xs.length; ++k) {
            path.lineTo(x + xs[k], y + bottomYs[k]);
          }
          output.paintPath(path);
        }

        output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
      }

    }
    else
    {
      CssKeyword readonly = this.element.getAttributes().getValue("readonly");
      CssKeyword name = this.element.getAttributes().getValue("name");
      Bounds bounds = new Bounds(position.getX() - getPaddingLeft(width), position.getY() - getPaddingTop(width), this.contentWidth + getPaddingLeft(width) + getPaddingRight(width), this.top + getPaddingTop(width) + getPaddingBottom(width));

      // Form mode skips painting and passes each resolvable option as its label, its value
      // attribute or null, and its selected flag.
      java.util.List optionList = new java.util.ArrayList();
      for (int j = 0; j < this.options.size(); ++j) {
        OptionElement option = select.getOption(j);
        if (option != null) {
          CssKeyword value = option.getAttributes().getValue("value");
          optionList.add(new RenderOutput.ListOption((String)this.options.get(j), value == null ? null : value.toString(), option.isSelected()));
        }

      }

      boolean multipleAttr = this.element.getAttributes().getKeyword("multiple") != null;
      // The field kind differs between one visible row and more, and the bounds are the padding
      // box.
      output.addFormField((this.visibleRows <= 1) ? 9 : 8, bounds, null, name != null ? name.toString() : null, false, optionList, multipleAttr, readonly != null, this.visibleRows, 0, this.element.getForm().getName(), this.element.getForm().getAction(), getFieldStyle(output), getTooltip(), null);

    }

    if (output.isTextMode()) {
      output.drawMarker(" ]", this.posX, 0.0F);
    }
    // Stroke, color and transform are put back and both translations are popped, leaving the
    // output as it was before this call.
    output.setStroke(new BasicStroke(1.0F));
    finishPaint(output);
    output.setColor(savedColor);
    if (transformed) {
      restoreGraphics(output);
    }
    output.popTranslation();
    output.popTranslation();
    return RenderResult.COMPLETE;
  }

  @Override
  public float getX()
  {
    return this.posX;
  }

  @Override
  public int getBaseline(RenderCanvas canvas)
  {
    return getMaxWidthWithMargins(this.contentWidth) + getHeight();
  }

  @Override
  public float getExtent()
  {
    return this.contentWidth;
  }

  @Override
  public float getWidth()
  {
    return this.outerWidth;
  }

  @Override
  public ElementRender createBox(ElementRender box)
  {
    return null;
  }

  @Override
  public int getLayoutKind()
  {
    return 0;
  }

  @Override
  public StringBuilder dump(int detail, int depth)
  {
    SelectElement select = (SelectElement)this.element;
    float rowHeight = select.getLineHeight();
    boolean multiple = select.isMultiple();

    StringBuilder prefix = indent(depth);
    StringBuilder out = new StringBuilder(prefix);
    out.append("<").append(this.element == null ? "anonymous" : this.element.getTag());
    float x;
    if (detail > 4)
    {
      // The position is the layout offset plus posX, with y shifted by the parent's baselineY less
      // this baseline.
      x = this.offset.getX() + this.posX;
      float y = this.offset.getY() + this.style.baselineY - getBaseline(null);

      out.append("> ").append(x).append(", ").append(y).append(" <-").append((int)this.contentWidth).append("x").append(this.top).append("->\n");
    }
    else
    {
      out.append(">\n");
    }
    int ascent = (int)select.getFont().getAscent( true);

    if (this.visibleRows == 1) {
      String text = (String)this.options.get(this.selectedIndex);
      int textY = (this.top - ascent) / 2 + ascent;
      out.append(prefix).append("  <option> \"").append(text).append("\" x=").append(this.posX).append(" y=").append( 0).append("\n");
    }
    else
    {
      int rowY = 0;
      int first = this.selectedIndex;
      int rowCount = this.visibleRows;
      int tailHeight = (int)((this.options.size() - this.selectedIndex) * rowHeight);
      // Repeats the row-window search from renderContent, but steps back extraRows + 1 whenever
      // the tail is short, even with no remainder.
      if (tailHeight < this.top) {
        int extraRows = (int)((this.top - tailHeight) / rowHeight);
        int remainder = (this.top - tailHeight) % (int)rowHeight;
        if (remainder > 0) {
          rowY = (int)(rowY - (rowHeight - remainder));
        }
        first -= extraRows + 1;
        rowCount += extraRows + 1;
        first = Math.max(0, first);
      }
      if (this.visibleRows * rowHeight < this.top) {
        rowCount = 32767;
      }
      for (int n = 0; (n < rowCount) && (first + n < this.options.size()); ++n) {
        OptionElement option = select.getOption(first + n);
        if (option != null) {
          String text = (String)this.options.get(first + n);
          out.append(prefix).append("  <option> \"").append(text).append("\" x=").append(this.posX).append(" y=").append(rowY);
          rowY = (int)(rowY + rowHeight);

          // SELECTED is printed only for highlighted options that carry a background color.
          if ((multiple) || (this.selectedIndex == first + n)) {
            RgbColor background = option.getAttributes().getColor("background-color", null);

            if (background != null) {
              out.append("  SELECTED");
            }
          }
          out.append("\n");
        }
      }
    }

    return out;
  }

  @Override
  public void setX(float x)
  {
    this.posX = x;
  }

  @Override
  public void setParent(LayoutBox parent)
  {
    // The parent layout box is stored as style, and dump reads its baselineY.
    this.style = parent;
  }
}
