/*
 * Paints one table cell on the page renderer. It opens a TD structure with the cell's line height,
 * language and direction and copies the style attributes. It then sets horizontal and vertical
 * alignment and paints the children, or a non-breaking space when no child counts as content. In a
 * TOC table, a cell whose text holds a pageref marker and which is marked nopagenum stops before
 * drawing anything. Bold is cleared on every return.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import java.io.IOException;

public final class TableCellRenderer extends TableCellBox {

    public TableCellRenderer(DocElement element) {
        super(element);
    }

    @Override public LineBreakResult paint() throws IOException {
        PageRenderer r = (PageRenderer)getOutput();
        r.beginCell(LayoutState.StructureType.TD, false, element.getLineHeight(), null, 0, 0, 
                getLanguage(), isRtl() || element.isRtl() ? "rtl" : null);
        r.setAttributes(element.getStyle().getAttributes());
        if (getTableOrNull().getElement().getTag() == ElementKind.TOC
                && element.getText().indexOf("$[pageref ") >= 0) {
            // The cell's nopagenum attribute only matters when the table style has no pd4toc
            // value; otherwise the property's text is searched.
            String tdClasses = getTableOrNull().getStyle().getStringOr("pd4toc", 
                    getStyle().getAttribute("nopagenum") != null ? "nopagenum" : "");
            String tocStyle = getTableOrNull().getStyle().getStringOr("pd4toc", "");
            if (tdClasses.indexOf("nopagenum") >= 0 || tocStyle.indexOf("nopagenum") >= 0) {
                r.setBold(false);
                // Only bold is reset here; no alignment is set and no child is painted.
                return LineBreakResult.OK;
            }
        }
        r.drawStyle(element.resolveTextAlign(
                element.isRtl() ? CssStyle.TextAlign.Right : CssStyle.TextAlign.Left));
        r.setVerticalAlign(element.getStyle().getStringOr("vertical-align", null));
        if (childRenders != null) {
            // First pass stops at the first child with a non-zero display type or a RuleRender.
            boolean hasContent = false;
            for (RenderBox child : childRenders) {
                // Checked before each child, in both passes.
                r.checkTermination();
                if (child.element.getDisplayType() != 0) {
                    hasContent = true;
                    break;
                } else if (child instanceof RuleRender) {
                    hasContent = true;
                    break;
                }
            }

            if (hasContent) {
                RenderBox prevChild = null;
                for (RenderBox child : childRenders) {
                    r.checkTermination();
                    if (prevChild instanceof RenderBox2 && !prevChild.hasInlineDisplay()
                            && child instanceof PageBreakBoxRenderer) {
                        // a counter stack right after a non-block box is skipped
                    } else if (child instanceof BaseRenderBox
                            && child.element.getTag() != ElementKind.TEXTAREA
                            && child.element.getChildCount() == 0) {
                        // A leaf is painted only right after a child that has children, and
                        // painting clears prevChild, e.g. parent A, leaf L1, leaf L2 paints A and
                        // L1 but not L2.
                        if (prevChild != null && prevChild.element.getChildCount() > 0) {
                            prevChild = null;
                            child.paint();
                        }
                    } else {
                        child.paint();
                        prevChild = child;
                    }
                }
            } else {
                // Drawn at 0,0 when children exist but none counts as content; the outer else
                // covers a null child list.
                r.drawText("\u00a0", 0, 0);
            }
        } else {
            r.drawText("\u00a0", 0, 0);
        }
        // Reached on both normal paths, after children or the fallback space.
        r.setBold(false);

        return LineBreakResult.OK;
    }

    @Override public boolean isRtl() {
        // Uses only the element's direction and never the inherited box-level test.
        return element.isRtl();
    }

}
