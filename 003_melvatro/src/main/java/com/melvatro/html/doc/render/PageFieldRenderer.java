/*
 * Lays out a page-number field block that takes no vertical space and draws no content or
 * children, only a page-wide background fill when the element is the body. setPosition writes the
 * PAGE and NUMPAGES field instructions into the element, and renderTo wraps the parent block
 * layout in a matched setRenderClass and restoreRenderClass pair.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ParserHandler;
import java.io.IOException;
import java.util.List;

public class PageFieldRenderer extends BlockRenderer2 implements Renderable {
    public String fieldCode;

    public PageFieldRenderer(Element element) {
        super(element);
    }

    @Override
    public void setPosition(int pageNumber, int total) {
        String pgn="PAGE";
        // A non-negative page number adds a start number to the PAGE field, 3 yielding pgnstart3;
        // a negative number leaves a plain PAGE instruction.
        if( pageNumber >= 0 ) {
            pgn = "$[<]$[/]pgnstart" + pageNumber + " PAGE$[>]";
        }
        element.setFields("$[<]$[/]field $[<]$[/]*$[/]fldinst " + pgn + " $[/]$[/]*MERGEFORMAT$[>]$[>]", "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
    }

    /**
     * Height, outer height and baseline are all zero, so the field adds no space to the flow.
     */
    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getOuterHeight() {
        return 0;
    }

    @Override
    public int getBaseline(RenderCanvas canvas) {
        return 0;
    }

    @Override
    public int getLevel() {
        // The block's real outer height stays reachable through getLevel.
        return super.getOuterHeight();
    }

    @Override
    public RenderResult renderTo(ElementRender.AlignMode mode, RenderCanvas canvas) throws IOException {
        // Setting the current class again and restoring it after super.renderTo returns the canvas
        // to the caller's render class.
        canvas.setRenderClass(canvas.getRenderClass());
        RenderResult result = super.renderTo(mode, canvas);
        canvas.restoreRenderClass();
        return result;
    }

    @Override
    public RenderResult render(RenderOutput canvas) throws IOException {
        if(! canvas.isVisible()) {
            return RenderResult.CONTINUE;
        }
        // For the body, the background covers the whole page; dividing by scaleFactor turns the
        // page size into drawing units, and the previous color is put back afterwards.
        if( this.element.getTag()== ParserHandler.BODY) {
            RgbColor background =  this.element.getAttributes().getStyle("background-color", (RgbColor) null) ;
            if (background != null){
                RgbColor old=canvas.getColor();
                canvas.setColor(background);
                canvas.fillRect(0, 0, (int) (canvas.pageSize.width/canvas.scaleFactor), (int) (canvas.pageSize.height/canvas.scaleFactor));
                canvas.setColor(old);
            }
        }
        return super.render(canvas);
    }

    /**
     * Nothing of its own is painted, and paintChildren below draws no child.
     */
    @Override
    protected void paint(RenderOutput out) {

    }

    @Override
    public RenderResult paintChildren(RenderOutput out, List<RenderCanvas.ChildEntry> children, int x, int i) {
        return RenderResult.CONTINUE;
    }

    /**
     * Children are placed at the page offset instead of their own position.
     */
    @Override
    public int getChildOffset(RenderOutput out, RenderCanvas.ChildEntry child) {
        return out.getPageOffset();
    }


}
