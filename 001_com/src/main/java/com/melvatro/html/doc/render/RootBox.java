package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LayoutResult;
import com.melvatro.html.doc.render.to.PageLayout;

public final class RootBox extends BlockBox
{

  public RootBox()
  {
  }


  public RootBox(DocElement element)
  {
    super(element);
  }


  @Override
  public LayoutResult layout(RenderBox.LayoutContext context)
  {
    PageLayout pageHandler = getOutput();
    extent = 0;
    // Layout only resets the extent and queues an initial page break at position zero; children
    // are not laid out here.
    pageHandler.add(createBreak(true, 0));
    return LayoutResult.RETURN;
  }


  @Override
  public LayoutResult renderNothing()
  {
    return LayoutResult.RETURN;
  }
}
