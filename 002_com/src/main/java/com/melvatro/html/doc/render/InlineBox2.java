/*
 * An inline element box that admits only children backed by an element whose display is not none,
 * while painting, rendering and measuring defer unchanged to ElementBox.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public final class InlineBox2 extends ElementBox {

  public InlineBox2(Element node) {
    super(node);
  }

  @Override
  public ElementRenderer addChild(ElementRenderer child)
  {
    // Children without a node are refused as well, so a null return covers a missing, anonymous or
    // hidden child alike.
    if ((child != null) && (child.node != null) && (child.node.getDisplay() != CssKeyword.none))
    {
      return super.addChild(child);
    }
    return null;
  }

  @Override
  public RenderResult paint(WidthPass pass) throws IOException {
    return super.paint(pass);
  }

  @Override
  public RenderResult render() throws IOException {
    return super.render();
  }

  @Override
  public int measure(float pageWidth) throws ForcedTerminationException {
    return super.measure(pageWidth);
  }
}
