/*
 * A text box holding a fixed label string. It reports a measured width of one, and a column count
 * of one or, once expanded, its element's item height. While the page renderer is marking, an
 * empty label ends the document instead of being painted.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;

import java.io.IOException;

public class LabelRenderer extends TextBox {
    /**
     * Label text given to the constructor; toString returns it and renderBlock tests it for
     * emptiness.
     */
    public String text;
    private boolean expanded;

    public LabelRenderer(Element element, LayoutBox parent, Row row, String asString, float top) throws IOException {
      super(element, parent, row, top);
      text = asString;
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
      PageRenderer renderer = (PageRenderer) getCanvas();
      // an empty label only ends the marked document
      if (renderer.isMarking() && "".equals(text)) {
        renderer.endDocument();
        return LineBreakResult.OK;
      }
      return super.renderBlock();
    }

    @Override
    public int measure(LayoutState front) {
      return 1;
    }

    @Override
    public int getColumnCount() throws IOException {
      // After setExpanded the count is the item height truncated to an int, so 18.7 gives 18;
      // nothing here sets expanded back to false.
      return expanded ?  getLineHeight() : 1;
    }

    public int getLineHeight() throws IOException {
      return (int) getElement().getItemHeight() ;
    }

    public void setExpanded() {
      expanded = true;
    }

    @Override
    public String toString() {
      return text;
    }
  }
