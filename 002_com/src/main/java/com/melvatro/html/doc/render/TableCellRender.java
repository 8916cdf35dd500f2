/*
 * Writes a table cell into a BaseRenderer2 context in one pass. It opens a TD cell with alignment,
 * language and direction, sets the width and the text and vertical alignment, then writes the
 * children or a non-breaking space, and finally deactivates the context. TOC cells holding page
 * references are opened but left empty when pd4toc asks for nopagenum. Children are written only
 * if at least one has text or is a horizontal rule.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ElementKind;
import java.io.IOException;
import java.util.Iterator;

public final class TableCellRender
        extends TableCell
{

    public TableCellRender(Element n)
    {
        super(n);
    }

    @Override
    public boolean isRtl()
    {
        // Direction comes from the document style, not from the cell.
        return node.getDocumentStyle().isRtl();
    }

    @Override
    public RenderResult getEmptyResult() throws IOException
    {
        // Requires the render context to be a BaseRenderer2, or the cast throws.
        BaseRenderer2 r = (BaseRenderer2) getRenderContext();

        // The direction argument is "rtl" when the document or the cell is right-to-left, and null
        // otherwise.
        r.beginCell(Pagination.ElementKind.TD, false, node.getAlign(), null, 0, 0,
                getLanguage(), (this.isRtl() || node.isRtlDirection())?"rtl":null);
        String align = null;

        r.setWidth(node.getWidth());

        if (getTable().getElement().getKind() == ElementKind.TOC &&
                getElement().getText().indexOf("$[pageref ") >= 0
        )
        {
            // The lookup default is "nopagenum" when the cell's own style has a nopagenum value
            // and "" otherwise. A cell-level flag therefore suppresses the page number even when
            // the table sets no pd4toc.
            String pd4toc = getTable().getStyle().getResolvedString("pd4toc",
                            (getStyle().getStringValue("nopagenum") == null) ? "" : "nopagenum");
            if (getTable().getStyle().getResolvedString("pd4toc", "").indexOf("nopagenum") >= 0
                    || pd4toc.indexOf("nopagenum") >= 0)
            {
                // The cell has already been begun and stays empty; the context is deactivated
                // before returning, as at the normal end.
                r.setActive(false);
                return RenderResult.COMPLETE;
            }
        }
        // When no alignment is resolved, the fallback follows the cell's direction, right for rtl
        // and left otherwise.
        r.setTextAlign(node.resolveAlign(node.isRtlDirection() ? CssStyle.TextAlign.Right : CssStyle.TextAlign.Left));
        r.setVerticalAlign(node.getStyle().getResolvedString("vertical-align", null));
        if (children != null)
        {
            Iterator<ElementRenderer> i = children.iterator();
            boolean hasText = false;
            while (i.hasNext())
            {
                // The context is advanced once for each child visited, in both passes.
                r.advance();
                ElementRenderer c = i.next();
                if (c.node.getTextLength() != 0)
                {
                    hasText = true;
                    break;
                }
                // A horizontal rule counts as content even though it has no text.
                if (c instanceof HorizontalRule)
                {
                    hasText = true;
                    break;
                }
            }

            if (hasText)
            {
                ElementRenderer last = null;
                i = children.iterator();
                while (i.hasNext())
                {
                    r.advance();
                    ElementRenderer c = i.next();
                    // A FlushRenderer right after a non-skipped LayoutBox is dropped, and last is
                    // left unchanged, so a whole run of them is dropped.
                    if (last instanceof LayoutBox && !last.isSkippedNode() && c instanceof FlushRenderer)
                        continue;
                    // empty non-text box: rendered only right after a box with text
                    if (c instanceof BaseRenderer &&
                            c.node.getKind() != ElementKind.TEXT &&
                            c.node.getTextLength() == 0)
                    {
                        // For text, empty box A, empty box B: A is written because the previous
                        // child has text, and last is reset to null, so B is skipped.
                        if (last != null && last.node.getTextLength() > 0)
                        {
                            last = null;
                            c.getEmptyResult();
                        }
                        continue;
                    }
                    c.getEmptyResult();
                    last = c;
                }
            }
            else
            {
                // The cell gets content even though no child has text or is a rule.
                r.addText("\u00A0", 0, 0);  // nbsp
            }
        }
        else
        {
            r.addText("\u00A0", 0, 0);  // nbsp
        }

        // Writing into this cell ends here.
        r.setActive(false);
        return RenderResult.COMPLETE;
    }
}
