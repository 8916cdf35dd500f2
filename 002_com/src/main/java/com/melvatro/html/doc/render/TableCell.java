/*
 * Renders a table data cell onto the page renderer: it opens a framed TD structure and sets an
 * inset, font, alignment and vertical alignment, then renders its children in order and resets
 * bold at the end. A cell in a table of contents whose text holds a page reference stops early
 * when a nopagenum setting is present. A cell where no child triggers per-child rendering gets a
 * non-breaking space instead.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;

import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState.StructureType;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.RectF;
import com.melvatro.html.parser.ElementType;

public final class TableCell extends TableCellBox {

    // === Methods ===

    public TableCell(final Element element) {
        super(element);
    }

    @Override
    public final LineBreakResult renderBlock() throws IOException {
        final PageRenderer pageCanvas = (PageRenderer) this.getCanvas();
        // Direction is rtl when isEmpty reports the root as preformatted or when the element is
        // right-to-left; otherwise null is passed.
        pageCanvas.drawFramed(StructureType.TD, false, this.element.getCellSpacing(), null, 0.0f, 0.0f, this.getLang(), (this.isEmpty() || this.element.isRtl()) ? "rtl" : null);
        RectF rectF = null;
        // An inset is built when there are no children, or when the second child is a layout box
        // but not a horizontal rule; a single child or any other case passes null. The bottom
        // inset is the cell spacing when a second child exists that is not a table, otherwise the
        // bottom padding.
        if (this.getChildCount() != 1 && (this.getChildCount() <= 1 || this.getChildAt(1) instanceof LayoutBox) && (this.getChildCount() <= 1 || !(this.getChildAt(1) instanceof HorizontalRuleRenderer))) {
            rectF = new RectF(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), (this.getChildCount() > 1 && !(this.getChildAt(1) instanceof TableBox)) ? this.element.getCellSpacing() : this.getPaddingBottom());
        }
        pageCanvas.drawShape(rectF);
        pageCanvas.setFont(this.element.getFont());
        if (this.getContainerBox().getElement().getTag() == ElementType.TOC && this.getElement().getText().indexOf("$[pageref ") >= 0) {
            // The fallback is nopagenum only when the cell style carries that attribute, so either
            // the style or the attribute can trigger the early return.
            final String orDefault = this.getContainerBox().getStyle().getStringOr("pd4toc", this.getStyle().getAttribute("nopagenum") == null ? "" : "nopagenum");
            final String stringOr = this.getContainerBox().getStyle().getStringOr("pd4toc", "");
            if (orDefault.indexOf("nopagenum") >= 0 || stringOr.indexOf("nopagenum") >= 0) {
                pageCanvas.setBold(false);
                return LineBreakResult.OK;
            }
        }
        pageCanvas.drawStyle(this.element.resolvePosition(this.element.isRtl() ? TextAlign.Right : TextAlign.Left));
        pageCanvas.setVerticalAlign(this.element.getDocument().getString("vertical-align", null));
        if (this.children != null) {
            boolean b = false;
            for (Box next : this.children) {
                pageCanvas.clearPending();
                // Any child with a non-zero display type, or any horizontal rule, switches to
                // per-child rendering.
                if (next.element.getDisplayType() != 0) {
                    b = true;
                    break;
                }
                if (next instanceof HorizontalRuleRenderer) {
                    b = true;
                    break;
                }
            }
            if (b) {
                Box box = null;
                for (final Box box2 : this.children) {
                    pageCanvas.clearPending();
                    // Skips a blank renderer that directly follows a base box without content.
                    if (box instanceof BaseBox && !box.hasContent() && box2 instanceof BlankRenderer) {
                        continue;
                    }
                    // A LayoutBox2 child with display type 0 that is not ALWAYS_RENDERED is
                    // rendered only right after a box with a positive display type; box is then
                    // cleared, so a following one is skipped.
                    if (box2 instanceof LayoutBox2 && box2.element.getTag() != ElementType.ALWAYS_RENDERED && box2.element.getDisplayType() == 0) {
                        if (box != null && box.element.getDisplayType() > 0) {
                            box = null;
                            box2.renderBlock();
                        }
                        continue;
                    }
                    box2.renderBlock();
                    box = box2;
                }
            } else {
                // A non-breaking space keeps the cell from being empty when no child triggered
                // per-child rendering.
                pageCanvas.drawText("\u00a0", 0, 0);
            }
        } else {
            pageCanvas.drawText("\u00a0", 0, 0);
        }
        pageCanvas.setBold(false);
        return LineBreakResult.OK;
    }

    @Override
    public final boolean isEmpty() {
        return this.element.getRoot().isPreformatted();
    }
}
