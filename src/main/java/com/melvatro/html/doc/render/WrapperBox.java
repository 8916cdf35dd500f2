/*
 * Models a row that holds one wrapped child, recorded by placeChild, and forwards most queries and
 * painting to that child. placeChild grows the row's ascent and height so the child fits above and
 * below the baseline, then advances the horizontal cursor by the child's width. Painting,
 * page-break checks, pending offsets and range rendering push this row's position on the page
 * renderer before delegating and pop it afterwards. With nothing wrapped, output comes from the
 * parent and most queries report an empty or blank row.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.css.CssValue;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Dimensions;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Row box that holds a single wrapped child.
 */
public class WrapperBox extends RowBox
{

  /**
   * Set by placeChild and null until then; most overrides treat null as an empty row.
   */
  public LayoutItem wrapped;

  public WrapperBox(RenderBox2 owner, Dimensions decor, boolean trimmable, int margin)
  {
    super(owner, decor, trimmable, margin);
  }


  @Override
  public LineBreakResult placeChild(RenderBox renderSource, LayoutState layout)
  {
    // Layout items become the wrapped child; text goes through placeItem without setting wrapped;
    // anything else is ignored.
    if (renderSource instanceof LayoutItem)
    {
      LayoutItem child = (LayoutItem) renderSource;
      float w = child.getOuterWidth();

      int h = child.getOuterHeight();
      int ascent = child.getBaselineOffset(layout);
      float rowDepth = resolvedHeight - this.ascent; // the row's depth below the baseline
      float childDepth = h - ascent; // the child's depth below its baseline
      // The row grows only when the child rises higher, is taller, or reaches deeper. Example: row
      // ascent 10 and height 14 (depth 4), child ascent 8 and height 16 (depth 8): ascent stays 10
      // and height becomes 10 + 8 = 18.
      if (ascent > this.ascent || h > resolvedHeight || childDepth > rowDepth)
      {
        this.ascent = Math.max(this.ascent, ascent);
        resolvedHeight = this.ascent +
                (rowDepth > childDepth ? (int) rowDepth : (int) childDepth);
      }

      // The child starts where the content placed so far ends.
      child.setOffsetX(contentWidth);
      if (((RenderBox2) renderSource).isElementRtl() && w > remainingWidth)
      {
        // reduce the cursor width by the overflow
        dimensions.setStart(dimensions.getStart() - (w - remainingWidth));
      }
      // remainingWidth may go negative on overflow; contentWidth is clamped to maxWidth only for
      // floating rows.
      remainingWidth -= w;
      contentWidth += w;
      if (floating && contentWidth > maxWidth) contentWidth = maxWidth;
      child.setContainer(this);
      wrapped = child;

      return LineBreakResult.OK;
    } else if (renderSource instanceof TextRender)
    {
      return placeItem(renderSource, 0, layout);
    }
    return LineBreakResult.OK;
  }


  @Override
  public void collectAnchors(Map<String, RenderBox> anchors)
  {
    // The child's own anchor is registered before those of its descendants.
    if (wrapped != null)
    {
      registerAnchor(anchors, (RenderBox) wrapped);
      ((RenderBox) wrapped).collectAnchors(anchors);
    }
  }


  @Override
  public LineBreakResult paint() throws IOException
  {
    LineBreakResult result = LineBreakResult.OK;
    PageRenderer renderer;
    // Inside a RenderBox2 parent, the parent's renderer is used and also set as the layout state
    // of the child's element context, so the child paints to the same output.
    if (getParent() instanceof RenderBox2)
    {
      renderer = (PageRenderer) getParent().getOutput();
      if (wrapped != null)
      {
        ((RenderBox) wrapped).element.getContext().setLayoutState(renderer);
      }
    } else renderer = (PageRenderer) getOutput();
    // These pushes are matched by the pops at the end, keeping the renderer's stacks balanced.
    renderer.pushBox(dimensions.getPosition());
    renderer.pushWidth(contentWidth);
    if (wrapped != null)
    {
      // An id on the wrapped element's style becomes a label at the current Y less the top
      // padding, drawn before the child paints.
      String anchor = ((RenderBox) wrapped).element.getStyle().getAttribute("id");
      if (anchor != null)
      {
        float mark = renderer.getPosition().getY();
        if (mark >= 0 && mark < renderer.getAvailableWidth())
          renderer.drawLabel(mark - getPaddingTop(availableWidth), anchor.toString());
      }
      result = ((RenderBox) wrapped).paint();
    }
    renderer.popWidth();
    renderer.popBox();
    return result;
  }


  @Override
  public boolean needsPageBreak() throws IOException
  {
    PageRenderer renderer;
    renderer = (PageRenderer) getOutput();
    renderer.pushBox(dimensions.getPosition());
    // An empty row always counts as needing a break.
    boolean result = wrapped == null || ((RenderBox) wrapped).needsPageBreak();
    renderer.popBox();
    return result;
  }


  @Override
  public int getPendingOffset(Placement pageBreak) throws IOException
  {
    PageRenderer renderer = (PageRenderer) getOutput();
    renderer.pushBox(dimensions.getPosition());

    // The child's bottom is taken before and after, and the difference is added to this row's
    // height so the row follows how far the child moved or grew.
    int bottomBefore = (int) ((RenderBox2) wrapped).offset.getX() + ((RenderBox2) wrapped).getResolvedHeight();
    int result;
    // A page-break child shifts this row so its current Y lands on the break position and returns
    // the renderer's top offset. Example: current Y 700 and break at 760 give a shift of 60. Other
    // children compute their own pending offset.
    if (wrapped instanceof PageBreakRender)
    {
      float currentY = renderer.getCurrentY();
      int shift = pageBreak.getPosition() - (int) currentY;
      dimensions.shiftOffset(shift);
      result = (int) renderer.getTopOffset();
      // The current box is reset only when the row actually moved.
      if (shift != 0)
      {
        renderer.resetCurrentBox();
      }
    } else
      result = ((RenderBox2) wrapped).getPendingOffset(pageBreak);

    int bottomAfter = (int) ((RenderBox2) wrapped).offset.getX() + ((RenderBox2) wrapped).getResolvedHeight();
    renderer.popBox();
    resolvedHeight += bottomAfter - bottomBefore;
    return result;
  }


  @Override
  public LineBreakResult renderRange(List<Placement> items, int rangeStart, int rangeLength)
          throws IOException
  {
    LineBreakResult result = LineBreakResult.OK;
    if (wrapped == null) return result;

    if (getOutput() instanceof PageRenderer)
    {
      PageRenderer renderer = (PageRenderer) getOutput();
      renderer.pushBox(dimensions.getPosition());
      float offset = renderer.getCurrentY();
      // The child is handled only when the box overlaps the range starting at rangeStart and ending at
      // rangeStart plus rangeLength.
      if (offset + getResolvedHeight() > rangeStart && offset <= rangeStart + rangeLength)
      {
        // A child allowing an inside break that runs past the range end yet is shorter than the
        // available width gets one break entry at this row instead of being split; the entry is
        // added only when the renderer does not already hold it.
        if (((RenderBox2) wrapped).isPageBreakInside() &&
                offset + getResolvedHeight() > rangeStart + rangeLength &&
                getResolvedHeight() < renderer.getAvailableWidth())
        {
          Placement pageBreak = createBreak(true, 0);
          if (!renderer.containsEntry(pageBreak))
          {
            items.add(pageBreak);
            result = new LineBreakResult(1, renderer);
          }
          // This early return must pop here, since the pop below is skipped.
          renderer.popBox();
          return result;
        }

        result = ((RenderBox) wrapped).renderRange(items, rangeStart, rangeLength);
        renderer.popBox();
      } else
      {
        renderer.popBox();
      }
    }
    return result;
  }


  @Override
  public LayoutState getOutput()
  {
    // Output comes from the child when present, else from the parent, or is null with neither.
    return wrapped == null ?
            getParent() == null ? null : getParent().getOutput() :
            ((RenderBox) this.wrapped).getOutput();
  }


  @Override
  public boolean canBreakAt(int pos)
  {
    boolean result = true;
    // Breaking is allowed unless the wrapped child forbids it at pos.
    if (wrapped != null) result = result & ((RenderBox) wrapped).canBreakAt(pos);
    return result;
  }


  @Override
  public RenderBox2 getOwner()
  {
    // The wrapped child acts as owner, so this is null while the row is empty.
    return (RenderBox2) wrapped;
  }


  /**
   * A single-child row has no leading or trailing space of its own to trim.
   */
  @Override
  public boolean isLeadingSpace(RowBox item)
  {
    return false;
  }


  @Override
  public void trimTrailingSpace()
  {
  }


  @Override
  public boolean isBlank()
  {
    // A row with an offset is never blank; otherwise it is blank when empty or when the child's
    // display is none.
    if (hasOffset) return false;
    if (wrapped == null) return true;
    return ((RenderBox) wrapped).element.getDisplay() == CssKeyword.none;
  }


  @Override
  public StringBuilder toTreeString(int detail, int indent)
  {
    StringBuilder result = new StringBuilder(indent(indent));
    result.append("<row> (").append((int)dimensions.getWidth()).append(", ").append((int)dimensions.getHeight()).append(")\n");
    if (wrapped != null) result.append(wrapped.toTreeString(detail, indent + 1));
    return result;
  }


  @Override
  public float getSingleChildMarginBottom(float available)
  {
    // Returns -1 when empty; otherwise the child's collapsed bottom margin for the available
    // width.
    if (wrapped == null) return -1;
    else
      return ((RenderBox2) wrapped).resolveCollapsedMarginBottom(available);
  }


  @Override
  public boolean isReplaced2()
  {
    // True only for a BaseRenderBox child whose absolute boxes are set.
    return wrapped != null && wrapped instanceof BaseRenderBox &&
            ((BaseRenderBox) wrapped).absoluteBoxes != null;
  }


  @Override
  public float getLineBaseline(LayoutState pageHandler)
  {
    if (wrapped != null)
    {
      // Tables report their baseline offset and other children their line baseline; an empty row
      // falls back to its own ascent.
      if (wrapped instanceof TableBox)
        return (wrapped.getBaselineOffset(pageHandler));
      else return ((RenderBox2) wrapped).getLineBaseline(pageHandler);
    }
    return ascent;
  }


  @Override
  public boolean isSingleBox()
  {
    return wrapped != null;
  }


  public boolean isPageBreakChild()
  {
    if (wrapped == null) return false;
    else return wrapped instanceof PageBreakRender;
  }


  @Override
  public boolean isEmptyLine()
  {
    if (wrapped == null) return true;
    RenderBox2 line = (RenderBox2) wrapped;
    // Rule and page-break children fill the line even without children of their own.
    return (line.getChildCount() == 0 && !(line instanceof RuleRender)
            && !(line instanceof PageBreakRender));
  }


  @Override
  public float getAspectHeight()
  {
    // A percentage minimum width divides the content width by the percentage resolved against 1;
    // if that gives 0.5, a content width of 200 yields 400. Otherwise the content width itself is
    // returned.
    if (wrapped == null) return 0;
    Length mw = ((RenderBox) wrapped).getMinWidth();
    if (mw.isPercent())
    {
      // The row width over the percentage; the stored width is left as it is.
      return contentWidth / mw.resolveFloat(1, element);
    }
    return contentWidth;
  }


  @Override
  public boolean isEmpty()
  {
    return wrapped == null;
  }
}
