package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;
import java.util.List;

public class PageNumberRender extends BlockRender implements LinkAware {

    public String pageNumberText;

    /**
     * Delegates to superclass constructor.
     *
     * @param element the page number element
     */
    public PageNumberRender(DocElement element) {
        super(element);
    }

    /**
     * Adds RTF field codes for the current page number and the total page count.
     *
     * @param pageNum      starting page number, or a negative value to keep the default numbering
     * @param lastPageNum  not used
     */
    @Override
    public void updatePageFields(int pageNum, int lastPageNum) {
        String prefix = "PAGE";
        if (pageNum >= 0) {
            prefix = "$[<]$[/]pgnstart" + pageNum + " PAGE$[>]";
        }
        // The first field code renders the current page, optionally restarting numbering at
        // pageNum; the second renders the total page count.
        element.setText("$[<]$[/]field $[<]$[/]*$[/]fldinst " + prefix + " $[/]$[/]*MERGEFORMAT$[>]$[>]", "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
    }

    @Override
    public int getResolvedHeight() {
        return 0;
    }

    @Override
    public int getOuterHeight() {
        return 0;
    }

    @Override
    public int getBaselineOffset(LayoutState current) {
        return 0;
    }

    @Override
    public int getOwnContentHeight() {
        return super.getOuterHeight();
    }

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase layoutPhase) throws IOException {
        LayoutState p = getOutput();
        // The base width is pushed before layout and popped after it, so the output's width stack
        // stays balanced around super.layout.
        p.pushWidth(p.getBaseWidth());
        LineBreakResult ret = super.layout(layoutPhase);
        p.popWidth();
        return ret;
    }

    @Override
    public LineBreakResult paint() throws IOException {
        PageRenderer p = (PageRenderer) getOutput();
        // Content is painted only when a new superpage starts; otherwise nothing is drawn.
        if (p.isComplete()) {
            // For the root element the background covers the whole media box, converted from page
            // units by the output scale.
            if (element.getTag() == ElementKind.ROOT) {
                //draw bg with mediabox
                RgbaColor bg = element.getStyle().getColor("background-color", (RgbaColor) null);
                if (bg != null) {
                    RgbaColor old = p.getColor();
                    p.setColor(bg);
                    p.fillRect(0, 0, (int) (p.pageSize.width / p.scale), (int) (p.pageSize.height / p.scale));
                    p.setColor(old);
                }
            }
            return super.paint();
        }
        return LineBreakResult.OK;
    }

    /**
     * Content painting is left empty; the number itself comes from the field codes.
     */
    @Override
    protected void paint(PageRenderer render) {
    }

    @Override
    public LineBreakResult renderRange(List<Placement> children, int firstChild, int currentLine) {
        // Children are never laid out here; the box reports itself as done at once.
        return LineBreakResult.OK;
    }

    @Override
    public int getPendingOffset(Placement item) {
        // Every item takes the full output width.
        return getOutput().entryCount();
    }

    @Override
    public void setFloatOrder(int order) {
    }

    @Override
    public int getFloatOrder() {
        return 0;
    }
}
