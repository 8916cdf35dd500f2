/*
 * Renders a caption box. describe writes one indented line with the element's tag, or "anonymous"
 * when no element is attached. isBottom reports whether the document's caption-side attribute
 * value is the BOTTOM constant.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.Element;

import java.io.IOException;

public final class CaptionRenderer extends LayoutBox2  {

  public CaptionRenderer(Element element) {
    super(element);
  }

  @Override
  public StringBuilder describe(int level, int shiftLen) {
    StringBuilder octx = new StringBuilder();
    StringBuilder inset = indent(shiftLen);
    octx.append(inset);
    octx.append("<").append(element == null ? "anonymous" : element.getTag());
    octx.append(">\n");
    return octx;
  }

  public boolean isBottom() throws IOException {
    return element.getDocument().getAttributeValue("caption-side")== CssDisplay.BOTTOM;
  }
}
