/*
 * Render box that withholds a child box when there is no current box, no element, or the element's
 * display is NONE, and otherwise hands every call straight to ListItemRender.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

public final class BoxRender extends ListItemRender {

  public BoxRender(Element element) {
    super(element);
  }

  @Override
  public Box getChildBox(Box current) throws IOException {
    // Each null check runs before the next dereference, so a null box or element returns null
    // instead of throwing.
    if (current != null && current.element != null && current.element.getCss() != CssDisplay.NONE) {
      return super.getChildBox(current);
    }
    return null;
  }

  @Override
  public LineBreakResult render(Box.LayoutPhase phase) throws IOException{
    return super.render(phase);
  }

  @Override
  public LineBreakResult renderBlock() throws IOException {
    return super.renderBlock();
  }

  @Override
  public int computeWidth(final float outputScale) throws IOException {
    return super.computeWidth(outputScale);
  }
}
