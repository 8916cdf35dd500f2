/*
 * Lays out a flex container's children in a single horizontal row. placeChild and placeItem take
 * children one at a time, advancing contentWidth and shrinking freeSpace, and return a non-NONE
 * RenderResult when an item is refused. alignItems runs once per instance: it calls
 * distributeSpace to turn per-item metrics into final widths, x positions and a line height, then
 * reorders and offsets items for row-reverse and justify-content. isBreakAt stretches eligible
 * children to the line height. getEmptyResult registers the anchors and ids of children before
 * asking each child for its own empty result.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.css.Display;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.CssStyle.BoxAlign;
import com.melvatro.html.doc.CssStyle.ContentAlignment;
import com.melvatro.html.doc.CssStyle.FlexFlow;
import com.melvatro.html.doc.CssStyle.FlexWrap;
import com.melvatro.html.doc.CssStyle.ItemPosition;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.LayoutContext;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Space;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;
import java.util.ArrayList;

public class FlexRowLayout extends FlexContainer {

  public FlexRowLayout(LayoutBox parent, LayoutContext ctx, boolean pendingFiller, int availableWidth) {
    super(parent, ctx, pendingFiller, availableWidth);
  }

  /**
   * Holds a layout box together with a float offset.
   */
  public class PositionedChild {
    public LayoutBox node;
    public float offOffset;

    public PositionedChild(LayoutBox aChild, float anOffset) {
      node = aChild;
      offOffset = anOffset;
    }
  }

  /**
   * Runs the final row layout at most once. layoutDone is set before any work, so even the early
   * returns for an empty row, a lone BR or a lone text item count as done, and later calls return
   * at once.
   */
  @Override
  public void alignItems(ElementRenderer stretchedItem) {
    if (layoutDone) {
      return;
    }
    layoutDone = true;
    if (children == null || children.size() == 0) {
      return;
    }
    // A row holding only a line break drops it and gets zero height through stretchItems(0).
    if (children.size() == 1 && children.get(0) instanceof BaseRenderer && ((LayoutBox)children.get(0)).getNode().getKind() == ElementKind.BR) {
      children.remove(0);
      stretchItems(0);
      return;
    }
    // A lone text item takes its height from stretchedItem's node pixel size when one is given,
    // otherwise from the text's own height.
    if (children.size() == 1 && children.get(0) instanceof TextItem) {
      if (stretchedItem != null && stretchedItem.getNode() != null) {
        stretchItems((int) stretchedItem.getNode().getPixelSize());
      } else {
        stretchItems(((TextItem)children.get(0)).getTextHeight());
        ((TextItem)children.get(0)).clearCache();
      }
      return;
    }

    // An IOException from distributeSpace is only printed, and alignment goes on with whatever
    // widths and positions had already been set.
    try {
      distributeSpace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    ItemPosition vertAlign = getContainer().getComputedStyle().getAlignItems();
    // For stretch or normal align-items, the line height computed by distributeSpace is passed to
    // every box except spacers.
    if (vertAlign == ItemPosition.ItemPositionStretch || vertAlign == ItemPosition.ItemPositionNormal) {
      int maxY = lineHeight;
      for (Layoutable item : children) {
        if (!(item instanceof LayoutBox) || item instanceof SpacerItem) continue;
        ((LayoutBox)item).setPositionXFromRight(maxY);
      }
    }

    boolean strict = getContainer().getNode().getFlexInfo().isStrict();
    FlexFlow flowDirection = getContainer().getComputedStyle().getFlexFlow();
    ContentAlignment horizontalAlign = getContainer().getComputedStyle().getJustifyContent();

    // In non-strict mode the order from distributeSpace stands unless row-reverse or a non-normal
    // justify-content needs items repositioned. A leading absolute or text item is first moved to
    // the end and x positions are rebuilt cumulatively.
    if (!strict) {
      if (children != null && children.size() > 0 && getContainer().getNode().getFlexInfo().hasLeadingAbsolute()) {
        Layoutable first = children.get(0);
        if (first instanceof AbsoluteItem || first instanceof TextItem) {
          children.remove(0);
          children.add(first);
          // Outer sizes 30 and 50, for example, give offsets 0 and 30.
          float offset = 0;
          for (Layoutable item : children) {
            item.setWidth(offset);
            offset += item.getOuterSize();
          }
        }
      }
      if (flowDirection == FlexFlow.FlowRowReverse || horizontalAlign != ContentAlignment.ContentPositionNormal) {
        //  o.k., let's reorder
      } else {
        return;
      }
    }

    // visibleItemCount counts every non-spacer, hidden ones included, and serves as the divisor
    // for space-between and space-around.
    int visibleItemCount = 0;
    ArrayList<Layoutable> visibleOrdered = new ArrayList<>(children.size());
    for (Layoutable item : children) {
      if (!(item instanceof SpacerItem)) visibleItemCount++;
      // Visible items are always inserted at the front. Hidden items go after the run of hidden
      // items already at the front. So [A visible, B hidden, C visible] becomes [C, B, A], while
      // two hidden items in a row keep their mutual order.
      if (item.isVisible()) {
        visibleOrdered.add(0, item);
      } else {
        int idx = 0;
        while (idx < visibleOrdered.size() && !visibleOrdered.get(idx).isVisible()) idx++;
        visibleOrdered.add(idx, item);
      }
    }
    // As in the non-strict branch, a leading absolute or text item is sent to the end of the new
    // order.
    if (getContainer().getNode().getFlexInfo().hasLeadingAbsolute()) {
      Layoutable first = visibleOrdered.get(0);
      if (first instanceof AbsoluteItem || first instanceof TextItem) {
        visibleOrdered.remove(0);
        visibleOrdered.add(first);
      }
    }
    // Row-reverse reverses the list again, and start-type alignment becomes right, so the items
    // pack against the far edge.
    if (flowDirection == FlexFlow.FlowRowReverse) {
      ArrayList<Layoutable> backward = new ArrayList<>(children.size());
      for (Layoutable b : visibleOrdered) {
        backward.add(0, b);
      }
      visibleOrdered = backward;
      if (horizontalAlign == ContentAlignment.ContentPositionNormal || horizontalAlign == ContentAlignment.ContentPositionLeft || horizontalAlign == ContentAlignment.ContentPositionFlexStart) {
        horizontalAlign = ContentAlignment.ContentPositionRight;
      }
    }

    // hOffset is the starting x and hStep the extra gap after each item, both taken from the
    // freeSpace left by distributeSpace. With freeSpace 60 and three items: center gives offset
    // 30, space-between gives step 30, and space-around gives step 20 with offset 10. Any other
    // value leaves both at 0.
    float hOffset = 0;
    float hStep = 0;
    switch (horizontalAlign) {
      case ContentPositionCenter: {
        hOffset = freeSpace / 2;
        break;
      }
      case ContentPositionRight:
      case ContentPositionFlexEnd: {
        hOffset = freeSpace;
        break;
      }
      case ContentDistributionSpaceBetween: {
        // A single item gets no step, which avoids dividing by zero.
        if (visibleItemCount > 1) hStep = freeSpace / (visibleItemCount - 1);
        break;
      }
      case ContentDistributionSpaceAround: {
        hStep = freeSpace / visibleItemCount;
        hOffset = hStep / 2;
        break;
      }
    }

    // Spacers receive no position and do not advance the offset.
    for (Layoutable item : visibleOrdered) {
      if (item instanceof SpacerItem) continue;
      item.setWidth(hOffset);
      hOffset += item.getOuterSize() + hStep;
    }
    // From here on children holds the display order, so later passes iterate items as they appear.
    children = visibleOrdered;
  }

  /**
   * In column flow the row takes only one child, and any later child is refused with
   * RenderResult(0, true). Otherwise the proposed width is the item's resolved or preferred width
   * plus its horizontal space h. If that computation throws, the item's current outer size is used
   * instead.
   */
  @Override
  public RenderResult placeChild(ElementRenderer child, Pagination pageCtx) {
    FlexFlow flowDirection = getContainer().getComputedStyle().getFlexFlow();
    if (!children.isEmpty() && (flowDirection == FlexFlow.FlowColumn || flowDirection == FlexFlow.FlowColumnReverse)) {
      return new RenderResult(0, true);
    }
    if (child instanceof Layoutable) {
      Layoutable item = (Layoutable)child;
      LayoutBox cbox = (LayoutBox)item;
      float h = cbox.getHorizontalSpace(availableWidth);
      float proposedWidth;
      try {
        // For relative-sized boxes the base width is the outer size minus h, and resolveLength can
        // raise it to a value derived from computeHeight.
        if (cbox.isRelativeSized()) {
          float preferredW;
          if (cbox.isRelativeSized()) {
            preferredW = cbox.getOuterSize() - h;
          } else {
            preferredW = cbox.getPreferredSize((float) availableWidth);
          }
          float desiredHeight = cbox.computeHeight((float) availableWidth);
          float midStep = resolveLength(cbox, desiredHeight, preferredW, availableWidth);
          proposedWidth = midStep + h;
        } else {
          proposedWidth = cbox.getPreferredSize((float) availableWidth) + h;
        }
      } catch (Exception exc) {
        proposedWidth = item.getOuterSize();
      }
      // An item wider than the whole row is refused unless overflow is clipped, and its width is
      // reported back to the caller.
      if (proposedWidth > availableWidth && !clipOverflow) {
        return new RenderResult(proposedWidth);
      }
      // When wrapping is allowed, two cases are refused: an item that fits the row but exceeds the
      // remaining freeSpace by more than 2 px, and a full-width item when the row already has
      // content. With availableWidth 300 and freeSpace 100, a 103 px item is refused. Under nowrap
      // the same item is accepted and freeSpace goes negative.
      if ((proposedWidth <= availableWidth && proposedWidth > freeSpace + 2 || proposedWidth >= availableWidth && contentWidth > 0)
        && getContainer().getComputedStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
        return new RenderResult(proposedWidth);
      }
      if (item instanceof BlockBox) {
        ((BlockBox) item).flexParent = this;
      }
      // An anchor reference registers this container with pagination, and it asks for a pending
      // break when it has a target.
      if (item instanceof AnchorRef) {
        ((AnchorRef) item).flexParent = this;
        pageCtx.registerContainer(this);
        if (((AnchorRef) item).getTarget() != null) {
          pageCtx.setPendingBreak(true);
        }
      }
      // The item starts at the current content width. freeSpace is reduced by the width truncated
      // to int, while contentWidth keeps the fraction.
      item.setWidth(contentWidth);
      freeSpace -= (int) proposedWidth;
      contentWidth += proposedWidth;
      item.setParent(this);
      children.add(item);
      return RenderResult.NONE;
    } else if (child instanceof InlineBox) {
      return placeItem(child, 0, pageCtx);
    }
    return RenderResult.NONE;
  }

  /**
   * Layoutable children go straight to placeChild. An inline box with no child nodes contributes
   * nothing. Otherwise a fragment is built with the remaining freeSpace and a flag for an empty
   * row, then placed. A refusal is passed on, a skipped fragment yields NONE, and any other
   * outcome reports the fragment's width with the flag set.
   */
  @Override
  public RenderResult placeItem(ElementRenderer child, int childIndex, Pagination pageCtx) {
    if (child instanceof Layoutable) {
      return placeChild(child, pageCtx);
    } else if (child instanceof InlineBox) {
      InlineBox inline = (InlineBox)child;
      if (inline.getNode().getChildCount() == 0) {
        return RenderResult.NONE;
      }
      InlineFragment fragment = inline.createFragment(this, childIndex, freeSpace, children.isEmpty(), pageCtx);
      RenderResult result = placeChild(fragment, pageCtx);
      if (result != RenderResult.NONE) {
        return result;
      }
      if (fragment.skipped) {
        return RenderResult.NONE;
      }
      return new RenderResult(fragment.width, true);
    }
    return RenderResult.NONE;
  }

  /**
   * The render context is given the base width first. The context is released on every return
   * path.
   */
  @Override
  public RenderResult getEmptyResult() throws IOException {
    RenderResult result = RenderResult.NONE;
    BaseRenderer2 context = (BaseRenderer2) getRenderContext();
    context.setAvailableWidth(metrics.getBaseWidth());
    Space space = context.getSpace();

    // If the context already has content and the remaining space reaches its break height, the
    // result is built from the context and children are not visited.
    if (!context.isEmpty() &&  space.getAvailable() >= context.getBreakHeight()) {
      result = new RenderResult(context);
      context.release();
      return result;
    }
    // When the available space plus the container's line height is negative, there is no room, so
    // nothing is registered.
    if (space.getAvailable() + getContainer().lineHeight < 0 ) {   //  no space - never mind
      context.release();
      return RenderResult.NONE;
    }
    if (children != null) {
      for (Layoutable child : children) {
        if (child instanceof SpacerItem || ((ElementRenderer)child).node == null) continue;
        CssValue anchor = ((ElementRenderer)child).node.getCssStyle().getCssValue("melvatro-anchor-name");
        if (anchor != null) {
          // Anchors are registered at the available space minus the right padding.
          float y = space.getAvailable() - getPaddingRight(availableWidth);
          context.registerAnchor(y, anchor.toString());
          if (context.hasLinks()) {
            String txt = ((ElementRenderer)child).node.getText();
            // Whitespace-only text falls back to the anchor name as the link label.
            if (txt.trim().length() == 0) {
              txt = anchor.toString();
            }
            context.addLink(1, txt, "#" + anchor.toString(), this);
          }
        }
        CssValue idValue = ((ElementRenderer)child).node.getCssStyle().getCssValue("id");
        if (idValue != null) {
          float y = space.getAvailable() - getPaddingRight(availableWidth);
          context.registerAnchor(y, idValue.toString());
        }
        // The loop stops at the first child that returns a non-NONE result, so the anchors and ids
        // of later children are not registered.
        RenderResult childResult = ((ElementRenderer)child).getEmptyResult();
        if (childResult != RenderResult.NONE) {
          result = childResult;
          break;
        }
      }
    }
    context.release();
    return result;
  }

  /**
   * Per-child working values for distributeSpace. size, minSize and maxSize include the horizontal
   * margin once it has been added, and finalSize holds the computed width.
   */
  public class ItemMetrics {
    public float basis;
    public float size;
    public float maxSize;
    public float minSize;
    public boolean fixed;
    public float growFactor;
    public float shrinkFactor;
    public int margin;
    public float finalSize;
  }

  /**
   * Box types other than BaseRenderer and WrapItem get height back unchanged. For those two types
   * the result is the larger of height and a width w, resolved from the box's lengths, minus its
   * horizontal spacing. With height 40, w 120 and spacing 20 the result is 100. When no length
   * resolves, w stays 0 and height is returned.
   */
  public float resolveLength(LayoutBox cbox, float height, float useAsWidth, float availableWidth) throws ForcedTerminationException {
    if (!(cbox instanceof BaseRenderer || cbox instanceof WrapItem)) return height;

    int margin = 0;
    if (cbox.hasHorizontalSpacing()) {
      margin = cbox.getHorizontalSpacing(availableWidth);
    }
    float w = 0;
    Length widthL = cbox.getWidthLength();
    Length baseL = cbox.getComputedStyle().getFlexBasis();
    if (!baseL.isSet()) {
      if (baseL.isAuto()) {
        baseL = Length.of(0.001f);
      }
      widthL = baseL;
    }
    if (!widthL.isSet()) {
      w = widthL.resolve(availableWidth, cbox.node);
    }
    Length maxWidth = cbox.getMaxWidthLength();
    if (!maxWidth.isSet()) {
      w = (int) Math.min(w, maxWidth.resolve(availableWidth, cbox.node));
    }
    return Math.max(height, w - margin);
  }

  /**
   * Works in four passes: gather metrics and totals, recompute the totals when the items overflow
   * under wrapping, split the free space into per-item growth, then set widths, x positions and
   * the line height.
   */
  private void distributeSpace() throws IOException {
    float totalSize = 0;
    double totalRelGrow = 0;
    double totalRelShrink = 0;

    boolean columnFlow = getContainer().getComputedStyle().getFlexFlow() == FlexFlow.FlowColumn;
    boolean aligned = getContainer().getComputedStyle().getJustifyContent() != ContentAlignment.ContentPositionNormal
      && getContainer().getComputedStyle().getJustifyContent() != ContentAlignment.ContentDistributionStretch
      && getContainer().getComputedStyle().getJustifyContent() != ContentAlignment.ContentPositionCenter
      && getContainer().getComputedStyle().getJustifyContent() != ContentAlignment.ContentPositionFlexStart
      && getContainer().getComputedStyle().getJustifyContent() != ContentAlignment.ContentPositionFlexEnd
      && getContainer().getComputedStyle().getJustifyContent() != ContentAlignment.ContentDistributionSpaceBetween
      && getContainer().getComputedStyle().getJustifyContent() != ContentAlignment.ContentDistributionSpaceAround;
    //  aligned == none of: normal | stretch | center | flex-start | flex-end | space-between | space-around

    ItemMetrics[] metrics = new ItemMetrics[children.size()];

    // Spacers get null metrics and are skipped in every later pass.
    for (int idx = 0; idx < children.size(); idx++) {
      LayoutBox cbox = (LayoutBox)children.get(idx);
      if (cbox instanceof SpacerItem) {
        metrics[idx] = null;
        continue;
      }
      metrics[idx] = new ItemMetrics();
      metrics[idx].fixed = cbox.getWidthLength().isSet() && cbox.getHeightLength().isSet() && cbox.getComputedStyle().getFlexBasis().isSet();
      metrics[idx].growFactor = cbox.getComputedStyle().getFlexShrink().resolve(1.0f, node);
      metrics[idx].shrinkFactor = cbox.getComputedStyle().getFlexGrow().resolve(1.0f, node);
      metrics[idx].margin = cbox.getHorizontalSpace(availableWidth);
      metrics[idx].basis = cbox.getPreferredSize((float) availableWidth);
      metrics[idx].size = metrics[idx].basis;
      // Block children start from their outer size minus margin. Relative-sized non-block children
      // take the smaller of that and their preferred size.
      if (cbox.getNode().getKind() == ElementKind.BLOCK) {
        metrics[idx].size = cbox.getOuterSize() - metrics[idx].margin;
      } else {
        if (cbox.isRelativeSized()) {
          metrics[idx].size = Math.min(metrics[idx].basis, cbox.getOuterSize() - metrics[idx].margin);
        }
      }
      metrics[idx].maxSize = cbox.computeHeight((float) availableWidth);
      metrics[idx].minSize = resolveLength(cbox, metrics[idx].maxSize, metrics[idx].size, availableWidth) + metrics[idx].margin;
      metrics[idx].size += metrics[idx].margin;
      metrics[idx].maxSize += metrics[idx].margin;
      // Because && binds tighter than ||, this reads as (minSize below 16383 and relative-sized)
      // or block.
      if (metrics[idx].minSize < 16383.0f && cbox.isRelativeSized() || cbox.getNode().getKind() == ElementKind.BLOCK) {
        metrics[idx].size = Math.max(metrics[idx].size, metrics[idx].minSize);
      }

      // Keeping size at least 1 keeps the later divisions by size away from zero.
      metrics[idx].size = Math.max(1, metrics[idx].size);
      if (metrics[idx].size > metrics[idx].maxSize) {
        if (metrics[idx].growFactor > 0) {
          totalRelGrow += cbox.getComputedStyle().getFlexShrink().resolve(1.0f, node) * metrics[idx].size;
        }
        else if (metrics[idx].fixed) {
          totalRelGrow += metrics[idx].size;
        }
      }

      if (metrics[idx].shrinkFactor > 0) {
        totalRelShrink += metrics[idx].shrinkFactor;
      }
      else if (metrics[idx].fixed && (metrics[idx].minSize > metrics[idx].maxSize || columnFlow)) {
        totalRelShrink ++;
      }
      totalSize += metrics[idx].size;
    }

    boolean insufficient = false;
    // Once the items overflow under wrapping, insufficient is set before the loop. Every item with
    // metrics then adds to totalRelGrow, either weighted or by its size.
    if (totalSize - totalRelGrow > availableWidth && getContainer().getComputedStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
      insufficient = true;
      totalRelGrow = 0;
      totalRelShrink = 0;
      totalSize = 0;
      for (int idx = 0; idx < children.size(); idx++) {
        LayoutBox cbox = (LayoutBox) children.get(idx);
        if (metrics[idx] == null) continue;
        if (metrics[idx].growFactor > 0) {
          totalRelGrow += cbox.getComputedStyle().getFlexShrink().resolve(1.0f, node) * metrics[idx].size;
        }
        else if (metrics[idx].fixed || insufficient) {
          totalRelGrow += metrics[idx].size;
        }
        if (metrics[idx].shrinkFactor > 0) {
          totalRelShrink += metrics[idx].shrinkFactor;
        }
        else if (metrics[idx].fixed || columnFlow) {
          if (metrics[idx].minSize > metrics[idx].maxSize) {
            totalRelShrink ++;
          }
        }
        totalSize += metrics[idx].size;
      }
    }
    // freeSpace is negative when the items overflow.
    freeSpace = (int) (availableWidth - totalSize);
    float available = freeSpace;

    // expanding sums each growable item's totalRelGrow-over-weight term. The growth formulas
    // divide by it so the shares add up to the whole deficit.
    float expanding = 0;
    for (int pos = 0; pos < children.size(); pos++) {
      LayoutBox cbox = (LayoutBox)children.get(pos);
      if (metrics[pos] == null) continue;
      if (metrics[pos].growFactor > 0) {
        double itemShare = insufficient || metrics[pos].size > metrics[pos].maxSize?  totalRelGrow / (cbox.getComputedStyle().getFlexShrink().resolve(1.0f, node) * metrics[pos].size)   :  0;
        expanding += itemShare;
      }  else if (metrics[pos].fixed || insufficient) {
        expanding +=  totalRelGrow / metrics[pos].size;
      }
    }

    for (int idx = 0; idx < children.size(); idx++) {
      if (metrics[idx] == null) continue;
      boolean canGrow = false, canShrink = false;

      if (metrics[idx].growFactor > 0 || metrics[idx].fixed || insufficient) {
        canGrow = true;
      }

      if (metrics[idx].shrinkFactor > 0) {
        canShrink = true;
      }
      else if (metrics[idx].fixed && (metrics[idx].minSize > metrics[idx].maxSize || columnFlow)) {
        canShrink = true;
        metrics[idx].shrinkFactor = 1.0f;
      }
      double growth = 0;
      float fSize = metrics[idx].size;
      // Positive space is split in proportion to shrinkFactor unless aligned, so 90 px with
      // factors 1 and 2 gives 30 and 60. Negative space is split in inverse proportion to size.
      // With sizes 100 and 300 (insufficient, unweighted), totalRelGrow is 400 and expanding is
      // 16/3, so a deficit of 80 gives -60 and -20.
      if (available > 0 && canShrink && totalRelShrink > 0) {
        if (!aligned) {
          growth = available * metrics[idx].shrinkFactor / totalRelShrink;
        }
      } else if (available < 0 && canGrow && totalRelGrow > 0) {
        if (metrics[idx].growFactor > 0) {
          growth = insufficient || metrics[idx].size > metrics[idx].maxSize ? available * totalRelGrow / (metrics[idx].size * metrics[idx].growFactor) / expanding : 0;
        }
        else if (metrics[idx].fixed || insufficient) {
          growth = available * totalRelGrow / metrics[idx].size / expanding;
        }
      }
      fSize += growth;
      metrics[idx].finalSize = (float) fSize;
    }

    // Each width is truncated to int. Fixed items are never set narrower than their outer size,
    // and x positions accumulate from 0.
    float nextPosition = 0;
    maxSpacing = 0;

    ItemPosition stretchWhat = getContainer().getComputedStyle().getAlignItems();

    for (int idx = 0; idx < children.size(); idx++) {
      Layoutable layoutable = children.get(idx);
      LayoutBox cbox = (LayoutBox)layoutable;
      if (cbox instanceof SpacerItem) continue;

      int adjustedWidth = (int) metrics[idx].finalSize;
      cbox.setLayoutWidth(adjustedWidth);
      if (metrics[idx].fixed) {
        adjustedWidth = Math.max((int) cbox.getOuterSize(), adjustedWidth);
      }
      cbox.setOuterWidth(adjustedWidth);

      layoutable.setWidth(nextPosition);
      nextPosition += adjustedWidth;
      int outerHeight = layoutable.getOuterHeight();
      // Baseline alignment keeps the line tall enough for the largest spacing above plus the
      // largest remaining height below. Starting from lineHeight 20 and maxSpacing 0, an item of
      // outer height 30 and spacing 10 gives maxSpacing 10 and lineHeight 10 + 20 = 30.
      if (stretchWhat == ItemPosition.ItemPositionBaseline) {
        int itemSpacing = layoutable.getBorderSpacing( cbox.getRenderContext() );
        float yFree = lineHeight - maxSpacing;
        float itemFree = outerHeight - itemSpacing;
        if (itemSpacing > maxSpacing || outerHeight > lineHeight || itemFree > yFree) {
          maxSpacing = Math.max(maxSpacing, itemSpacing);
          if (yFree > itemFree) {
            lineHeight = maxSpacing + (int) yFree;
          } else {
            lineHeight = maxSpacing + (int) itemFree;
          }
        }
      } else {
        // Otherwise the line is as tall as the tallest item, and maxSpacing mirrors it.
        lineHeight = Math.max(lineHeight, outerHeight);
        maxSpacing = lineHeight;
      }
    }
    // freeSpace is recomputed from the final integer width, and children are then stretched to the
    // final line height. The boolean result of isBreakAt is not used.
    contentWidth = nextPosition;
    outerWidth = (int) contentWidth;
    freeSpace = availableWidth - outerWidth;
    isBreakAt(lineHeight);
  }

  /**
   * An item's extent is just its outer height, whatever the pagination state.
   */
  @Override
  protected int computeItemEnd(Layoutable cbox, Pagination ctx) {
    return cbox.getOuterHeight();
  }

  /**
   * Acts only under box-align stretch. The stretch flag needs both align-self and align-items to
   * be stretch or normal, and non-inline-block children can qualify even without it. When any
   * child is given y, maxSpacing is rebuilt from every child, spacers included, and lineHeight
   * becomes y. The return value tells whether anything changed.
   */
  @Override
  public boolean isBreakAt(int y) {
    if (getContainer().getComputedStyle().getBoxAlign() != BoxAlign.BSTRETCH) return false;
    ItemPosition selfAlign = getContainer().getComputedStyle().getAlignSelf();
    ItemPosition itemAlign = getContainer().getComputedStyle().getAlignItems();
    boolean stretch = selfAlign == ItemPosition.ItemPositionStretch || selfAlign == ItemPosition.ItemPositionNormal;
    stretch = stretch && (itemAlign == ItemPosition.ItemPositionStretch || itemAlign == ItemPosition.ItemPositionNormal);
    boolean adjusted = false;
    if (children != null) {
      for (Layoutable child : children) {
        if (child instanceof LayoutBox && !(child instanceof SpacerItem)) {
          if (stretch || ((LayoutBox)child).getDisplay() != Display.inlineBlock) {
            CssStyle style = ((LayoutBox)child).getComputedStyle();
            if (style.getBlockSize().isSet()) {
              if (style.getBlockMaxSize().isSet() || style.getBlockMaxSize().resolve(availableHeight, getContainer().getNode()) >= y) {
                ((LayoutBox)child).setPositionXFromRight(y);
                adjusted = true;
              }
            }
          }
        }
      }
      if (adjusted) {
        maxSpacing = 0;
        for (Layoutable child : children) {
          int itemSpacing = child.getBorderSpacing( getContainer().getRenderContext() );
          maxSpacing = Math.max(maxSpacing, itemSpacing);
        }
        lineHeight = y;
      }
    }
    return adjusted;
  }

  /**
   * Debug dump: a header with this box's width and height, then for each child a line with its
   * minimum width and the row span, followed by the child's own dump one level deeper.
   */
  @Override
  public StringBuilder toTreeString(int depth, int indent) {
    StringBuilder pad = createIndent(indent);
    StringBuilder buff = new StringBuilder(pad);
    buff.append("<flexrow> (").append((int) metrics.getWidth()).append(", ").append((int) metrics.getHeight()).append(")\n");
    if (children != null) {
      for (Layoutable child : children) {
        buff.append(pad);
        buff.append("  x:"+(int) child.getMinWidth()+" h:"+getRowSpan()+"\n");
        buff.append(child.dump(depth, indent + 1));
      }
    }
    return buff;
  }

}
