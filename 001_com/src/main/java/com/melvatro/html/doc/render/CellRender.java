/*
 * Renders a table cell: it opens a TD structure on the BaseRenderer2 output, then draws the cell's
 * child renderers in order, or a non-breaking space when the cell has no child renderers or none
 * of their elements has children. In a TOC table, a cell whose text holds a page reference is left
 * empty when nopagenum is requested. Line breaks are turned off before each return.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.StyleDeclaration.TextAlign;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.html.parser.MarkupStrings;

import java.io.IOException;
import java.util.Iterator;

/**
 * Represents a cell rendering element.
 * <p>Inherits {@link TableCellBox}</p>
 */
public final class CellRender extends TableCellBox {

    /**
     * <b>Constructor</b>
     * <p>CellRender</p>
     * <p>Create cell renderer with a given document element</p>
     *
     * @param e element
     */
    public CellRender(DocElement e) {
        super(e);
    }

    /**
     * <b>Overload</b>
     * <p>Render body</p>
     * <p>Opens the cell and renders its children.</p>
     *
     * @return {@link LineBreakResult#NONE}
     */
    @Override
    public LineBreakResult renderNothing() throws IOException {
        BaseRenderer2 pl = (BaseRenderer2) getOutput();
        pl.setNode(element.getNode());
        pl.open(PageLayout.StructureTag.TD, false, element.getName(), null, 0, 0, getContent(), isRtl() || element.isRtl() ? "rtl" : null);
        // Only TOC tables whose cell text contains a pageref placeholder can be suppressed here.
        if(getTableOrNull().getElement().getTag() == MarkupStrings.TOC && getElement().getText().indexOf("$[pageref ") >= 0){
            // When the table has no pd4toc value, this falls back to "nopagenum" only if the
            // cell's computed nopagenum style is set, and to "" otherwise.
            String hideEntryNo = getTableOrNull().getStyle().getStringOr("pd4toc", getStyle().getComputedString("nopagenum") == null ? "" : "nopagenum");
            String hideRow = getTableOrNull().getStyle().getStringOr("pd4toc", "");
            // If either string contains nopagenum, the cell stays open but empty and none of its
            // children are rendered.
            if(hideEntryNo.indexOf("nopagenum") >= 0 || hideRow.indexOf("nopagenum") >= 0){
                pl.setAllowBreak(false);
                return LineBreakResult.OK;
            }
        }
        pl.setAlign(element.getAlign(element.isRtl() ? TextAlign.Right : TextAlign.Left));
        pl.setVerticalAlign(element.getDocument().getStringOr("vertical-align", null));
        if (childRenders == null) {
            // The non-breaking space gives an empty cell a line of content to lay out.
            pl.drawText("\u00a0", 0, 0);
        } else {
            boolean hasContent = false;
            Iterator<RenderBox> iliri = childRenders.iterator();
            while (iliri.hasNext()) {
                // nextItem is called once for each child inspected, including those checked before
                // the loop breaks.
                pl.nextItem();
                if ((iliri.next()).element.getChildCount() != 0) {
                    hasContent = true;
                    break;
                }
            }
            if (hasContent) {
                RenderBox lri = null;
                for (Iterator<RenderBox> iri = childRenders.iterator(); iri.hasNext(); ) {
                    pl.nextItem();
                    RenderBox ri = iri.next();
                    // A transparent box that follows a block gets leading space, so its text is
                    // not glued to the block.
                    if (lri != null && lri instanceof BlockRender && ri.isTransparent()) {
                        pl.setLeadingSpace(true);
                    }
                    if (lri instanceof RenderBox2 && !lri.hasBlockDisplay() && ri instanceof PageBreakBoxRenderer) {
                        continue;
                    }
                    // Only the first childless box after a child with content is rendered, because
                    // lri is reset to null. For example, in content, empty, empty, only the first
                    // empty box is drawn.
                    if (ri instanceof BaseRenderBox && ri.element.getTag() != MarkupStrings.KEEP_EMPTY && ri.element.getChildCount() == 0) {
                        if (lri != null && lri.element.getChildCount() > 0) {
                            lri = null;
                            ri.renderNothing();
                        }
                    } else {
                        ri.renderNothing();
                        lri = ri;
                    }
                }
            } else {
                pl.drawText("\u00a0", 0, 0);
            }
        }
        pl.setAllowBreak(false);
        return LineBreakResult.OK;
    }

    /**
     * <b>Overload</b>
     * <p>Is right-to-left</p>
     * <p>Taken from the parent element.</p>
     *
     * @return {@code true} if cell is right-to-left
     */
    @Override
    public boolean isRtl() {
        // The cell takes its direction from its parent element, not from its own.
        return element.getParent().isRtl();
    }
}
