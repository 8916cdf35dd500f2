/*
 * Lays out one line of inline items and later draws it and computes page breaks for it. placeChild
 * and placeItem add items left to right while shrinking remainingWidth, growing contentWidth and
 * raising ascent and resolvedHeight; text is first split by breakLine. layoutChildren then runs
 * once to drop or collapse lone marker children, apply bidi order and reassign x offsets.
 * renderRange, getPendingOffset, paint and needsPageBreak each push this row's position onto the
 * PageRenderer box stack and pop it on every path that pushed it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.bidi.BidiReorderer;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Dimensions;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Line of text referenced as a row
 */
public class RowBox extends RenderBox2 {
 /**
  * Available width at construction; placement never changes it, but it caps contentWidth on
  * floating rows and is the containing width when no usable parent exists.
  */
 public int maxWidth;
 /**
  * Largest baseline offset among placed items; it only grows, in placeChild, getPendingOffset and
  * computeItemBottom.
  */
 public int ascent;
 protected ArrayList<LayoutItem> children;
 /**
  * Lets an item wider than the row be placed when the row is still empty, and caps contentWidth at
  * maxWidth.
  */
 protected boolean floating;
 /**
  * Set when the constructor's x is positive; such a row is never reported blank by isBlank.
  */
 protected boolean hasOffset;
 /**
  * Set by placeItem when a text piece does not fit or only part of the text was placed.
  */
 protected boolean pendingBreak;
 /**
  * Guards layoutChildren so reordering and offset assignment happen only once per row.
  */
 protected boolean layoutDone;

 public final Dimensions dimensions;
 /**
  * Width still free on the row. placeChild subtracts every placed width, so under pre or nowrap it
  * can drop below zero.
  */
 public int remainingWidth;

 public RowBox (RenderBox2 parent, Dimensions dimensions, boolean floating, int x) {
  // The parent is attached through setParent instead of the super constructor.
  super(null);

  setParent(parent);
  this.dimensions = dimensions;
  this.floating = floating;

  contentWidth =0;

  ascent = 0;
  // Both widths are truncated to int; availableWidth keeps the starting value while remainingWidth
  // shrinks.
  maxWidth = (int) dimensions.getAvailableWidth();
  remainingWidth = (int) dimensions.getAvailableWidth();
  this.availableWidth = remainingWidth;

  hasOffset = (x > 0);
  children = new ArrayList<LayoutItem>();
 }

 @Override
 public LineBreakResult layout(RenderBox.LayoutPhase phase) {
  return LineBreakResult.OK;
 }

 @Override
 public void collectAnchors(Map<String, RenderBox> map) {
  // Each child is registered under its anchor and then asked to register its own descendants.
  if (children != null)
   for (RenderBox b : (ArrayList<RenderBox>) (ArrayList) children) {
    registerAnchor(map, b);
    b.collectAnchors(map);
   }
 }

 public LineBreakResult placeChild(RenderBox b, LayoutState l) {

  if (b instanceof LayoutItem) {
   LayoutItem layoutItem=(LayoutItem) b;
   // With no parent, whiteSpace stays null and the wrapping checks below apply.
   CssStyle.WhiteSpace whiteSpace = getParent() == null ? null : getParent().getElement().getWhiteSpace();
   boolean isNowrap = whiteSpace == CssStyle.WhiteSpace.Pre || whiteSpace == CssStyle.WhiteSpace.Nowrap;

   float
     width=layoutItem.getOuterWidth();

   // Example with availableWidth 100 and remainingWidth 30: width 40 breaks on the second check
   // and width 120 on the first. Width 100 on an empty row passes all three and is placed. On a
   // floating row an oversize item is accepted only while contentWidth is 0.
   if (!isNowrap) {
    if (width > availableWidth && !floating) {
     return new LineBreakResult(width);
    }

    if (width < availableWidth && width > remainingWidth){
     return new LineBreakResult(width);
    }

    if (width >= availableWidth && contentWidth > 0){
     return new LineBreakResult(width);
    }
   }

   // A soft hyphen on the current last text item is removed because another item will now follow
   // it.
   trimTrailingSpace();

   if (layoutItem instanceof TableBox) {
    ((TableBox) layoutItem).border = this;
   }
   // Reference boxes point back to this row and are queued on the layout state as pending work.
   if (layoutItem instanceof ReferenceBox) {
    ((ReferenceBox)layoutItem).border = this;
    l.addPendingItem(this);

    if (((ReferenceBox) layoutItem).getCounterScope()!=null) {
     l.setVisible(true);
    }
   }

   int
     height=layoutItem.getOuterHeight(),
     itemAscent = layoutItem.getBaselineOffset(l);

   // Both terms are the space below the baseline: resolvedHeight holds the row height, and itemAscent is
   // the item's baseline height. For example, a row of height 20 with ascent 15 leaves 5 below; an
   // item of height 12 with baseline 10 leaves 2.
   float
     rowDescent = resolvedHeight - ascent,
     itemDescent = height - itemAscent;

   // Example: row height 20 with ascent 15 (descent 5) and an item of height 30 with baseline 10
   // (descent 20). Ascent stays 15 and resolvedHeight becomes 15 + 20 = 35.
   if (itemAscent > ascent || height > resolvedHeight ||
     itemDescent > rowDescent) {
    ascent=Math.max(ascent, itemAscent);
    if (rowDescent > itemDescent) {
     resolvedHeight = ascent + (int) rowDescent;
    } else {
     resolvedHeight = ascent+(int) itemDescent;
    }
   }

   // The item's x is the width used before it, so items sit end to end.
   layoutItem.setOffsetX(contentWidth);
   remainingWidth -= width;
   contentWidth+= width;
   if (floating && contentWidth > maxWidth) contentWidth=maxWidth;

   layoutItem.setContainer(this);
   children.add(layoutItem);
   return LineBreakResult.OK;
  } else if (b instanceof TextRender) {
   // A text source that is not yet a layout item is split by placeItem, starting at offset 0.
   return placeItem(b, 0, l);
  } else {
   return LineBreakResult.OK;
  }
 }

 /**
  * Skips trailing FlexMarkers and strips a soft hyphen only from the last other item, if it is
  * text.
  */
 public void trimTrailingSpace (){

  int i=children.size()-1;
  while(i>=0){
   LayoutItem ending=children.get(i);
   if (ending instanceof FlexMarker){
    i--;
   } else {
    if (ending instanceof TextRenderBox) ((TextRenderBox) ending).removeSoftHyphen();

    break;
   }
  }
 }

 /**
  * breakLine gets the remaining width and whether the row is empty. The piece it returns is placed
  * through placeChild.
  */
 public LineBreakResult placeItem (RenderBox b, int start, LayoutState l) {

  if (b instanceof LayoutItem) return placeChild(b, l);
  else if (b instanceof TextRender) {
   TextRenderBox rest=((TextRender)b).breakLine(this, start, remainingWidth, children.isEmpty(), l);
   LineBreakResult result=placeChild(rest, l);

   // The piece did not fit at all, so placeChild's break result goes back to the caller.
   if (result!=LineBreakResult.OK){
    pendingBreak=true;
    return result;
   }

   if (rest.fullWidth){
    return LineBreakResult.OK;
   }

   pendingBreak=true;
   // Only part of the text was placed; the result carries the span index held by the returned
   // piece.
   return new LineBreakResult(rest.spanIndex, true);
  } else return LineBreakResult.OK;
 }

 public void layoutChildren(RenderBox rw) {
  if (layoutDone) return;
  layoutDone = true;
  if (children == null || children.size() == 0) {
   return;
  }
  // A row whose only child is a line-break (BR) box is emptied and laid out from index 0 in place of that
  // box.
  if (children.size() == 1 && children.get(0) instanceof BaseRenderBox
    && ((RenderBox2) children.get(0)).getElement().getTag()==ElementKind.BR) {
   children.remove(0);
   setResolvedHeight(0);
   return;
  }
  // A row holding only a FlexMarker takes the line height of rw's element. Without it, the row
  // takes the marker's font height and collapses the marker.
  if (children.size() == 1 && children.get(0) instanceof FlexMarker) {
   if (rw != null && rw.getElement() != null) {
    setResolvedHeight((int) rw.getElement().getLineHeight());
   } else {
    setResolvedHeight(((FlexMarker) children.get (0)).getFontHeight());
    ((FlexMarker)children.get(0)).collapse();
   }
   return;
  }
  // Vertical or right-to-left parents reorder the children before offsets are assigned.
  if (getParent().getElement().isVerticalWritingMode() || getParent().getElement().isRtl()) {
   children = new ArrayList<LayoutItem>((new BidiReorderer<>(children, getParent().getElement().isRtl())).reorder());
  }

  if (getParent().getElement().isRtl()) {
   LayoutItem first = children.get(0);
   // In RTL a leading break item or marker is moved to the end of the row.
   if ((first instanceof BreakItem) || (first instanceof FlexMarker)) {
    children.remove(0);
    children.add(first);
   }
  }
  // Offsets are recomputed after any reordering, so they follow the final child order.
  float xWalker = 0;

  for (LayoutItem s : children) {
   s.setOffsetX(xWalker);
   xWalker += s.getOuterWidth();
  }
 }

 @Override
 public int getAbsoluteY() {
  int h = 0;
  // The row's offset is added to the parent's absolute Y, recursively up the chain; getAbsoluteX
  // does the same with the start position.
  if (dimensions != null) h = (int) dimensions.getOffset();
  if (getParent() != null) h += getParent().getAbsoluteY();
  return h;
 }

 @Override
 public int getAbsoluteX() {
  int h = 0;
  if (dimensions != null) h = (int) dimensions.getStart();
  if (getParent() != null) h += getParent().getAbsoluteX();
  return h;
 }

 @Override
 public RenderBox appendChild(RenderBox b) {
  return b;
 }

 @Override
 public int getChildCount() {
  return children.size();
 }

 public float getAscent() {
  return ascent;
 }

 @Override
 public float getLineBaseline(LayoutState l) {
  // The result is the largest baseline among text and base boxes, each truncated to int; other
  // item kinds are ignored.
  if (children != null) {
   int w = 0;
   for (RenderBox b : (ArrayList<RenderBox>) (ArrayList) children) {
    if (b instanceof TextRenderBox) {
     w = Math.max(w, ((TextRenderBox) b).getBaselineOffset(l));
    } else if (b instanceof BaseRenderBox) {
     w = Math.max(w, (int) ((RenderBox2) b).getLineBaseline(l));
    }
   }
   return w;
  } else {
   return ascent;
  }
 }

 /**
  * Example: with 50 left, a request for 60 returns false and leaves the width as it is, while a
  * request for 50 succeeds and leaves 0.
  */
 public boolean tryConsumeWidth(float w) {
  if (remainingWidth < w) {
   return false;
  } else {
   remainingWidth -= w;
   return true;
  }
 }

 public float getSingleChildMarginBottom (float w) {
  // Returns -1 unless the row has exactly one child and that child is a RenderBox2.
  if (children.size() == 1
    && children.get (0) instanceof RenderBox2) {
   return ((RenderBox2)children.get(0)).resolveCollapsedMarginBottom(w);
  } else return -1;
 }

 @Override
 public LineBreakResult renderRange(List<Placement> outBreaks, int start, int fullHeight) throws IOException {

  LineBreakResult
    result = LineBreakResult.OK;

  PageRenderer r = (PageRenderer) getOutput();
  r.pushBox(dimensions.getPosition());
  float y = r.getCurrentY();

  // A row that ends at or above the start of the range, or starts below its end, is skipped with
  // no changes. resolvedHeight is the row height here.
  if (y+getResolvedHeight() <= start) {

   r.popBox();
   return result;
  } else if (y > start + fullHeight) {
   r.popBox();
   return result;
  }

  int flexOffset = 0;
  // A lone marker whose height is 1 adds its font height to the bottom used in the overflow test
  // below.
  if (children.size() == 1 && children.get(0) instanceof FlexMarker && children.get(0).getResolvedHeight() == 1) {
   flexOffset = ((FlexMarker) children.get(0)).getFontHeight();
  }

  // A row that must not be split crosses the range end but fits on one page. It is broken as a
  // whole, on the parent when the row is inline there, and the break is added only if the renderer
  // does not already hold it.
  if (isPageBreakInside() && y + getResolvedHeight() > start + fullHeight && getResolvedHeight() < r.getPageHeight()) {
   Placement
     pageBreak = (isInlineInParent() ? getParent() : this).createBreak(true, 0);
   if (!r.containsEntry(pageBreak)) {
    outBreaks.add(pageBreak);
    result = new LineBreakResult(1, r);
   }
   r.popBox();
   return result;
  }

  if (children != null) {

   for (LayoutItem b : children) {

    // Leaf items are tested for overflow directly; any other child checks its own range
    // recursively.
    if (b instanceof PlaceholderItem || b instanceof InputRenderer
      || b instanceof ImageItem
      || b instanceof TextRenderBox
      || b instanceof BreakItem || b instanceof FlexMarker
      || b instanceof RuleRender) {

     // In this loop resolvedHeight is the row height, and getBaselineOffset on a LayoutItem gives its
     // baseline height.
     int itemTop = (int) y;

     if (isAbsolutelyPositioned() && !element.getStyle().getTop().isAuto()) {
      itemTop += element.getStyle().getInt("top", 0);
     }

     int correction = 0;

     // Only the first row of its parent gets this correction. It adds up the border and padding of
     // root ancestors that have neither background nor visibility, then adds the top border and
     // padding of the first ancestor that has one.
     if (isFirstInParent()) {
      int padding = 0;
      RenderBox2 parent = getParent();
      while (parent != null && parent.isRoot() && !parent.hasBackground() && !parent.isVisible()) {
       padding += (parent.getBorderTopValue() + parent.getPaddingTopValue() + parent.getPaddingBottomValue());
       parent = parent.getParent();
      }
      if (parent != null && (parent.hasBackground() || parent.isVisible())) {
       correction = parent.getBorderTopValue() + parent.getPaddingTopValue() + padding;
      } else correction = 0;
     }

     // The item's baseline is aligned to the row's ascent. Example: top 100, ascent 15, baseline
     // 10 and height 12 give a bottom of 117, which exceeds start 0 + fullHeight 110 and so needs
     // a break.
     if (itemTop + ascent - b.getBaselineOffset(r) + b.getOuterHeight() + flexOffset + correction > start + fullHeight) {
      int limit = start + fullHeight;

      RenderBox2 breakBox =
        isInlineInParent() ? getParent() : (RenderBox2) b;

      Placement placement;

      // A box taller than the range is split at the range limit relative to the item's top;
      // otherwise the whole box moves by its own break offset.
      if (breakBox.getOuterHeight() > fullHeight) {
       placement = breakBox.createBreak(true, limit - itemTop + breakBox.getBreakOffset());
      } else {
       placement = breakBox.createBreak(true, breakBox.getBreakOffset());
      }

      if (!r.containsEntry(placement)) {
       outBreaks.add(placement);
       result = new LineBreakResult(1, r);
      }
     }
    } else {
     LineBreakResult subResult = ((RenderBox) b).renderRange(outBreaks, start, fullHeight);
     if (subResult != LineBreakResult.OK) {
      result = subResult;
     }
    }
   }
  }

  r.popBox();
  return result;
 }

 @Override
 public int calculateWidth (float maxWidth) throws ForcedTerminationException {

  CssStyle.WhiteSpace wm = getParent().element.getWhiteSpace();

  // Preformatted text keeps its measured content width; otherwise the widest child's own width is
  // used, not the sum.
  if (wm == CssStyle.WhiteSpace.Pre || wm == CssStyle.WhiteSpace.PreWrap) return (int) contentWidth;

  float width = 0;
  if (children != null) {
   for (LayoutItem b : children) width = Math.max(width, ((RenderBox) b).calculateWidth(maxWidth));
  }

  return (int) width;

 }

 @Override
 public int getPendingOffset(Placement item) throws IOException {
  PageRenderer
    r = (PageRenderer) getOutput();

  if (children != null) {
   r.pushBox(dimensions.getPosition());
   float y = r.getCurrentY();

   item.invalidate();
   int breakY = item.getPosition();

   float
     splitHeight = 0;

   // When the placement already contains this row, the split scan is skipped.
   boolean containsRow = item.containsBox(this);

   for (Iterator<LayoutItem> i = children.iterator(); (!containsRow) && i.hasNext(); ) {
    LayoutItem b = i.next();

    if (b instanceof PlaceholderItem || b instanceof InputRenderer || b instanceof ImageItem
      || b instanceof TextRenderBox
      || b instanceof BreakItem || b instanceof FlexMarker
      || b instanceof RuleRender) {
     // The break must fall strictly inside the item's vertical span measured from the row top.
     if (breakY > y && breakY < y + computeItemBottom(b, r)) {
      splitHeight = breakY - y;
      break;
     }
    }
   }

   // A row split inside and shorter than a page records the leftover height and resets the
   // renderer's current box instead of recomputing its height.
   if (splitHeight > 0 && resolvedHeight < r.getPageHeight()) {
    dimensions.addLeftover(splitHeight);
    r.popBox();
    r.resetCurrentBox();
    return (int) r.getTopOffset();
   }

   // From here on, ascent and resolvedHeight are rebuilt from the children; computeItemBottom also raises
   // ascent as a side effect.
   int maxHeight = resolvedHeight;

   for (Iterator<LayoutItem> i = children.iterator(); i.hasNext(); ) {
    LayoutItem b = i.next();

    int itemAscent = b.getBaselineOffset(r);
    if (itemAscent > ascent) {
     ascent=itemAscent;
    }

    if (b instanceof PlaceholderItem || b instanceof InputRenderer || b instanceof ImageItem
      || b instanceof TextRenderBox
      || b instanceof BreakItem || b instanceof FlexMarker
      || b instanceof RuleRender) {
     maxHeight = Math.max(maxHeight, computeItemBottom(b, r));
    } else {
     ((RenderBox2) b).getPendingOffset(item);
     maxHeight = Math.max(maxHeight, computeItemBottom(b, r));

    }
   }
   resolvedHeight = maxHeight;

   r.popBox();
  }
  return (int) r.getTopOffset();
 }

 protected int computeItemBottom(LayoutItem b, LayoutState r) {
  int height=b.getOuterHeight();

  int itemAscent=b.getBaselineOffset(r);

  // Example: ascent 15, height 12 and baseline 10 give 15 + 2 = 17.
  float descent = height - itemAscent;
  if (itemAscent > ascent)
   ascent = itemAscent;

  return ascent + (int)descent;
 }

 @Override
 public LineBreakResult paint() throws IOException {

  LineBreakResult
    somethingChanged = LineBreakResult.OK;

  PageRenderer r = (PageRenderer) getOutput();
  r.pushBox(dimensions.getPosition());
  FloatPoint pos = r.getPosition();

  if (!r.isComplete() && pos.getX() >= r.getPageHeight()) {
   LineBreakResult result =  new LineBreakResult(r);

   r.popBox();
   return result;
  }

  // A row entirely above the origin is not drawn unless the parent has a span.
  if (pos.getY() + resolvedHeight < 0 && !getParent().hasSpan()) {
   r.popBox();
   return somethingChanged;
  }

  boolean rtl = getParent().getElement().isRtl();

  if (children != null) {

   CssStyle.TextAlign
     align = getParent().element.getTextAlign();

   // Justification is dropped when the last text piece is already justified or full width, or when
   // white space is preformatted.
   if (align == CssStyle.TextAlign.Justify) {
    LayoutItem child = getLastChild();
    if (child instanceof TextRenderBox && (((TextRenderBox) child).justified || ((TextRenderBox) child).fullWidth)) {
     align = CssStyle.TextAlign.Left;
    } else {
     CssStyle.WhiteSpace wm = getParent().element.getWhiteSpace();
     if (wm == CssStyle.WhiteSpace.Pre || wm == CssStyle.WhiteSpace.PreWrap) {
      align = CssStyle.TextAlign.Left;
     }
    }
   }

   if (align != CssStyle.TextAlign.Justify) {

    float dx = 0;
    // The parent's resolvedHeight is used when it has a span, otherwise its content width.
    // maxWidth is used when there is no parent, or when the parent is a top-level box that is not
    // floated.
    int
      containingWidth = (parent != null && (parent.getParent() != null || parent.isFloated())) ? (parent.hasSpan() ? parent.resolvedHeight : (int) parent.contentWidth) : maxWidth;

    if (align == CssStyle.TextAlign.Center) {
     // Example: containing width 200 and content 150 center the row by 25.
     dx = (float) (containingWidth - contentWidth) / 2f;

     r.pushBox(new FloatPoint(dx, 0));
    } else if (align == CssStyle.TextAlign.Right || rtl) {

     float rightIndent = rtl ? parent.getBorderLeft(containingWidth) : 0;
     // Example: containing 200, content 150 and an RTL indent of 10 give dx 40. When content plus
     // indent reaches the containing width, dx is 0.
     dx = (containingWidth > contentWidth + rightIndent) ? containingWidth - contentWidth - rightIndent : 0;

     r.pushBox(new FloatPoint(dx, 0));
    }

    for (LayoutItem b : children) {

     // Children without an element are neither labeled nor painted.
     if (((RenderBox) b).element == null) {
      continue;
     }
     CssValue anchor = ((RenderBox) b).element.getStyle().getCssName("melvatro-anchor-name");
     if (anchor != null) {
      r.drawLabel(pos.getY() - getPaddingTop(availableWidth), anchor.toString());

      // On the root renderer an anchor link is also drawn, using the element's text or, when that
      // is blank, the anchor name.
      if (r.isRoot()) {
       String s = ((RenderBox) b).element.getText();

       if (s.trim().length() == 0)
        s = anchor.toString();

       r.drawAnchor(1, s, "#"+anchor.toString(), this);
      }
     }
     CssValue id = ((RenderBox) b).element.getStyle().getCssName("id");

     if (id != null) {
      r.drawLabel(pos.getY() - getPaddingTop(availableWidth), id.toString());
     }

     LineBreakResult subResult = ((RenderBox) b).paint();

     // Painting stops at the first child that reports a non-OK result.
     if (subResult != LineBreakResult.OK) {
      somethingChanged = subResult;
      break;
     }
    }

    // These conditions match the two pushes above, so the extra box is popped only when one was
    // pushed.
    if (align == CssStyle.TextAlign.Right || align == CssStyle.TextAlign.Center || rtl) {
     r.popBox();
    }
   } else {
    int
      spaceCount = 0;

    // The first pass counts spaces, with the last child told it ends the line, and draws labels
    // for non-text children.
    for (Iterator<LayoutItem> i = children.iterator(); i.hasNext(); ) {
     LayoutItem b = i.next();
     if (b instanceof TextRenderBox) {
      spaceCount += ((TextRenderBox) b).countSpaces(!i.hasNext());
     } else if (((RenderBox) b).element != null) {
      CssValue anchor = ((RenderBox) b).element.getStyle().getCssName("melvatro-anchor-name");
      if (anchor != null) {
       r.drawLabel(pos.getY() - getPaddingTop(availableWidth), anchor.toString());

       if (r.isRoot()) {
        String s = ((RenderBox) b).element.getText();

        if (s.trim().length() == 0)
         s = anchor.toString();

        r.drawAnchor(1, s,"#"+anchor.toString(), this);
       }
      }
      CssValue id = ((RenderBox) b).element.getStyle().getCssName("id");

      if (id != null) {
       r.drawLabel(pos.getY() - getPaddingTop(availableWidth), id.toString());
      }
     }
    }
    // extra width given to each space when the line is justified
    float
      spaceExtra = (availableWidth - contentWidth) / Math.max(1, spaceCount);
    int
      spacesBefore = 0;

    for (Iterator<LayoutItem> i = children.iterator(); i.hasNext(); ) {
     LayoutItem b = i.next();
     r.pushBox(new FloatPoint(spacesBefore * spaceExtra, 0));
     LineBreakResult subResult;
     if (b instanceof TextRenderBox) {
      subResult = ((TextRenderBox) b).paintText(r, spaceExtra, !i.hasNext());
      spacesBefore += ((TextRenderBox) b).countSpaces(!i.hasNext());
     } else {
      subResult = ((RenderBox) b).paint();
     }
     r.popBox();
     if (subResult != LineBreakResult.OK) {
      // Two pops: one for the row box, after the child's box was already popped above.
      r.popBox();
      return subResult;
     }
    }
   }
  }
  r.popBox();
  return somethingChanged;
 }

 @Override
 public boolean needsPageBreak() throws IOException {

  // The result stays true unless some child reports that it needs no break.
  boolean result = true;

  PageRenderer r = (PageRenderer) getOutput();
  r.pushBox(dimensions.getPosition());
  FloatPoint pos = r.getPosition();

  if (!r.isComplete() && pos.getX() >= r.getPageHeight()) {
   r.popBox();
   return true;
  }

  if (pos.getX() + resolvedHeight <= 0) {
   r.popBox();
   return true;
  }

  boolean rtl = getParent().getElement().isRtl();

  if (children != null) {

   CssStyle.TextAlign
     align = getParent().element.getTextAlign();

   if (align == CssStyle.TextAlign.Justify) {
    LayoutItem child = getLastChild();
    if (child instanceof TextRenderBox && (((TextRenderBox) child).justified || ((TextRenderBox) child).fullWidth)) {
     align = CssStyle.TextAlign.Left;
    } else {
     CssStyle.WhiteSpace wm = getParent().element.getWhiteSpace();
     if (wm == CssStyle.WhiteSpace.Pre || wm == CssStyle.WhiteSpace.PreWrap) {
      align = CssStyle.TextAlign.Left;
     }
    }
   }

   if (align != CssStyle.TextAlign.Justify) {

    float dx = 0;
    int
      containingWidth = (parent != null && (parent.getParent() != null || parent.isFloated())) ? (int) parent.contentWidth : maxWidth;

    if (align == CssStyle.TextAlign.Center) {
     dx = (float) (containingWidth - contentWidth) / 2f;

     r.pushBox(new FloatPoint(dx, 0));
    } else if (align == CssStyle.TextAlign.Right || rtl) {

     float rightIndent = rtl ? parent.getBorderLeft(containingWidth) : 0;
     dx = (containingWidth > contentWidth + rightIndent) ? containingWidth - contentWidth - rightIndent : 0;

     r.pushBox(new FloatPoint(dx, 0));
    }

    for (LayoutItem b : children) {

     // In aligned mode children without an element are not consulted; the justified branch below
     // consults every child.
     if (((RenderBox) b).element != null) {
      if (!((RenderBox) b).needsPageBreak()) {
       result = false;
       break;
      }
     }
    }

    if (align == CssStyle.TextAlign.Right || align == CssStyle.TextAlign.Center || rtl) {
     r.popBox();
    }
   } else {
    // With spaceExtra at 0, the pushes in the justified loop shift nothing.
    float
      spaceExtra = 0;
    int
      spacesBefore = 0;

    for (Iterator<LayoutItem> i = children.iterator(); i.hasNext(); ) {
     LayoutItem b = i.next();
     r.pushBox(new FloatPoint(spacesBefore * spaceExtra, 0));
     boolean subResult;
     if (b instanceof TextRenderBox) {
      subResult = ((TextRenderBox) b).needsPageBreak();
     } else {
      subResult = ((RenderBox) b).needsPageBreak();
     }
     r.popBox();
     if (!subResult) {
      r.popBox();
      return subResult;
     }
    }
   }
  }
  r.popBox();
  return result;
 }

 @Override
 public LayoutState getOutput() {
  // Returns the first non-null output found among the children, falling back to the parent's.
  if (children != null && !children.isEmpty())
   for (LayoutItem i : children) {
    LayoutState
      l = ((RenderBox) i).getOutput();
    if (l != null)
     return l;
   }
  return getParent() == null ? null : getParent().getOutput();
 }

 public int computeOffset(RenderBox b) {
  int dx = 0;

  float trailingSpace = 0;

  CssStyle.TextAlign align = getParent().element.getTextAlign();

  // Right, center and RTL rows ending in a space measure one space in the last text item's parent
  // font.
  if (align == CssStyle.TextAlign.Right || align == CssStyle.TextAlign.Center || getParent().element.isRtl()) {

   LayoutItem child = (children != null && children.size() > 0) ? children.get(children.size() - 1) : null;

   if (child != null && child instanceof TextRenderBox && ((TextRenderBox) child).endsWithSpace()) {
    RenderBox
      textParent = ((RenderBox)child).getParent();
    if (textParent != null) trailingSpace = textParent.element.getFont().measureText(" ", b.isReplaced());
   }
  }

  int
    containingWidth = parent != null ? (int) parent.contentWidth : maxWidth;

  if (align == CssStyle.TextAlign.Right || getParent().element.isRtl()) {
   // Example: containing 200, content 150 and trailing space 5 give dx 55 for right alignment.
   // Centering gives (50 + 5) / 2, truncated to 27. The result is then added to b's offset.
   dx = (containingWidth > contentWidth) ? (int) (containingWidth - contentWidth + trailingSpace) : 0;
  } else if (align == CssStyle.TextAlign.Center) {
   dx = (int) ((containingWidth - contentWidth + trailingSpace) / 2f);
  }

  return dx +(int) b.getOffset();
 }

 protected boolean isInlineInParent() {
  // Both helpers assume the parent is a BaseRenderBox.
  return ((BaseRenderBox)getParent()).isInlineOf(this);
 }

 protected boolean isFirstInParent() {
  return ((BaseRenderBox)getParent()).isFirstOf(this);
 }

 @Override
 public String toString() {
  StringBuilder sb = new StringBuilder("[");

  if (children != null) {
   for (LayoutItem s : children) {
    sb.append(s.toString());
   }
  }

  sb.append("]");

  return sb.toString();
 }

 @Override
 public StringBuilder toTreeString(int detail, int indent) {
  StringBuilder sb = indent(indent);
  StringBuilder ewSb = new StringBuilder(sb);

  // Prints the row's dimensions, then each child one indent level deeper.
  ewSb.append("<row> (").append((int) dimensions.getWidth()).append(", ").append((int) dimensions.getHeight()).append(")\n");
  if (children != null) {
   for (LayoutItem child : children) {
    ewSb.append(child.toTreeString(detail, indent +1));
   }
  }
  return ewSb;
 }

 public boolean isEmptyLine() {
  if (children.size() == 0)
   return true;
  RenderBox2 r = (RenderBox2) children.get (0);
  // The row counts as empty when it has no children, or when its first child has no children, a
  // top offset of 0 and is not a rule.
  if (r.getChildCount() == 0 && r.computeTopOffset(0.0F)==0 && !(r instanceof RuleRender)) {
   return true;
  }
  return false;
 }

 public boolean isSingleBox () {
  // True only for exactly one child that is a BaseRenderBox or TableBox.
  if (children.size() != 1) return false;
  RenderBox
    box = (RenderBox)children.get (0);
  if (!(box instanceof BaseRenderBox ||
    box instanceof TableBox))
   return false;
  return true;
 }

 public boolean isEmpty() {
  return children.size ()==0;
 }

 public boolean isBlank() {
  if (hasOffset) return false;
  if (children.size() == 0)
   return true;

  for (LayoutItem r:children){
   // Each child must be a non-marker text box whose string is empty; any other child makes the row
   // non-blank.
   if (!(r instanceof FlexMarker) && r instanceof TextRenderBox && "".equals(r.toString())) continue;
   return false;
  }

  return true;
 }

 public boolean isLeadingSpace(RowBox rb) {
  if (children.size() == 0) return false;
  if (children.size() == 1) {
   LayoutItem lastChild = getLastChild();
   // True only when the row's single child is an empty FlexMarker and rb is present and is either
   // not a WrapperBox or is blank.
   if (rb != null
     && (!(rb instanceof WrapperBox) || rb.isBlank())
     && lastChild instanceof FlexMarker && "".equals(lastChild.toString())) return true;
  }
  return false;
 }

 public LayoutItem getLastChild() {
  if (children!=null && children.size()!=0) return children.get(children.size()-1);
  else return null;
 }

 public LayoutItem getPreviousChild(RenderBox b) {
  // Example with children [a, b, c]: c gives b and a gives null. A box that is not in the row
  // gives c, the last child.
  if (children!=null && children.size()!=0) {
   Iterator<LayoutItem> itr = children.iterator();
   LayoutItem prevLi = itr.next();

   if (prevLi == b) return null;

   while (itr.hasNext()) {
    LayoutItem nextLi = itr.next();
    if (nextLi == b) return prevLi;
    prevLi = nextLi;
   }

   return prevLi;
  } else return null;
 }

 public float getAspectHeight() {
  if (children != null && children.size()!=0) {
   // Flex rows return contentWidth. Otherwise each child with a defined, non-auto min width may
   // raise the result to its height divided by that resolved width.
   if (this instanceof FlexRow) return contentWidth;
   else {
    Iterator<LayoutItem> itr=children.iterator();
    float aspectHeight = contentWidth;
    while(itr.hasNext()) {
     LayoutItem nextLi = itr.next();
     Length rLength= ((RenderBox) nextLi).getMinWidth();

     if (!rLength.isUndefined() && !rLength.isAuto()) {
      aspectHeight = Math.max(aspectHeight, nextLi.getHeightValue() / rLength.resolveFloat(1.0F, element));
     }
    }

    return aspectHeight;
   }
  } else return 0;
 }

 /**
  * Collects the reference-box children in row order.
  */
 public ArrayList<ReferenceBox> getFloats() {
  ArrayList<ReferenceBox> result=new ArrayList<ReferenceBox>();
  if (children != null){
   for (LayoutItem i: children){
    if (i instanceof ReferenceBox) result.add((ReferenceBox)i);
   }
  }
  return result;
 }

 public void updateTotalWidth() {
  if (children != null) {
   float xWalker = 0;
   // Resets offsets end to end and sets contentWidth to the plain sum, without the floating cap
   // applied in placeChild.
   for (LayoutItem i : children) {
    i.setOffsetX(xWalker);
    xWalker += i.getOuterWidth();
   }
   contentWidth=xWalker;
  }
 }

 public RenderBox2 getOwner () {
  return null;
 }
 public boolean isReplaced2(){
  return false;
 }

 public float getWidth() {return getOuterWidth();}
}
