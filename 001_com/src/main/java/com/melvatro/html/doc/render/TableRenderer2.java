/*
 * Converts a laid-out HTML table into row and cell calls on the output document. It first builds a
 * rectangular grid with one slot per column in each row. A cell box that spans several slots
 * appears in each of them, and gaps are filled with blank cells. It then works out the table's
 * indent and vertical offset and opens the table with addTable. For each row, it builds one
 * RtfCell descriptor per slot with edge, height, insets, border widths and colours, alignment,
 * background and clone flags. Each row is sent with addRow and closed with endRow, and endTable is
 * called once after the last row.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

//
// Table renderer.
//
// Writes the table to the output document row by row: cell geometry, border widths and colors,
// alignment and backgrounds. Then renders the contents of the non-cloned cells.
//
public final class TableRenderer2 extends TableBox {
    public TableRenderer2(com.melvatro.html.doc.elements.TableElement elem) {
        super(elem);
    }

    /**
     * Returns DONE in every case. When visibility is hidden, it returns before addTable, so the
     * output gets nothing for this table.
     */
    @Override
    public com.melvatro.html.doc.render.to.RenderResult render() throws IOException {
        com.melvatro.html.doc.render.to.OutputDocument doc = (com.melvatro.html.doc.render.to.OutputDocument) getOutput();

        if ("hidden".equals(element.getStyle().getStringOr("visibility", "visible"))) {
            return com.melvatro.html.doc.render.to.RenderResult.DONE;
        }

        // The grid is indexed [row][column], and each row is as wide as getColumnCount(). Span
        // clones are found later by comparing box identity between neighbouring slots.
        ArrayList rows = getRows();
        TableCellBox[][] cells = new TableCellBox[rows.size()][];

        int rowIndex = 0;
        for (Iterator ii = rows.iterator(); ii.hasNext(); rowIndex++) {
            TableRowBox row = (TableRowBox) ii.next();
            cells[rowIndex] = new TableCellBox[getColumnCount()];
            for (int j = 0; j < cells[rowIndex].length; j++) {
                // A slot left empty by the row gets a blank cell. For example, with 3 columns and
                // a row that yields boxes only for slots 0 and 1, slot 2 gets a blank cell.
                cells[rowIndex][j] = row.getChildBox(j);
                if (cells[rowIndex][j] == null) {
                    cells[rowIndex][j] = createBlankCell(row);
                }
            }
        }

        // When set, this makes addRow mark every row except the last one (see the third addRow
        // argument).
        boolean pageAvoid = "avoid".equalsIgnoreCase(element.getStyle().getStringOr("page-break-inside", "auto"));

        com.melvatro.html.doc.Style.TextAlign myAlign = element.getTextAlign();
        // Stays true unless the nearest preceding sibling that is not blank text is non-blank text
        // or an image. Whitespace-only text siblings are skipped, and any other element type ends
        // the scan with the value unchanged.
        boolean outsideIndent = true;
        com.melvatro.html.doc.elements.ContainerElement parent = element.getParentElement();
        if (parent != null) {
            int meIndex;
            // Finds this element's position among its parent's children so the scan below can walk
            // backwards from it.
            for (meIndex = 0; meIndex < parent.getChildCount(); meIndex++) {
                com.melvatro.html.doc.elements.Element parentOne = parent.getChild(meIndex);
                if (element == parentOne) {
                    break;
                }
            }
            int index = meIndex - 1;
            while (index >= 0) {
                com.melvatro.html.doc.elements.Element parentOne = parent.getChild(index);
                if (parentOne instanceof com.melvatro.html.doc.elements.TextElement) { // if has textual content - indent
                    com.melvatro.html.doc.elements.TextElement tElem = (com.melvatro.html.doc.elements.TextElement) parentOne;
                    if (!"".equals(tElem.getText().trim())) {
                        outsideIndent = false;
                        break;
                    }
                } else {
                    if (parentOne instanceof com.melvatro.html.doc.elements.ImageElement) { // if has an image - also indent
                        outsideIndent = false;
                    }
                    break;
                }
                index--;
            }
        }

        float availWidth = availableWidth;
        int prevSiblingY = 0;
        // Only for a table whose parent box is owned by a TABLE tag: offsets are summed up the
        // chain of ContainerBox ancestors. The loop stops at the first parent that is not a
        // ContainerBox.
        if (getParent().getOwner().getTag() == com.melvatro.html.parser.HtmlTag.TABLE) {
            ContainerBox prev = getParent();
            boolean isRtl = element.isRtl();
            while (prev instanceof ContainerBox) { // sum up the offsets of the enclosing boxes
                // RTL tables add each ancestor's vertical measure plus border width. Otherwise
                // each ancestor's top margin plus top offset is added.
                if (isRtl) {
                    prevSiblingY += prev.measureVertical(availWidth) + prev.getBorderWidth(availWidth);
                } else {
                    prevSiblingY += prev.resolveMarginTop(availWidth) + prev.getTopOffset(availWidth);
                }
                prev = prev.getParent();
            }
        }

        com.melvatro.css.CssValue idRef = element.getStyle().getCssName("id");
        if (idRef != null) {
            // The anchor name and anchor are written only when the document already knows this id.
            if (doc.containsAnchor(idRef.toString())) {
                doc.addAnchorName(idRef.toString());
                doc.addAnchor(idRef.toString());
            }
        }

        int left = getLeftPadding(availWidth);
        int right = getRightPadding(availWidth);

        // The table's top is its own top offset plus the ancestor offset summed above. Spacing is
        // truncated to an int.
        doc.addTable(
                element.getStyle().getRgbaOr("background-color", null),
                outsideIndent,
                (int) getSpacing(),
                0,
                getTopOffset(availWidth) + prevSiblingY,
                left,
                getBorderWidth(availWidth),
                right,
                null,
                getOutputFlags(),
                null);

        // A missing height reads as -1, so only a positive declared height counts.
        boolean hasHeight = element.getStyle().getIntOr("height", -1) > 0;

        // The shared default for all four table border colours, used when the table's border style
        // does not set a side's colour. These four colours then become the fallbacks for each
        // cell's colours.
        com.melvatro.html.doc.RgbaColor tableDefaultBorderColor = new com.melvatro.html.doc.RgbaColor(15526360);
        com.melvatro.html.doc.RgbaColor iBorderColorLB = getBorderStyle().getRgbaOr("border-left-color", tableDefaultBorderColor);
        com.melvatro.html.doc.RgbaColor iBorderColorRB = getBorderStyle().getRgbaOr("border-right-color", tableDefaultBorderColor);
        com.melvatro.html.doc.RgbaColor iBorderColorTB = getBorderStyle().getRgbaOr("border-top-color", tableDefaultBorderColor);
        com.melvatro.html.doc.RgbaColor iBorderColorBB = getBorderStyle().getRgbaOr("border-bottom-color", tableDefaultBorderColor);

        // For each row
        for (int i = 0; i < cells.length; i++) {
            com.melvatro.rtf.RtfCell[] subtable = new com.melvatro.rtf.RtfCell[cells[i].length];
            TableRowBox row = (TableRowBox) rows.get(i);

            // Read from the row's border style, not the table's element style.
            boolean rowAvoid = "avoid".equalsIgnoreCase(row.getBorderStyle().getStringOr("page-break-inside", "auto"));

            com.melvatro.html.doc.RgbaColor tableBg = null;
            com.melvatro.html.doc.RgbaColor tableBdr = null;
            com.melvatro.html.doc.RgbaColor tableBdrL = null;
            com.melvatro.html.doc.RgbaColor tableBdrR = null;

            com.melvatro.html.doc.Style bstyle = getBorderStyle();

            String tbleBorderLeftStyle = bstyle.getStringOr("border-left-style", "none");
            String tbleBorderRightStyle = bstyle.getStringOr("border-right-style", "none");
            String tbleBorderTopStyle = bstyle.getStringOr("border-top-style", "none");
            String tbleBorderBottomStyle = bstyle.getStringOr("border-bottom-style", "none");

            // For each cell
            for (int j = 0; j < cells[i].length; j++) {
                // Called for every slot, including span clones, so the document sees exactly as
                // many cells per row as there are columns.
                doc.startCell();
                // Clamped to the last border-style entry so a large j plus colspan cannot index
                // past the array.
                int span = Math.min(borderStyles.length - 1, j + cells[i][j].getColspan());
                // For example, with j = 1, colspan 2 and five entries, index 3 is used. With only
                // three entries, the index is clamped to 2.
                int bstyle2 = borderStyles[span];
                subtable[j] = new com.melvatro.rtf.RtfCell();
                subtable[j].tableAlign = myAlign;
                subtable[j].rightEdge = bstyle2;
                // The cell height is used only when the table or the cell declares a positive
                // height; otherwise the fixed value 32767 is stored.
                if (hasHeight || cells[i][j].element.getDocument().getInt("height", -1) > 0) {
                    subtable[j].height = cells[i][j].getCellHeight();
                } else {
                    subtable[j].height = 32767;
                }
                float borderBasis = size;
                float bleft = cells[i][j].getBorderLeft(borderBasis);
                float btop = cells[i][j].getBorderTop(borderBasis);
                float bright = cells[i][j].getBorderRight(availWidth);
                float bbottom = cells[i][j].getBorderBottom(availWidth);
                String cbleft = cells[i][j].getBorderStyle().getStringOr("border-left-style", "none");
                String cbright = cells[i][j].getBorderStyle().getStringOr("border-right-style", "none");
                String cbtop = cells[i][j].getBorderStyle().getStringOr("border-top-style", "none");
                String cbbottom = cells[i][j].getBorderStyle().getStringOr("border-bottom-style", "none");
                // A set border flag combined with an explicit style keyword forces that side's
                // width to exactly 1, replacing the measured width.
                if (cells[i][j].element.getBorderFlags().left.isSet() && cells[i][j].getBorderStyle().getKeyword("border-left-style") != null) {
                    bleft = 1;
                }
                if (cells[i][j].element.getBorderFlags().top.isSet() && cells[i][j].getBorderStyle().getKeyword("border-top-style") != null) {
                    btop = 1;
                }
                if (cells[i][j].element.getBorderFlags().right.isSet() && cells[i][j].getBorderStyle().getKeyword("border-right-style") != null) {
                    bright = 1;
                }
                if (cells[i][j].element.getBorderFlags().bottom.isSet() && cells[i][j].getBorderStyle().getKeyword("border-bottom-style") != null) {
                    bbottom = 1;
                }
                // no border style on the cell and none on the table - no border
                if ("none".equals(cbleft)) {
                    // A side is zeroed only when both the cell and the table have no style for it.
                    // If the table sets a style for that side, the cell keeps its measured width.
                    if (tbleBorderLeftStyle == null || "none".equals(tbleBorderLeftStyle)) {
                        bleft = 0;
                    }
                }
                if ("none".equals(cbtop)) {
                    if (tbleBorderTopStyle == null || "none".equals(tbleBorderTopStyle)) {
                        btop = 0;
                    }
                }
                if ("none".equals(cbright)) {
                    if (tbleBorderRightStyle == null || "none".equals(tbleBorderRightStyle)) {
                        bright = 0;
                    }
                }
                if ("none".equals(cbbottom)) {
                    if (tbleBorderBottomStyle == null || "none".equals(tbleBorderBottomStyle)) {
                        bbottom = 0;
                    }
                }
                // Blank filler cells from createBlankCell carry this display, so gaps in a row
                // never get borders. This check runs last and overrides every width set above.
                if (cells[i][j].getCellDisplay() == com.melvatro.css.CssKeyword.emptyCells) { // empty cell -  no border
                    bleft = btop = bright = bbottom = 0;
                }

                subtable[j].insets.left = cells[i][j].resolveMarginTop(
                        availWidth);
                subtable[j].insets.right = cells[i][j].measureVertical(
                        availWidth);
                subtable[j].insets.top = cells[i][j].getInsetTop(
                        availWidth);
                subtable[j].insets.bottom = cells[i][j].getInsetBottom(
                        availWidth);
                subtable[j].borderWidths.left = bleft;
                subtable[j].borderWidths.right = bright;
                subtable[j].borderWidths.top = btop;
                subtable[j].borderWidths.bottom = bbottom;

                subtable[j].borderColors = new com.melvatro.rtf.RtfCell.BorderColors();
                // Each side falls back to the matching table colour. A null result leaves that
                // side of the new BorderColors as constructed.
                com.melvatro.html.doc.RgbaColor bt = cells[i][j].element.getDocument().getColor("border-top-color", iBorderColorTB);
                if (bt != null) {
                    subtable[j].borderColors.top = bt;
                }
                bt = cells[i][j].element.getDocument().getColor("border-left-color", iBorderColorLB);
                if (bt != null) {
                    subtable[j].borderColors.left = bt;
                }
                bt = cells[i][j].element.getDocument().getColor("border-bottom-color", iBorderColorBB);
                if (bt != null) {
                    subtable[j].borderColors.bottom = bt;
                }
                bt = cells[i][j].element.getDocument().getColor("border-right-color", iBorderColorRB);
                if (bt != null) {
                    subtable[j].borderColors.right = bt;
                }

                // RTL tables force right alignment on every cell. Otherwise the cell's own
                // alignment is used, then the row's, then null.
                subtable[j].align = element.isRtl()
                        ? com.melvatro.html.doc.Style.TextAlign.Right
                        : cells[i][j].element.getTextAlignOr(row.element.getTextAlignOr(null));
                subtable[j].verticalAlign = cells[i][j].element.getDocument().getStringOr("vertical-align", row.element.getStyle().getStringOr("vertical-align", null));

                subtable[j].background = cells[i][j].element.getDocument().getColor("background-color", null);

                // in html cell (i,j) may duplicate its colspan [ij + (0..colspan-1))
                // and its rowspan [(0+1..rowspan-1)j] in consecutive rows and columns
                if (j > 0 && cells[i][j] == cells[i][j - 1]) {
                    subtable[j].horizontalClone = true; // horizontal clone, need to skip
                }
                // A middle row of a vertical span matches both its upper and lower neighbours. The
                // else branch means it gets only verticalClone, never spanOrigin.
                if (i > 0 && cells[i][j] == cells[i - 1][j]) {
                    subtable[j].verticalClone = true; // vertical clone, need to skip
                } else if (i < cells.length - 1 && cells[i][j] == cells[i + 1][j]) { // origin of vertical clone found
                    subtable[j].spanOrigin = true;
                }

                // Pairs with the startCell above, so each slot opens a cell and then receives its
                // background.
                doc.addCellBorders(subtable[j].background);
            }

            boolean ntph = false;
            // The header-copy flag can be true only for the first row, and only when that row
            // avoids breaks, a header box with content exists, and the table's header-copy keyword
            // is not never.
            if (rowAvoid && i == 0 && headerBox != null && headerBox.content != null && element.getStyle().getKeyword("melvatro-new-page-table-header-copy") != com.melvatro.css.CssKeyword.never) {
                ntph = true;
            }
            doc.addRow(subtable,
                    row.element.getStyle().getRgbaOr("background-color", null),
                    (pageAvoid && i < cells.length - 1),
                    rowAvoid,
                    ntph,
                    null,
                    0,
                    0,
                    getOutputFlags(),
                    null);

            // Runs after addRow. Vertical clones that are not also horizontal clones get an empty
            // TD structure element, opened and closed at once. Slots that are neither kind of
            // clone call renderNothing. Horizontal clones get nothing.
            for (int j = 0; j < cells[i].length; j++) {
                if (i > 0 && cells[i][j] == cells[i - 1][j]) {
                    if (!subtable[j].horizontalClone) {
                        doc.addStructure(com.melvatro.html.doc.render.to.StructureElement.Type.TD, true,
                                cells[i][j].element.getStructureInfo(), null, 0, 0,
                                getOutputFlags(), null);
                        doc.endStructure(true);
                    }
                } else if (!subtable[j].horizontalClone) {
                    cells[i][j].renderNothing();
                }
            }

            doc.endRow();
        }

        doc.endTable();

        return com.melvatro.html.doc.render.to.RenderResult.DONE;
    }

    /**
     * Builds a filler cell attached to the given row. It is TH in a header row, TD otherwise, and
     * uses the table's language and the emptyCells display. Its PlainCellBox is parented to the
     * row, and the border logic in render zeroes all of its borders.
     */
    private TableCellBox createBlankCell(TableRowBox row) {
        com.melvatro.html.doc.Style stl = new com.melvatro.html.doc.Style();
        com.melvatro.html.doc.elements.TableCellElement celm = new com.melvatro.html.doc.elements.TableCellElement(
                (com.melvatro.html.doc.elements.ContainerElement) row.element, stl,
                row.isHeaderRow() ? com.melvatro.html.parser.HtmlTag.TH : com.melvatro.html.parser.HtmlTag.TD,
                com.melvatro.css.CssKeyword.emptyCells, element.getLanguage(), true);
        PlainCellBox cell = new PlainCellBox(celm);
        cell.setParent(row);
        return cell;
    }

}
