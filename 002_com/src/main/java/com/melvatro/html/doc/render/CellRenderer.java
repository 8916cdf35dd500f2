/*
 * Draws a table cell onto the page canvas: it sets the font and frames the cell area, then either
 * returns early for a page-reference cell whose style asks for no page number, or applies position
 * and vertical-align styles and renders the child boxes in order. A first pass over the children
 * decides whether any child is visible. A second pass renders them, skipping some blank or hidden
 * boxes depending on the box rendered just before. When there are no children, or none is visible,
 * a single non-breaking space is drawn so the cell still gets content. Bold is switched off before
 * each return after framing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementType;

import java.io.IOException;
import java.util.Iterator;

/**
 * Renders the content of a table cell.
 */
public final class CellRenderer extends TableCellBox {

    public CellRenderer(final Element element) {
        super(element);
    }

    /**
     * Renders the cell and its children on the page.
     *
     * @return render result
     * @throws java.io.IOException
     */
    @Override
    public LineBreakResult renderBlock() throws IOException {
        PageRenderer canvas = (PageRenderer)getCanvas();
        canvas.setFont(element.getFont());
        // The last argument is "rtl" when isEmpty() holds (the root is preformatted) or the
        // element is right-to-left, and null otherwise.
        canvas.drawFramed(LayoutState.StructureType.TD, false, element.getSpacing(),
                null, 0f, 0f, getLang(), (isEmpty() || element.isRtl())?"rtl":null);

        // page reference cells may suppress their page numbers
        if (getBox().getElement().getTag() == ElementType.PAGE_REF && getElement().getText().indexOf("$[pageref ") >= 0) {
            // When the box style has no "pd4toc" value, the fallback is "nopagenum" only if the
            // cell style carries a nopagenum attribute. The checks below are substring tests, so a
            // value such as "x nopagenum" also matches.
            String pdStyle = getBox().getStyle().getStringOr("pd4toc", getStyle().getAttribute("nopagenum")!=null?"nopagenum":"");
            String pdStyleForList = getBox().getStyle().getStringOr("pd4toc", "");
            // Either source is enough to match, and the early return skips child rendering and the
            // fallback space entirely.
            if (pdStyle.indexOf("nopagenum") >= 0 || pdStyleForList.indexOf("nopagenum") >= 0) {
                canvas.setBold(false);
                return LineBreakResult.OK;
            }
        }
        canvas.drawStyle(element.resolvePosition(element.isRtl() ? CssStyle.Side.Right : CssStyle.Side.Left));
        canvas.setVerticalAlign(element.getDocument().getStringOr("vertical-align", null));
        if (children != null) {
            boolean hasVisibleChilds = false;
            // This first pass only searches for a child whose display type is not 0 and stops at
            // the first one. For display types [0, 0, 2], it finds one on the third child.
            Iterator visibilityIterator = children.iterator();
            while (visibilityIterator.hasNext()) {
                canvas.resetChildState();
                if (((Box) visibilityIterator.next()).element.getDisplayType() != 0) {
                    hasVisibleChilds = true;
                    break;
                }
            }

            if (hasVisibleChilds) {
                Iterator renderIterator = children.iterator();
                Box prevRender = null;
                while (renderIterator.hasNext()) {
                    canvas.resetChildState();
                    Box childRender = (Box) renderIterator.next();

                    // Underline is switched on when a collapsed box follows a list item, and this
                    // method never switches it off.
                    if (prevRender != null && prevRender instanceof ListItemRender && childRender.isCollapsed()) {
                        canvas.setUnderline(true);
                    }

                    // A blank box right after a non-renderable base box is skipped without
                    // updating prevRender, so any further blank boxes that follow are skipped too.
                    if ( (prevRender instanceof BaseBox) && !prevRender.isRenderable() && (childRender instanceof BlankRenderer) )
                        continue;

                    //invisible elements.
                    if ((childRender instanceof LayoutBox2) &&
                            (childRender.element.getTag() != ElementType.TEXT)
                            && (childRender.element.getDisplayType() == 0)
                    ) {

                        // A hidden non-text box is rendered only when the box before it was
                        // visible. prevRender is reset to null, so a second hidden box in a row is
                        // skipped.
                        if (prevRender != null && prevRender.element.getDisplayType() > 0) {
                            prevRender = null;
                            childRender.renderBlock();
                            continue;
                        } else {
                            continue;
                        }
                    }

                    childRender.renderBlock();
                    prevRender = childRender;
                }
            }  else {
                // No child is visible, so a non-breaking space keeps the cell from being empty.
                canvas.drawText("\u00a0", 0, 0);
            }
        } else {
            canvas.drawText("\u00a0", 0, 0);
        }

        canvas.setBold(false);
        return LineBreakResult.OK;
    }

    @Override
    public boolean isEmpty() {
        // Reports whether the document root is preformatted, not whether the cell has children.
        return element.getRoot().isPreformatted();
    }
}
