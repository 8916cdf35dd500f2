package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.to.GraphicsOutput;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.Output;
import com.melvatro.html.parser.TagType;

import java.io.IOException;
import java.util.List;

/**
 * Box for a link element that draws its content through the superclass, with an optional title on
 * continuous output or for note elements.
 */
public class LinkRenderBox extends BaseRenderBox
  implements LinkAware
{

  public String textContent;
  public PlaceholderItem nextBlock;
  private int floatOrder;

  public LinkRenderBox(HtmlElement element)
  {
    super(element);
  }

  @Override
  public void logPosition(int point, int point1)
  {
    element.log("" + point, "" + point1);
  }

  @Override
  public int getHeight()
  {
    return element != null ? super.getHeight() : 0;
  }

  @Override
  public int getBoxHeight()
  {
    // Reports zero box height so the link adds no vertical size of its own; getBaseLineHeight
    // still returns the real one.
    return 0;
  }

  @Override
  public int computeTextY(Output pane)
  {
    return 0;
  }

  @Override
  public int getBaseLineHeight()
  {
    return super.getBoxHeight();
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
    LineBreakResult result = LineBreakResult.DONE;

    GraphicsOutput pane = (GraphicsOutput)getOutput();

    if (pane.isContinuous() || (element.getElementType() == TagType.NOTE) || (element.getElementType() == TagType.NOTE_ANCHOR))
    {
      boolean hasTitle = isTitleVisible(pane);
      if (hasTitle)
      {
        pane.addTitle(getTitle((Output)pane), getOuterWidth(), getBoxHeight(), getLanguage(), null);
      }

      result = super.paint();
      if (hasTitle)
      {
        // Pops the state pushed by addTitle, but only when a title was added.
        pane.popState();
      }

    }

    return result;
  }

  @Override
  public LineBreakResult layoutChildren(List<Output.SortableItem> pane, int point, int point1)
  {
    return LineBreakResult.DONE;
  }

  @Override
  public int getChildWidth(Output.SortableItem item)
  {
    return getOutput().getSpacing();
  }

  @Override
  public int getContentHeight()
  {
    if (getNextBlock() != null)
    {
      return getNextBlock().getContentHeight();
    }

    // With a following block, that block's height is used; with a parent, the row top, the
    // vertical offset, the parent height and pendingOffset are added; otherwise it falls back to a
    // measured width or the offset.
    return getParent() != null ? (row != null ? (int)row.bounds.getTop() : 0) + (offset != null ? (int)offset.getY() : 0) + getParent().getContentHeight() + pendingOffset : offset == null ? measureWidth((float)availableWidth) + pendingOffset : (int)offset.getY() + pendingOffset;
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
