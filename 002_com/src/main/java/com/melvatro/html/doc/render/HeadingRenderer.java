/*
 * Renders heading boxes. The layout pass registers the trimmed href value as an id with the page
 * renderer. The paint pass then draws an anchor at a level from 1 to 6 before the inherited block
 * painting runs.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementType;

import java.io.IOException;

public final class HeadingRenderer extends LayoutBox2 implements Renderer {

  public HeadingRenderer(Element element) {
    super(element);
  }

  @Override
  public LineBreakResult render(Box.LayoutPhase phase) throws IOException {
    LineBreakResult result = null;
    LayoutState c = getCanvas();
    // The id is registered before the base layout runs; an absent href gives an empty string,
    // which is still passed to addId.
    String id = element.getDocument().getAttribute("href","").trim();
    ((PageRenderer) c).addId(id);
    result = super.render(phase);
    return result;
  }

  @Override
  public LineBreakResult renderBlock() throws IOException {
    PageRenderer renderer = (PageRenderer) getCanvas();
    int level = element.getDocument().getInt("level", 0);
    if (level < 1 || level > 6) {
      // derive the level from the enclosing headings, capped at 6
      level = 1;
      Element elem = element;
      // Each heading ancestor with a positive level adds that level and ends the walk, while one
      // without a level adds one and the walk goes on. Example: an unnumbered heading inside a
      // level-2 heading gives 1 + 1 + 2 = 4.
      while ((elem = elem.getParent()) != null) {
        if (elem.getTag() == ElementType.HEADING) {
          int n = elem.getDocument().getInt("level", 0);
          if (n > 0)
            level += n;
          else
            level++;
          if (level > 6) {
            level = 6;
            break;
          } else {
            if (n > 0)
              break;
          }
        }
      }
    }
    // The anchor takes the name attribute, or an empty string, together with the trimmed href.
    renderer.drawAnchor(level, element.getDocument().getAttribute("name", ""), element.getDocument().getAttribute("href", "").trim(), this);
    LineBreakResult res = super.renderBlock();
    return res;
  }

}
