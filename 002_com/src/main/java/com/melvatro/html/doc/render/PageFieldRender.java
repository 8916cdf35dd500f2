/*
 * Render box for page-number fields. setSize writes the field markup into the element's text,
 * while measurement, column count, height and child layout all report zero or nothing. Rendering
 * runs the parent's render under the canvas's base width. Block rendering runs only on a drawable
 * PageRenderer, where a body element first has its background painted.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementTypes;

import java.io.IOException;
import java.util.List;

/** Box for page-number fields, emitted as PAGE / NUMPAGES field codes. */
public class PageFieldRender extends ListItemRender implements RenderBox {
  public String text;

  public PageFieldRender(Element element) {super(element);}

  @Override
  public void setSize(int paginationStart, int totalPages) {
    String number = "PAGE";
    // A negative start keeps the plain PAGE instruction; setSize(3, 10), for instance, embeds
    // pgnstart3 ahead of PAGE.
    if (paginationStart >=0){
      number = "$[<]$[/]pgnstart" + paginationStart + " PAGE$[>]";
    }
    // The first string carries the current-page field and the second the page-count field.
    element.setText("$[<]$[/]field $[<]$[/]*$[/]fldinst "+ number +" $[/]$[/]*MERGEFORMAT$[>]$[>]",
                    "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
  }

  @Override
  public int getColumnCount() {return 0;}

  @Override
  public int getMaxHeight2() {return 0;}

  @Override
  public int measure(LayoutState canvas) {return 0;}

  @Override
  public int getColumnIndex() throws IOException { return super.getMaxHeight2();}

  @Override
  public LineBreakResult render(Box.LayoutPhase phase) throws IOException{
    LayoutState pageState = getCanvas();
    // The base width is pushed before the parent render and popped right after, so the parent
    // render sees the base width and the earlier width is back afterwards.
    pageState.pushWidth(pageState.getBaseWidth());
    LineBreakResult ret = super.render(phase);
    pageState.popWidth();
    return ret;
  }

  @Override
  public LineBreakResult renderBlock() throws IOException {
    PageRenderer pr = (PageRenderer)getCanvas();
    if (pr.isDrawable()) {
      if (element.getType() == ElementTypes.BODY) {
        Color2 bg = element.getDocument().getColor("background-color", null);
        if (bg != null) {
          // The current color is saved and restored so drawing after the fill keeps its color.
          Color2 old = pr.getCurrentColor();
          pr.renderElement(bg);
          // Page size is divided by the scale, so a 1200-unit width at scale 2 fills 600 units.
          int w = (int) (pr.pageSize.width / pr.scale);
          int h = (int) (pr.pageSize.height / pr.scale);
          pr.fillRectD(0.0, 0.0, w, h);
          pr.renderElement(old);
        }
      }
      return super.renderBlock();
    } else {
      return LineBreakResult.OK;
    }
  }

  @Override
  protected void paintBox(final PageRenderer mediaBoxCanvas) {}

  @Override
  public void setOffset2(int i) {}

  @Override
  public int getBaseline() {return 0;}

  @Override
  public LineBreakResult renderChildren(List<LayoutState.Placement> kids, int ownBaseWidth, int currentOffset) {
    return LineBreakResult.OK;
  }

  /**
   * The placement argument is ignored; the result is the canvas's entry count.
   */
  @Override
  public int measureContent(LayoutState.Placement at) {return getCanvas().entryCount();}
}
