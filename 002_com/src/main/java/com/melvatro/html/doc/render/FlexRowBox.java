/*
 * Lays out and draws one line of a flex container. Items arrive one at a time through placeItem or
 * placeInline, which advance usedWidth, reduce freeSpace and return a LineBreakResult when the
 * item must wrap to a new row. finishRow then runs once per row: distributeSpace sizes each item
 * and sets lineHeight and baseline, and then stretch offsets, right-to-left reordering and
 * justify-content positions are applied to the items list. renderBlock later draws the items in
 * that final order. The inherited fields items, freeSpace, usedWidth, lineHeight and baseline
 * carry state between these phases.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;
import java.io.IOException;
import java.util.ArrayList;

public class FlexRowBox extends Row {

  public FlexRowBox(LayoutBox containerBox, FloatBox bounds, boolean embedded, int emSize) {
    super(containerBox, bounds, embedded, emSize);
  }

  @Override
  public void finishRow(Box nextInLine) throws IOException {

    if (laidOut) {
      return;
    }

    laidOut = true;
    if (items == null || items.size() == 0) {
      return;
    }

    if (items.size() == 1 && items.get(0) instanceof LayoutBox2) {
      if (((LayoutBox) items.get(0)).getElement().getType() == ElementType.BR) {
        items.remove(0);
        setRowIndex(0);
        return;
      }
    }

    if (items.size() == 1 && items.get(0) instanceof LabelRenderer) {
      if (nextInLine != null && nextInLine.getElement()!=null) {
        setRowIndex((int) nextInLine.getElement().getIndex());
      } else {
        setRowIndex(((LabelRenderer) items.get(0)).getLineHeight());
        ((LabelRenderer) items.get(0)).reset();
      }
      return;
    }

    // A failure while sizing is printed and ignored, so the alignment and positioning below still
    // run on whatever widths the items already have.
    try {
      distributeSpace();
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    CssStyle.ItemPosition alignItem = getContainer().getStyle().getAlignItems();

    // For stretch or normal alignment, every layout box except markup anchors is offset by the
    // line height that distributeSpace just computed.
    if (alignItem == CssStyle.ItemPosition.ItemPositionStretch
        || alignItem == CssStyle.ItemPosition.ItemPositionNormal) {
      int lh = lineHeight;
      for (Renderer item : items) {
        if (item instanceof LayoutBox && !(item instanceof MarkupAnchor)) {
          ((LayoutBox) item).setOffset(lh);
        }
      }
    }

    boolean vertical = getContainer().getElement().getWritingMode().isVertical();
    CssStyle.FlexDirection flexDir = getContainer().getStyle().getFlexDirection();

    CssStyle.ContentPosition contentPos = getContainer().getStyle().getJustifyContent();

    // In horizontal right-to-left text, a leading checkbox or label moves to the end of the row.
    // All items are then placed again left to right, each starting where the previous one's width
    // ends.
    if (!vertical) {
      if (items != null && items.size() > 0
          && getContainer().getElement().getWritingMode().isRightToLeft()) {
        Renderer item = items.get(0);
        if (item instanceof Checkbox || item instanceof LabelRenderer) {
          items.remove(0);
          items.add(item);
          float x = 0;
          for (Renderer aux : items) {
            aux.setPosition(x);
            x = x + aux.getWidth();
          }
        }
      }
    }

    // Items are reordered and placed again only when the text is vertical, the direction is
    // row-reverse, or justify-content is set.
    if (vertical || flexDir == CssStyle.FlexDirection.FlowRowReverse
        || contentPos != CssStyle.ContentPosition.ContentPositionNormal) {

      int flexItemsCount = 0;
      ArrayList<Renderer> tmp = new ArrayList<>(items.size());

      // Markup anchors are counted out of flexItemsCount but still kept in tmp. Each empty item is
      // inserted at the front. A non-empty item is inserted at the index of the first empty item
      // from the front, or appended if tmp has no empty item.
      for (Renderer r : items) {
        if (!(r instanceof MarkupAnchor)) {
          flexItemsCount++;
        }
        if (r.isEmpty()) {
          tmp.add(0, r);
        } else {
          int i = 0;
          while (i < tmp.size() && !tmp.get(i).isEmpty()) {
            i++;
          }
          tmp.add(i, r);
        }
      }

      if (getContainer().getElement().getWritingMode().isRightToLeft()) {
        Renderer item = tmp.get(0);
        if (item instanceof Checkbox || item instanceof LabelRenderer) {
          tmp.remove(0);
          tmp.add(item);
        }
      }

      // Row-reverse reverses tmp. Normal, left and flex-start justification then become right, so
      // the reversed items pack against the far edge.
      if (flexDir == CssStyle.FlexDirection.FlowRowReverse) {
        ArrayList<Renderer> tmp1 = new ArrayList<>(items.size());
        for (Renderer r : tmp) {
          tmp1.add(0, r);
        }
        tmp = tmp1;
        if(contentPos==CssStyle.ContentPosition.ContentPositionNormal || contentPos == CssStyle.ContentPosition.ContentPositionLeft || contentPos == CssStyle.ContentPosition.ContentPositionFlexStart) {
          contentPos = CssStyle.ContentPosition.ContentPositionRight;
        }
      }

      // Example with freeSpace 60 and 3 flex items: center starts at 30 and right starts at 60.
      // Space-around uses xDelta 20 and starts at 10. Space-between uses xDelta 30 and starts at
      // 0, while a single item gets no gap.
      float x = 0;
      float xDelta = 0;
      switch (contentPos) {
        case ContentPositionCenter:
          x = freeSpace / 2;
          break;
        case ContentPositionRight:
        case ContentPositionFlexEnd:
          x = freeSpace;
          break;

        case ContentDistributionSpaceAround:
          xDelta = freeSpace / flexItemsCount;
          x = xDelta / 2;
          break;
        case ContentDistributionSpaceBetween:
          if (flexItemsCount > 1) {
            xDelta = freeSpace / (flexItemsCount - 1);
          }
          break;
      }

      // Markup anchors keep their previous position and take no space in the running x.
      for (Renderer r : tmp) {
        if (r instanceof MarkupAnchor) {
          continue;
        }
        r.setPosition(x);
        x = x + r.getWidth() + xDelta;
      }

      items = tmp;
    }

  }

  /**
   * Pairs a layout box with a horizontal position.
   */
  public class ItemRef {

    public LayoutBox item;
    public float position;

    public ItemRef(LayoutBox item, float position) {
      this.item = item;
      this.position = position;
    }
  }

  /**
   * Holds the per-item sizing values that distributeSpace works out. fixed marks an item whose
   * width, height and flex-basis are all auto. finalSize is the size finally given to the item.
   */
  public class ItemMetrics {

    public float contentWidth, targetWidth, maxWidth, minWidth;
    public boolean fixed;
    public float grow, shrink;
    public int margin;

    public float finalSize;
  }

  @Override
  public LineBreakResult placeItem(Box item, LayoutState state) throws IOException {
    CssStyle.FlexDirection flexDir = getContainer().getStyle().getFlexDirection();
    if (items.isEmpty() || !(flexDir == CssStyle.FlexDirection.FlowColumn
        || flexDir == CssStyle.FlexDirection.FlowColumnReverse)) {

      if (item instanceof Renderer) {
        var s = (Renderer) item;
        BaseBox sb = (BaseBox) s;
        float w;
        float base = sb.getHorizontalExtent();

        try {
          if (sb.isBlockBreak()) {
            var width = sb.isBlockBreak() ? sb.getWidth() - base : sb.getContentWidth(containerWidth);
            w = resolveLength(sb, sb.computeWidth(containerWidth), width, containerWidth) + base;
          } else {
            w = sb.getContentWidth(containerWidth) + base;
          }
        } catch (Exception e) {
          w = s.getWidth();
        }

        // Wrapping is checked in two steps. An item wider than the container breaks unless noWrap
        // is set. If flex-wrap is not nowrap, the row also breaks when a fitting item exceeds
        // freeSpace by more than 2, or when an item as wide as the container follows items already
        // placed. Example: with freeSpace 100, an item of width 102 still fits but one of 103
        // wraps.
        if (w > containerWidth && !noWrap) {
          return new LineBreakResult(w);
        } else if (((w <= containerWidth && w > freeSpace + 2)
                || (w >= containerWidth && this.usedWidth > 0))
                && getContainer().getStyle().getFlexWrap() != CssStyle.FlexWrap.FlexNoWrap) {
          return new LineBreakResult(w);
        }

        if (s instanceof TableBox) {
          ((TableBox) s).form = this;
        }

        if (s instanceof TextRenderer2) {
          ((TextRenderer2) s).form = this;
          state.getBoxState(this);
          if (((TextRenderer2) s).getOfValue() != null) {
            state.markPendingText(true);
          }
        }

        // The item sits at the current usedWidth. freeSpace drops by the width truncated to an
        // int, while usedWidth grows by the exact float width.
        s.setPosition(usedWidth);
        freeSpace -= (int) w;
        usedWidth += w;
        s.setParent(this);
        items.add(s);
        return LineBreakResult.OK;
      } else if (item instanceof TextRenderer) {
        return placeInline(item, 0, state);
      }
    } else {
      return new LineBreakResult(0, true);
    }

    return LineBreakResult.OK;
  }

  @Override
  public LineBreakResult placeInline(Box item, int offset, LayoutState state) throws IOException {
    if (item instanceof Renderer) {
      return placeItem(item, state);
    }
    if (item instanceof TextRenderer) {
      var m = (TextRenderer) item;
      if (m.getElement().getCenter() == 0) {
        return LineBreakResult.OK;
      }
      var box = m.renderAt(this, offset, freeSpace, items.isEmpty(), state);
      var br = placeItem(box, state);
      if (br != LineBreakResult.OK) {
        return br;
      }

      // A text box without a trailing space ends the line, and the break result carries the offset
      // where that text stopped.
      if (!box.spaceAfter) {
        return new LineBreakResult(box.textEnd, true);
      }
    }
    return LineBreakResult.OK;
  }

  @Override
  public LineBreakResult renderBlock() throws IOException {
    LineBreakResult br = LineBreakResult.OK;
    PageRenderer pr = (PageRenderer) getCanvas();
    pr.setOrigin(bounds.getPoint());
    FloatPoint point = pr.newOffsetBox();
    if (!pr.hasPendingBreak() && point.getY() >= pr.getPageBottom()) {
      br = new LineBreakResult(pr);
      pr.endLayout();
      return br;
    }
    if (point.getY() + getContainer().topOffset < 0) {
      pr.endLayout();
      return LineBreakResult.OK;
    }
    if (items != null) {
      // Before each item is drawn, an anchor-name style value places a label at the row top less
      // its top margin. On the root renderer that value also adds an anchor, titled by the element
      // name or by the value itself when the name is blank. An id value adds a further label.
      // Drawing stops at the first child that does not return OK, and that result is returned.
      for (var aitem : items) {
        if (aitem instanceof MarkupAnchor) {
          continue;
        }
        var b = (Box) aitem;
        if (b.element == null) {
          continue;
        }
        AttributeValue attr = b.element.getStyle().getCssValue("melvatro-anchor-name");
        if (attr != null) {
          pr.drawLabel(point.getY() - getTopMargin(), attr.toString());
          if (pr.isRoot()) {
            String title = b.element.getName();
            if (title.trim().length() == 0) {
              title = attr.toString();
            }
            pr.drawAnchor(1, title, "#"+attr.toString(), this);
          }
        }
        AttributeValue aidValue = b.element.getStyle().getCssValue("id");
        if (aidValue != null) {
          pr.drawLabel(point.getY() - getTopMargin(), aidValue.toString());
        }
        br = b.renderBlock();
        if (br != LineBreakResult.OK) {
          break;
        }
      }
    }
    pr.endLayout();
    return br;
  }

  /**
   * Applies only to LayoutBox2 and FormControlRender items. Other items return basicLength
   * unchanged. A non-auto flex-basis replaces the width spec, and a relative basis is replaced by
   * the container spec with a minimum of 1e-3. Example: width 200, max-width 150 and a border-box
   * extent of 10 give max(basicLength, 140).
   */
  public float resolveLength(BaseBox item, float basicLength, float basicWidth, float containerWidth) throws IOException {
    if (!(item instanceof LayoutBox2) && !(item instanceof FormControlRender)) {
      return basicLength;
    }

    int border = item.isBorderBox() ? item.getOuterExtent() : 0;

    float w = 0;
    SizeSpec basis;
    SizeSpec width = item.getWidthSpec();

    basis = item.getStyle().getBasisSpec();

    if (!basis.isAuto()) {
      if (basis.isRelative()) {
        basis = getContainerSpec().withMinimum(1e-3f);
      }
      width = basis;
    }

    if (!width.isAuto()) {
      w = SizeSpec.resolve(width, containerWidth, item.emSize);
    }

    SizeSpec widthMax = item.getMaxWidthSpec();
    if (!widthMax.isAuto()) {
      w = (int) Math.min(w, SizeSpec.resolve(widthMax, containerWidth, item.emSize));
    }

    return Math.max(basicLength, w - border);
  }

  /**
   * Distribute any free space available to elements in this line
   */
  private void distributeSpace() throws IOException {

    double totalShrink = 0;
    double totalGrow = 0;

    boolean flexColumn = getContainer().getStyle().getFlexDirection() == CssStyle.FlexDirection.FlowColumn;

    // verticalAlign is true only for justify-content values outside the eight listed ones. When it
    // is true, surplus free space is not handed to shrinking items.
    boolean verticalAlign = getContainer().getStyle().getJustifyContent() != CssStyle.ContentPosition.ContentPositionNormal
        && getContainer().getStyle().getJustifyContent() != CssStyle.ContentPosition.ContentDistributionStretch
        && getContainer().getStyle().getJustifyContent() != CssStyle.ContentPosition.ContentPositionCenter
        && getContainer().getStyle().getJustifyContent() != CssStyle.ContentPosition.ContentPositionFlexStart
        && getContainer().getStyle().getJustifyContent() != CssStyle.ContentPosition.ContentPositionFlexEnd
        && getContainer().getStyle().getJustifyContent() != CssStyle.ContentPosition.ContentDistributionSpaceBetween
        && getContainer().getStyle().getJustifyContent() != CssStyle.ContentPosition.ContentDistributionSpaceAround;

    ItemMetrics[] metrics = new ItemMetrics[items.size()];
    float totalWidth = 0;

    // The grow field holds the resolved flex-shrink value and the shrink field holds flex-grow,
    // and every later sum uses them that way. Target width starts as the content width. Inputs use
    // their current width without margins. Block breaks use the smaller of the content width and
    // the current width without margins.
    for (int i = 0; i < items.size(); i++) {
      BaseBox sb = (BaseBox) items.get(i);
      if (sb instanceof MarkupAnchor) {
        metrics[i] = null;
        continue;
      }
      metrics[i] = new ItemMetrics();
      metrics[i].fixed =
          sb.getWidthSpec().isAuto() && sb.getHeightSpec().isAuto() && sb.getStyle().getBasisSpec().isAuto();
      metrics[i].grow = SizeSpec.resolve(sb.getStyle().getFlexShrink(), 1, emSize);
      metrics[i].shrink = SizeSpec.resolve(sb.getStyle().getFlexGrow(), 1, emSize);
      metrics[i].margin = sb.getHorizontalExtent();
      metrics[i].contentWidth = sb.getContentWidth(containerWidth);
      metrics[i].targetWidth = metrics[i].contentWidth;
      if (sb.getElement().getType() == ElementType.INPUT) {
        metrics[i].targetWidth = sb.getWidth() - metrics[i].margin;
      } else if (sb.isBlockBreak()) {
        metrics[i].targetWidth = Math.min(metrics[i].contentWidth, sb.getWidth() - metrics[i].margin);
      }

      metrics[i].maxWidth = sb.computeWidth(containerWidth);
      metrics[i].minWidth = resolveLength(sb, metrics[i].maxWidth, metrics[i].targetWidth, containerWidth) + metrics[i].margin;

      metrics[i].targetWidth += metrics[i].margin;
      metrics[i].maxWidth += metrics[i].margin;

      // Inputs, and block breaks whose minWidth is under 0x3FFF, are raised to their minWidth.
      // Every target width is then at least 1, so the divisions by targetWidth below never divide
      // by zero.
      if ((metrics[i].minWidth < 0x3FFF && sb.isBlockBreak()) || sb.getElement().getType() == ElementType.INPUT) {
        metrics[i].targetWidth = Math.max(metrics[i].targetWidth, metrics[i].minWidth);
      }

      metrics[i].targetWidth = Math.max(1, metrics[i].targetWidth);

      // totalGrow gathers only items whose target exceeds maxWidth: weighted by the grow value
      // when it is positive, otherwise their plain target when they are fixed.
      if (metrics[i].targetWidth > metrics[i].maxWidth) {
        if (metrics[i].grow > 0) {
          totalGrow += SizeSpec.resolve(sb.getStyle().getFlexShrink(), 1, emSize) * metrics[i].targetWidth;
        } else if (metrics[i].fixed) {
          totalGrow += metrics[i].targetWidth;
        }
      }

      if (metrics[i].shrink > 0) {
        totalShrink += metrics[i].shrink;
      } else if (metrics[i].fixed && (metrics[i].minWidth > metrics[i].maxWidth || flexColumn)) {
        totalShrink += 1;
      }
      totalWidth += metrics[i].targetWidth;
    }

    boolean forcedGrow = false;
    // When the targets, less totalGrow, still overflow a wrapping container, the totals are
    // recomputed with forcedGrow set. Every non-grow item then adds its target to totalGrow. Fixed
    // or column items add to totalShrink only when their minWidth exceeds maxWidth.
    if (totalWidth - totalGrow > containerWidth && getContainer().getStyle().getFlexWrap() != CssStyle.FlexWrap.FlexNoWrap) {
      forcedGrow = true;
      totalGrow = 0;
      totalShrink = 0;
      totalWidth = 0;
      for (int i = 0; i < items.size(); i++) {
        BaseBox sb = (BaseBox) items.get(i);
        if (metrics[i] == null) {
          continue;
        }
        if (metrics[i].grow > 0) {
          totalGrow += sb.getStyle().getFlexShrink().resolve(1, emSize) * metrics[i].targetWidth;
        } else if (metrics[i].fixed || forcedGrow) {
          totalGrow += metrics[i].targetWidth;
        }
        if (metrics[i].shrink > 0) {
          totalShrink += metrics[i].shrink;
        } else if ((metrics[i].fixed || flexColumn) && metrics[i].minWidth > metrics[i].maxWidth) {
          totalShrink += 1;
        }
        totalWidth += metrics[i].targetWidth;
      }
    }

    // The field keeps the int-truncated free space. The local float copy is what the passes below
    // divide.
    freeSpace = (int) (containerWidth - totalWidth);

    float freeSpace = this.freeSpace;
    float growSum = 0;
    for (int i = 0; i < items.size(); i++) {
      BaseBox sb = (BaseBox) items.get(i);
      if (metrics[i] == null) {
        continue;
      }
      if (metrics[i].grow > 0) {
        growSum += !forcedGrow && metrics[i].targetWidth <= metrics[i].maxWidth ? 0 : totalGrow / (SizeSpec.resolve(sb.getStyle().getFlexShrink(), 1, emSize) * metrics[i].targetWidth);
      } else if (metrics[i].fixed || forcedGrow) {
        growSum += ((totalGrow / metrics[i].targetWidth));
      }
    }

    // Positive free space goes to shrink items in proportion to their share. Example: free space
    // 90 with shrink values 1 and 2 gives them 30 and 60. Negative free space takes size from grow
    // items through totalGrow and growSum. A fixed item with no shrink value is given shrink 1
    // when its minWidth exceeds maxWidth or the direction is column.
    for (int i = 0; i < items.size(); i++) {
      if (metrics[i] != null) {
        boolean grow = false;
        boolean shrink = false;

        if (metrics[i].grow > 0 || metrics[i].fixed || forcedGrow) {
          grow = true;
        }

        if (metrics[i].shrink > 0) {
          shrink = true;
        } else if (metrics[i].fixed && (metrics[i].minWidth > metrics[i].maxWidth || flexColumn)) {
          shrink = true;
          metrics[i].shrink = 1;
        }

        float x = metrics[i].targetWidth;
        double burst = 0;
        if (freeSpace > 0 && shrink && totalShrink > 0) {
          if (!verticalAlign) {
            burst = freeSpace * metrics[i].shrink / totalShrink;
          }
        } else if (freeSpace < 0 && grow && totalGrow > 0) {
          if (metrics[i].grow > 0) {
            burst = !forcedGrow && metrics[i].targetWidth <= metrics[i].maxWidth ? 0 : (double) freeSpace * totalGrow / (metrics[i].targetWidth * metrics[i].grow) / growSum;
          } else if (metrics[i].fixed || forcedGrow) {
            burst = (double) freeSpace * totalGrow / metrics[i].targetWidth / growSum;
          }
        }

        x += burst;
        metrics[i].finalSize = x;
      }
    }

    float x = 0;
    baseline = 0;
    CssStyle.ItemPosition alignItem = getContainer().getStyle().getAlignItems();
    // Each item takes its final size truncated to an int. That same value becomes its width and
    // its height, and items are placed one after another from 0.
    for (int i = 0; i < items.size(); i++) {
      Renderer s = items.get(i);
      BaseBox sb = (BaseBox) s;
      if (sb instanceof MarkupAnchor) {
        continue;
      }
      int h = (int) metrics[i].finalSize;
      sb.setWidth((float) h);

      if (metrics[i].fixed) {
        h = Math.max((int) sb.getWidth(), h);
      }

      sb.setHeight(h);
      s.setPosition(x);
      x += h;

      int maxH = s.getMaxHeight2();
      // For baseline alignment, the baseline becomes the highest item baseline. lineHeight is then
      // that baseline plus the larger of the space below the old baseline and the item's depth
      // below its own baseline. Any other alignment just keeps the tallest item and puts the
      // baseline at the line height.
      if (alignItem == CssStyle.ItemPosition.ItemPositionBaseline) {
        final int maxV = s.measure(sb.getCanvas());
        float h1 = lineHeight - baseline;
        float h2 = maxH - maxV;

        if (maxV > baseline || maxH > lineHeight || h2 > h1) {
          baseline = Math.max(baseline, maxV);
          if (h1 > h2) {
            lineHeight = baseline + (int) h1;
          } else {
            lineHeight = baseline + (int) h2;
          }
        }
      } else {
        lineHeight = Math.max(lineHeight, maxH);
        baseline = lineHeight;
      }
    }

    // usedWidth and freeSpace are reset from the placed widths, and stretch offsets are then tried
    // at the new line height.
    usedWidth = x;
    this.freeSpace = containerWidth - (int) usedWidth;
    isBreakAt(lineHeight);
  }

  @Override
  protected int measureItem(Renderer s, LayoutState state) throws IOException {
    return s.getMaxHeight2();
  }

  @Override
  public boolean isBreakAt(int y) throws IOException {
    if (getContainer().getStyle().getBoxAlign() != CssStyle.BoxAlign.BSTRETCH) {
      return false;
    }

    CssStyle.ItemPosition alignFlow = getContainer().getStyle().getAlignContent();
    CssStyle.ItemPosition alignItem = getContainer().getStyle().getAlignItems();

    boolean stretch =
        alignFlow == CssStyle.ItemPosition.ItemPositionStretch
            || alignFlow == CssStyle.ItemPosition.ItemPositionNormal;

    stretch = stretch && (alignItem == CssStyle.ItemPosition.ItemPositionStretch
        || alignItem == CssStyle.ItemPosition.ItemPositionNormal);

    boolean changed = false;
    if (items != null) {
      for (Renderer a : items) {
        if (!(a instanceof LayoutBox) || a instanceof MarkupAnchor) {
          continue;
        }
        LayoutBox iBox = (LayoutBox) a;
        if ((stretch || iBox.getDisplay() != CssDisplay.NONE)) {
          CssStyle style = iBox.getStyle();
          if (style.getInlineSize().isAuto()) {
            if (style.getBlockSize().isAuto() || style.getBlockSize().resolve(containerHeight,getContainer().getElement())>=y) {
              iBox.setOffset(y);
              changed = true;
            }
          }
        }
      }
      // When any item changed, baseline is measured again over all items and lineHeight becomes y.
      if (changed) {
        baseline = 0;
        for (Renderer a : items) {
          int maxv = a.measure(getContainer().getCanvas());
          baseline = Math.max(baseline, maxv);
        }
        lineHeight = y;
      }
    }
    return changed;
  }

  @Override
  public StringBuilder describe(int flags, int indent) throws IOException {
    StringBuilder sb;
    StringBuilder sbResult = indent(indent);

    sb = new StringBuilder(sbResult);
    sb.append("<flexrow> (").append((int) bounds.getX()).append(", ").append((int) bounds.getY()).append(")\n");

    if (items != null) {
      for (Renderer aItem : items) {
        sb.append(sbResult);
        sb.append("  x:" + (int) aItem.getPosition() + " h:" + getColumnCount() + "\n");
        sb.append(aItem.describe(flags, indent + 1));
      }
    }
    return sb;
  }
}
