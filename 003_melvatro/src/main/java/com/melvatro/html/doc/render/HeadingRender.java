/*
 * Renders a heading element as a box that also records a document bookmark. renderTo first sets
 * the canvas link target from the trimmed href attribute, then draws through the inherited box
 * rendering. renderContent registers a bookmark at a computed outline level before drawing the
 * content.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ParserHandler;
import java.io.IOException;

public final class HeadingRender extends BoxRender
  implements FlexItem
{
  public HeadingRender(Element element)
  {
    super(element);
  }

  @Override
  public RenderResult renderTo(ElementRender.AlignMode alignMode, RenderCanvas canvas)
    throws IOException
  {
    // The canvas is cast to RenderOutput, so passing any other canvas type throws a
    // ClassCastException.
    String href =  this.element.getAttributes().getString("href", "").trim();

    ((RenderOutput)canvas).setLinkTarget(href);

    return super.renderTo(alignMode, canvas);
  }

  @Override
  public RenderResult renderContent(RenderOutput output) throws IOException {
    int level = this.element.getAttributes().getInt("level", 0);
    // Without a valid level, derive it from the enclosing heading entries (capped at 6).
    if ((level < 1) || (level > 6)) {
      level = 1;
      Element ancestor = this.element;
      while ((ancestor = ancestor.getParent()) != null)
        if (ancestor.getTag() == ParserHandler.HEADING) {
          int ancestorLevel = ancestor.getAttributes().getInt("level", 0);
          // Example: this heading has no level, its heading parent has none and a heading
          // grandparent has level 2. The level goes 1, then 2, then 4, and the walk stops there.
          // Non-heading ancestors are passed over.
          if (ancestorLevel > 0) level += ancestorLevel; else ++level;
          if (level > 6) {
            level = 6; break;
          }
          if (ancestorLevel > 0)
            break;
        }
    }
    output.addBookmark(level, this.element.getAttributes().getString("name", ""), 
      this.element.getAttributes().getString("href", "").trim(), this);

    return super.renderContent(output);
  }
}
