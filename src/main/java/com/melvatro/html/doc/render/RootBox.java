/*
 * Lays out as a zero-height row that only queues one break entry on its output, and paints
 * nothing; both steps return OK.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import java.io.IOException;

public final class RootBox extends TableRowBox
{

  public RootBox()
  {
  }


  public RootBox(DocElement element)
  {
    super(element);
  }


  @Override
  public LineBreakResult layout(RenderBox.LayoutPhase layoutPhase) throws IOException
  {
    LayoutState pageHandler = getOutput();
    // Zero height keeps this row from claiming vertical space in the layout.
    resolvedHeight = 0;
    pageHandler.addEntry(createBreak(true, 0));
    return LineBreakResult.OK;
  }


  @Override
  public LineBreakResult paint()
  {
    return LineBreakResult.OK;
  }
}
