/*
 * Draws a table through the RenderOutput table calls. It first builds a grid of rows by columns of
 * cell boxes, filling empty slots with new empty cells. It then works out whether the table comes
 * first in its block and, for a table inside a table box, a horizontal offset, and calls
 * beginTable. For each row it fills one RtfTableCell per column (width, height, padding, borders,
 * colors, alignment, merge flags), calls beginRow, draws or stubs each cell, and closes with
 * endRow, then endTable once all rows are done. A spanning cell is recognised when the same cell
 * object fills neighbouring grid slots.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TextBlockElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ParserHandler;
import com.melvatro.rtf.RtfTableCell;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final 
class TableRenderer extends TableBox 
{
    public TableRenderer(final TextBlockElement el)
    {
        super(el);
    }

    @Override
    public RenderResult draw(RenderOutput out) throws IOException
    {
        // A hidden table draws nothing but still returns OK; visibility defaults to visible.
        if("hidden".equals(this.element.getStyle().getStringOr("visibility", "visible")))
        {
            return RenderResult.OK;
        }
        
        final ArrayList<RowBox> rows = this.getRows();
        final LayoutBox2[][] cells = new LayoutBox2[rows.size()][];
        
        int r = 0;
        
        final Iterator<RowBox> ri = rows.iterator();
        
        // Every row gets getCachedWidthSum slots, so rows with fewer cells are padded with
        // fallback cells.
        final int nc = getCachedWidthSum();
        
        while(ri.hasNext())
        {
            final RowBox row = ri.next();
            cells[r] = new LayoutBox2[nc];
                
                for(int i = 0; i < nc; i++)
                {
                    // The merge checks below compare these slots by identity, so a spanning cell
                    // has to fill several slots as the same object.
                    cells[r][i] = row.getChild(i);
                    
                    if(cells[r][i] == null)
                    {
                        cells[r][i] = createFallbackCell(row);
                    }
                }
            r++;
        }

        final boolean pageBreakInside = "avoid".equalsIgnoreCase(element.getStyle().getStringOr("page-break-inside", "auto"));

        final String align = element.getStyle().getStringOr("align", null);
        
        // Walks the earlier siblings backwards: text that is only whitespace is skipped, non-blank
        // text or a block element clears the flag, and any other element stops the walk with the
        // flag still true.
        boolean firstInBlock = true;
        
        final ContainerElement pe = element.getParentElement();
        
        if(pe != null)
        {
            Element ce;
            int i;
            
            for (i = 0; i < pe.getChildCount(); ++i)
            {
                ce = pe.getChild(i);

                if(element == ce)
                {
                    break;
                }
            }
        
            // Steps to the preceding sibling; if the table is not found among the children, the
            // walk starts from the last child.
            i--;

            while(i >= 0)
            {
                ce = pe.getChild(i);

                if(ce instanceof TextElement)
                {
                    if(!"".equals(((TextElement) ce).getText().trim()))
                    {
                        firstInBlock = false;

                        break;
                    }
                }
                else 
                {
                    if(ce instanceof BlockElement)
                    {
                        firstInBlock = false;
                    }
                    
                    break;
                }

                i--;
            }
        }

        float width = this.availableWidth;
        
        int tableOffset = 0;
        
        // Only when the parent box is displayed as a table, the offset sums each ancestor's
        // padding and width up the chain until getParentBox gives null: right padding plus total
        // width for RTL, left padding plus min width otherwise.
        if(getParentBox().getBoxStyle().getDisplay() == ParserHandler.TABLE)
        {
            BaseRenderer pb = getParentBox();
            
            boolean rtl = this.element.isRtl();
            
            while(pb instanceof BaseRenderer)
            {
                if(rtl)
                {
                    tableOffset += pb.getPaddingRight(width) + pb.computeTotalWidth(width);
                }
                else
                {
                    tableOffset += pb.getPaddingLeft(width) + pb.computeMinWidth(width);
                }
                
                pb = pb.getParentBox();
            }
        }
        
        final int cachedMinWidth = this.computeMinWidthChain(width);
        final int cachedMaxWidth = this.computeMaxWidthChain(width);
        
        out.beginTable(this.element.getStyle().getColorOr("background-color", null), firstInBlock, (int)this.getWidth(), 0, 
                        this.computeMinWidth(width) + tableOffset,
                        cachedMinWidth, this.computeTotalWidth(width), cachedMaxWidth, null, this.getCellSpacing(), null);
        
        // When the table sets a positive height, every cell gets its outer height; otherwise only
        // cells with their own positive height do, and the rest get Short.MAX_VALUE.
        boolean heightSet = element.getStyle().getIntOr("height", -1) > 0;
        
        RgbColor defaultColor = new RgbColor(0xECE9D8);
        
        // The table's border colors, with a fixed default, are the fallbacks for each cell's own
        // border colors.
        RgbColor leftColor = getStyle().getColorOr("border-left-color", defaultColor);
        RgbColor rightColor = getStyle().getColorOr("border-right-color", defaultColor);
        RgbColor topColor = getStyle().getColorOr("border-top-color", defaultColor);
        RgbColor bottomColor = getStyle().getColorOr("border-bottom-color", defaultColor);

        for(int i = 0; i < cells.length; ++i)
        {
            RtfTableCell[] rtf = new RtfTableCell[cells[i].length];
            
            final RowBox row = rows.get(i);

            boolean rowPageBreakInside = "avoid".equalsIgnoreCase(row.getStyle().getStringOr("page-break-inside", "auto"));
            
            RgbColor rowBorderLeftColor = null;
            RgbColor rowBorderTopColor = null;
            RgbColor rowBorderRightColor = null;
            RgbColor rowBorderBottomColor = null;
            
            // These "row" border styles are read from this table's style, and each side defaults
            // to "none".
            CssStyle rowStyle = getStyle();
            
            String rowBorderLeftStyle = rowStyle.getStringOr("border-left-style", "none");
            String rowBorderRightStyle = rowStyle.getStringOr("border-right-style", "none");
            String rowBorderTopStyle = rowStyle.getStringOr("border-top-style", "none");
            String rowBorderBottomStyle = rowStyle.getStringOr("border-bottom-style", "none");

            for(int j = 0; j < cells[i].length; ++j)
            {
                out.pushCell();

                // The right edge index is j plus the cell's getRowSpan, clamped to the last column
                // position; with 4 positions, j=2 and span 3 gives min(3,5)=3, and the width is
                // the position at that index.
                int rightBorder = Math.min(columnPositions.length - 1, j + cells[i][j].getRowSpan());
                int borderPos = columnPositions[rightBorder]; 

                rtf[j] = new RtfTableCell();
                rtf[j].align = align;
                rtf[j].width = borderPos;

                if(heightSet || cells[i][j].element.getStyle().getIntOr("height", -1) > 0)
                {
                    rtf[j].height = cells[i][j].getOuterHeight();
                }
                else
                {
                    rtf[j].height = Short.MAX_VALUE;
                }
    
                // Starting border widths come from the cell's span getters, the first two measured
                // against baseWidth and the other two against width.
                float spanWidth = baseWidth;
                float borderLeft = cells[i][j].getTopSpan(spanWidth);
                float borderTop = cells[i][j].getLeftSpan(spanWidth);
                float borderRight = cells[i][j].getRightSpan(width);
                float borderBottom = cells[i][j].getBottomSpan(width);
                
                String cellBorderLeftStyle = cells[i][j].getStyle().getStringOr("border-left-style", "none");
                String cellBorderRightStyle = cells[i][j].getStyle().getStringOr("border-right-style", "none");
                String cellBorderTopStyle = cells[i][j].getStyle().getStringOr("border-top-style", "none");
                String cellBorderBottomStyle = cells[i][j].getStyle().getStringOr("border-bottom-style", "none");
                    
                // A side whose border info is set and whose cell style names a style for that side
                // gets width 1.
                if(cells[i][j].element.getBorderInfo().left.isSet())
                {
                    if(cells[i][j].getStyle().getCssName("border-left-style") != null)
                    {
                        borderLeft = 1;
                    }
                }
                
                if(cells[i][j].element.getBorderInfo().top.isSet())
                {
                    if(cells[i][j].getStyle().getCssName("border-top-style") != null)
                    {
                        borderTop = 1;
                    }
                }
                
                if(cells[i][j].element.getBorderInfo().right.isSet())
                {
                    if(cells[i][j].getStyle().getCssName("border-right-style") != null)
                    {
                        borderRight = 1;
                    }
                }
                
                if(cells[i][j].element.getBorderInfo().bottom.isSet())
                {
                    if(cells[i][j].getStyle().getCssName("border-bottom-style") != null)
                    {
                        borderBottom = 1;
                    }
                }
                
                // This runs after the width-1 step and overrides it: a side is cleared when the
                // cell's style for it is none, the default, and the table's style for it is null
                // or none.
                if("none".equals(cellBorderLeftStyle) && (rowBorderLeftStyle == null || "none".equals(rowBorderLeftStyle)))
                {
                    borderLeft = 0;
                }
                
                if("none".equals(cellBorderTopStyle) && (rowBorderTopStyle == null || "none".equals(rowBorderTopStyle)))
                {
                    borderTop = 0;
                }
                
                if("none".equals(cellBorderRightStyle) && (rowBorderRightStyle == null || "none".equals(rowBorderRightStyle)))
                {
                    borderRight = 0;
                }
                
                if("none".equals(cellBorderBottomStyle) && (rowBorderBottomStyle == null || "none".equals(rowBorderBottomStyle)))
                {
                    borderBottom = 0;
                }
                
                // An empty-cells cell, including every fallback cell, draws no borders.
                if(cells[i][j].getEmptyCells() == CssKeyword.EMPTY_CELLS)
                {
                    borderBottom = 0;
                    borderTop = 0;
                    borderRight = 0;
                    borderLeft = 0;
                }
                
                rtf[j].padding.left = cells[i][j].getPaddingLeft(width);
                rtf[j].padding.right = cells[i][j].getPaddingRight(width);
                rtf[j].padding.top = cells[i][j].getPaddingTop(width);
                rtf[j].padding.bottom = cells[i][j].getPaddingBottom(width);

                rtf[j].borders.left = borderLeft;
                rtf[j].borders.right = borderRight;
                rtf[j].borders.top = borderTop;
                rtf[j].borders.bottom = borderBottom;

                rtf[j].colors = new RtfTableCell.BorderColors();
                
                // Each side's color comes from the cell, else from the table's side color, else
                // the default; it is stored only when non-null.
                RgbColor clr = cells[i][j].element.getStyle().getColorOr("border-top-color", topColor);

                if(clr != null)
                {
                    rtf[j].colors.top = clr;
                }

                clr = cells[i][j].element.getStyle().getColorOr("border-left-color", leftColor);

                if(clr != null)
                {
                    rtf[j].colors.left = clr;
                }

                clr = cells[i][j].element.getStyle().getColorOr("border-bottom-color", bottomColor);

                if(clr != null)
                {
                    rtf[j].colors.bottom = clr;
                }

                clr = cells[i][j].element.getStyle().getColorOr("border-right-color", rightColor);

                if(clr != null)
                {
                    rtf[j].colors.right = clr;
                }

                // RTL tables force right text alignment; vertical-align falls back to the row's
                // value.
                rtf[j].textAlign = this.element.isRtl() ? "right" : cells[i][j].element.getAttribute(row.element.getAttribute((String) null));
                rtf[j].verticalAlign = cells[i][j].element.getStyle().getStringOr("vertical-align", row.element.getStyle().getStringOr("vertical-align", null));
                rtf[j].backgroundColor = cells[i][j].element.getStyle().getColorOr("background-color", null);
                
                if(j > 0 && cells[i][j] == cells[i][j - 1])
                {
                    rtf[j].mergedWithLeft = true;
                }

                // A cell is marked merged with above or with below, never both; above wins when
                // the same object appears on both sides.
                if(i > 0 && cells[i][j] == cells[i - 1][j])
                {
                    rtf[j].mergedWithAbove = true;
                }
                else if(i < cells.length - 1 && cells[i][j] == cells[i + 1][j])
                {
                    rtf[j].mergedWithBelow = true;
                }

                // Called once per cell with that cell's background, which may be null.
                out.setBackground(rtf[j].backgroundColor);
            }

            boolean repeatHeader = false;
            
            // The header is repeated only on the first row, when that row avoids page breaks, a
            // header box exists and the table's copy property is not NEVER.
            if(rowPageBreakInside && i == 0 && header != null && header.headerBox != null)
            {
                if(element.getStyle().getCssName("melvatro-new-page-table-header-copy") != CssKeyword.NEVER)
                {
                    repeatHeader = true;
                }
            }
            
            // The row is kept with the next one when the table avoids breaks inside and the row is
            // not the last.
            out.beginRow(rtf, row.element.getStyle().getColorOr("background-color", null), pageBreakInside && i < cells.length - 1,
                            rowPageBreakInside, repeatHeader, null, 0.0F, 0.0F, this.getCellSpacing(), null);
            
            for(int j = 0; j < cells[i].length; ++j)
            {
                // A cell carried down from the row above gets an empty TD begin and end pair
                // instead of being drawn again; slots merged with the left draw nothing.
                if(i > 0 && cells[i][j] == cells[i - 1][j])
                {
                    if(!rtf[j].mergedWithLeft)
                    {
                        out.beginCell(RenderCanvas.StructureTag.TD, true, cells[i][j].element.getStyle().getStyleMap(), null, 0.0F, 0.0F,
                                        this.getCellSpacing(), null);
                        out.endCell(true);
                    }
                }
                else
                {
                    if(!rtf[j].mergedWithLeft)
                    {
                        cells[i][j].draw(out);
                    }
                }
            }
            
            out.endRow();
        }

        out.endTable();
        return RenderResult.OK;
    }

    private LayoutBox2 createFallbackCell(RowBox row)
    {
        // The fallback cell has an empty style, a header or body group chosen by whether the row
        // is owned by the document, and the empty-cells keyword, so draw zeroes its borders.
        CssStyle style = new CssStyle();
        
        final TableCellRender cell = new TableCellRender(new TableCellElement((ContainerElement)row.element, style,
            row.isOwnedByDoc() ? ParserHandler.HEADER_GROUP : ParserHandler.BODY_GROUP,
            CssKeyword.EMPTY_CELLS, element.getOwnerDocument()));
        
        // The cell is linked to the row, but this method does not add it to the row's children.
        cell.attachRow(row);
        
        return cell;
    }
}
