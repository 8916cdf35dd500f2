/*
 * Renders a link element as a box that adds no outer height and no baseline offset of its own,
 * while getOwnContentHeight still reports the inherited outer height. Painting happens only once
 * the page renderer is complete, or at any time for a footnote or footnote call element. When a
 * title is visible, the inherited paint is wrapped in an artifact. The vertical position comes
 * from the next block when one is set, otherwise from the parent chain.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;
import java.util.List;

public class LinkRenderBox extends BaseRenderBox
  implements LinkAware
{

  public String textContent;
  public PlaceholderItem nextBlock;
  private int floatOrder;

  public LinkRenderBox(DocElement element)
  {
    super(element);
  }

  @Override
  public void updatePageFields(int page, int total)
  {
    // Both numbers reach the element as decimal strings; page 3 of 10 becomes "3" and "10".
    element.setText("" + page, "" + total);
  }

  @Override
  public int getResolvedHeight()
  {
    return element != null ? super.getResolvedHeight() : 0;
  }

  @Override
  public int getOuterHeight()
  {
    // Reports zero outer height so the link adds no vertical size of its own; getOwnContentHeight
    // still returns the real one.
    return 0;
  }

  @Override
  public int getBaselineOffset(LayoutState pane)
  {
    return 0;
  }

  @Override
  public int getOwnContentHeight()
  {
    return super.getOuterHeight();
  }

  @Override
  public LineBreakResult layout(RenderBox.LayoutPhase phase) throws IOException
  {
    return super.layout(phase);
  }

  @Override
  public LineBreakResult paint()
    throws IOException
  {
    LineBreakResult result = LineBreakResult.OK;

    PageRenderer pane = (PageRenderer)getOutput();

    // In every other case nothing is painted and the method still reports OK.
    if (pane.isComplete() || (element.getTag() == ElementKind.FOOTNOTE) || (element.getTag() == ElementKind.FOOTNOTE_CALL))
    {
      boolean hasTitle = isTitleVisible(pane);
      if (hasTitle)
      {
        pane.beginArtifact(getTitle((LayoutState)pane), getOuterWidth(), getOuterHeight(), getLanguage(), null);
      }

      result = super.paint();
      if (hasTitle)
      {
        // Closes the artifact beginArtifact opened, but only when a title was added.
        pane.endArtifact();
      }

    }

    return result;
  }

  @Override
  public LineBreakResult renderRange(List<Placement> pane, int point, int point1)
  {
    return LineBreakResult.OK;
  }

  @Override
  public int getPendingOffset(Placement item)
  {
    // The item is ignored; the result is the output's entry count at the time of the call.
    return getOutput().entryCount();
  }

  @Override
  public int getAbsoluteY()
  {
    // A linked next block takes over the position, so this box sits wherever that block sits.
    if (getNextBlock() != null)
    {
      return getNextBlock().getAbsoluteY();
    }

    // With a parent, the sum is border offset + own offset Y + parent's absolute Y + alignShift;
    // for example 4 + 10 + 100 + 2 gives 116. Without a parent, a missing offset falls back to
    // computeTopOffset on availableWidth.
    return getParent() != null ? (border != null ? (int)border.dimensions.getOffset() : 0) + (offset != null ? (int)offset.getY() : 0) + getParent().getAbsoluteY() + alignShift : offset == null ? computeTopOffset((float)availableWidth) + alignShift : (int)offset.getY() + alignShift;
  }

  @Override
  public PlaceholderItem getNextBlock()
  {
    return nextBlock;
  }

  @Override
  public void setNextBlock(PlaceholderItem block)
  {
    nextBlock = block;
  }

  @Override
  public void setFloatOrder(int order)
  {
    floatOrder = order;
  }

  @Override
  public int getFloatOrder()
  {
    return floatOrder;
  }
}
