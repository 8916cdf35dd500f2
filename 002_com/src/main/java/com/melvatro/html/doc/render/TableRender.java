/*
 * Writes a table element to a PageRenderer canvas. renderBlock builds a row-by-column matrix of
 * cell boxes and draws the table frame. For each row it then fills one RtfState per slot with
 * column offset, height limit, paddings, border widths and colors, alignment and merge flags,
 * emits the row, and only afterwards renders the cells' content. Slots that repeat a neighbouring
 * cell box are flagged as merged instead of being rendered again, and the canvas is flushed once
 * after the last row.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmptyElement;
import com.melvatro.html.doc.elements.TableCell;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementType;
import com.melvatro.rtf.RtfState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class TableRender extends TableBox
{
	public TableRender(final TableElement element) throws IOException
	{
		super(element);
	}

	@Override
	public LineBreakResult renderBlock() throws IOException
	{
		final PageRenderer canvas = (PageRenderer)getCanvas();
		// A hidden table returns before drawing anything, so it produces no output; a missing
		// visibility value counts as visible.
		if("hidden".equals(element.getCss().getStringOr("visibility", "visible")))
			return LineBreakResult.OK;
		final ArrayList rows = getAllCells();
		final TableCellBox[][] cells = new TableCellBox[rows.size()][];
		final Iterator iterator = rows.iterator();
		int rowIndex = 0;
		// Every row gets exactly nColCap slots whatever its own cell count. A slot with no cell
		// gets a freshly built filler, so later code can index any slot.
		final int nColCap = getColumnCount2();
		while(iterator.hasNext()) {
			final BlockBox row = (BlockBox)iterator.next();
			cells[rowIndex] = new TableCellBox[nColCap];
			for(int c = 0; c < nColCap; ++c) {
				cells[rowIndex][c] = row.getRowCell(c);
				if(cells[rowIndex][c] == null)
					cells[rowIndex][c] = buildCells(row);
			}
			rowIndex++;
		}

		// When the table avoids page breaks inside, the matching flag passed to drawTableRow is
		// true for every row except the last.
		final boolean cannotBreak = "avoid".equalsIgnoreCase(element.getCss().getStringOr("page-break-inside", "auto"));
		final CssStyle.TextAlign textAlign = element.getTextAlign();

		// the table counts as first in its block unless non-blank text or an empty element precedes it
		boolean firstInBlock = true;
		final ContainerElement parent = element.getParent();
		if(parent != null) {
			int index;
			for(index = 0; index < parent.getChildCount(); index++) {
				final Element e = parent.getChild(index);
				if(element == e)
					break;
			}
			// Scans siblings backwards from the table. Whitespace-only text is skipped, and the
			// first non-text sibling ends the scan, clearing the flag only if it is an
			// EmptyElement. If the table is not among the children, the scan starts at the last
			// child.
			for(int j = index - 1; j >= 0; j--) {
				final Element el = parent.getChild(j);
				if(!(el instanceof ContentElement)) {
					if(el instanceof EmptyElement)
						firstInBlock = false;
					break;
				}
				if(!"".equals(((ContentElement)el).getText().trim())) {
					firstInBlock = false;
					break;
				}
			}
		}
		// a table nested in a table is indented by the paddings and margins of all its ancestor boxes
		int dx=0;
		if(getParent().getElement().getTag()==ElementType.TABLE)
		{
			LayoutBox par = getParent();
			final boolean alignRight = element.isRtl();
			// Climbs parent links until one is not a LayoutBox, which also stops at null; RTL
			// tables sum right-side spacing, all others left-side spacing.
			while(par instanceof LayoutBox){
				if(alignRight)dx +=par.getPaddingRight()+par.getMarginRight();
				else dx +=par.getPaddingLeft()+par.getMarginLeft();
				par = par.getParent();
			}
		}
		AttributeValue idValue = element.getCss().getCssValue("id");
		if(idValue != null)
		{
			if(canvas.hasId(idValue.toString()))
			{
				 canvas.setTitle(idValue.toString());
				 canvas.setLang(idValue.toString());
			}
		}

		int x1 = getMarginLeft();
		int x2 = getOffsetTop();


		canvas.drawTableBox(
				element.getCss().getColor2("background-color", null),
				firstInBlock,
				(int)getContentWidth(),
				0.0F,
				getMarginTop()+dx,
				x1,
				getMarginRight(),
				x2,
				null,
				getLang(),
				null);

		// A positive table height makes every cell use its maximum height, not only the cells that
		// set a height of their own.
		final boolean col_spec = element.getCss().getInt("height", -1) > 0;
		final Color2 tmpNode = new Color2(15526360);
		Color2 colorLeft = getStyle().getColor2("border-left-color", tmpNode);
		Color2 colorRight = getStyle().getColor2("border-right-color", tmpNode);
		Color2 colorTop = getStyle().getColor2("border-top-color", tmpNode);
		Color2 colorBottom = getStyle().getColor2("border-bottom-color", tmpNode);

		for(int r = 0; r < cells.length; r++) {
			final RtfState[] cData = new RtfState[cells[r].length];
			final BlockBox row = (BlockBox)rows.get(r);
			final boolean isNewPage = "avoid".equalsIgnoreCase(row.getStyle().getStringOr("page-break-inside", "auto"));

			String fontName = null;
			String fontStyle = null;
			String fontHightlighting = null;
			String textTransform = null;
			String tableStyleBorderLeft = null;
			String tableStyleBorderRight = null;
			String tableStyleBorderTop = null;
			String tableStyleBorderBottom = null;
			final CssStyle tableStyle = getStyle();
			tableStyleBorderLeft = tableStyle.getStringOr("border-left-style", "none");
			tableStyleBorderRight = tableStyle.getStringOr("border-right-style", "none");
			tableStyleBorderTop = tableStyle.getStringOr("border-top-style", "none");
			tableStyleBorderBottom = tableStyle.getStringOr("border-bottom-style", "none");

			for(int c = 0; c < cells[r].length; c++) {
				canvas.beginCell();

				// The column offset index is c plus the cell's getRowSpan, clamped to the last
				// index; with five offsets, c = 3 and a span of 2 gives min(4, 5) = 4.
				final int w = Math.min(columnOffsets.length - 1, c + cells[r][c].getRowSpan());
				final int cAlign = columnOffsets[w];
				cData[c] = new RtfState();
				cData[c].endAnchor = textAlign;
				cData[c].lineSpacing = cAlign;
				if(col_spec || cells[r][c].element.getCss().getInt("height", -1) > 0)
					cData[c].rightIndent = cells[r][c].getMaxHeight2();
				else
					cData[c].rightIndent = Short.MAX_VALUE;

				float bdrL = cells[r][c].getBorderLeft();
				float bdrT = cells[r][c].getBorderTop();
				float bdrR = cells[r][c].getBorderRight();
				float bdrB = cells[r][c].getBorderBottom();
				String cellL = cells[r][c].getStyle().getStringOr("border-left-style", "none");
				String cellR = cells[r][c].getStyle().getStringOr("border-right-style", "none");
				String cellT = cells[r][c].getStyle().getStringOr("border-top-style", "none");
				String cellB = cells[r][c].getStyle().getStringOr("border-bottom-style", "none");

				// A side whose border is set and whose style names that side's border style is
				// forced to width 1.0, whatever its computed width.
				if(cells[r][c].element.getBorder().left.isSet() && cells[r][c].getStyle().getCssName("border-left-style") != null )
					bdrL = 1.0F;
				if(cells[r][c].element.getBorder().top.isSet() && cells[r][c].getStyle().getCssName("border-top-style") != null)
					bdrT = 1.0F;
				if(cells[r][c].element.getBorder().right.isSet() && cells[r][c].getStyle().getCssName("border-right-style") != null)
					bdrR = 1.0F;
				if(cells[r][c].element.getBorder().bottom.isSet() && cells[r][c].getStyle().getCssName("border-bottom-style") != null)
					bdrB = 1.0F;

				// This runs after the forcing above, so a cell style of none wins unless the table
				// sets another style on that side; cell left none with table left solid keeps the
				// width found above.
				if ("none".equals(cellL) && (tableStyleBorderLeft == null || "none".equals(tableStyleBorderLeft)))
					bdrL = 0.0F;
				if ("none".equals(cellT) && (tableStyleBorderTop == null || "none".equals(tableStyleBorderTop)))
					bdrT = 0.0F;
				if ("none".equals(cellR) && (tableStyleBorderRight == null || "none".equals(tableStyleBorderRight)))
					bdrR = 0.0F;
				if ("none".equals(cellB) && (tableStyleBorderBottom == null || "none".equals(tableStyleBorderBottom)))
					bdrB = 0.0F;

				if (CssDisplay.NONE == cells[r][c].getDisplay())
				{
					bdrB = 0.0F;
					bdrT = 0.0F;
					bdrR = 0.0F;
					bdrL = 0.0F;
				}

				cData[c].font.left = cells[r][c].getPaddingLeft();
				cData[c].font.right = cells[r][c].getPaddingRight();
				cData[c].font.top = cells[r][c].getPaddingTop();
				cData[c].font.bottom = cells[r][c].getPaddingBottom();
				cData[c].padding.left = bdrL;
				cData[c].padding.right = bdrR;
				cData[c].padding.top = bdrT;
				cData[c].padding.bottom = bdrB;
				cData[c].borders = new RtfState.CellBorders();
				// Each side takes the cell's own color, else the table's color; a null result
				// leaves that side as the new CellBorders holds it.
				Color2 cellColor = cells[r][c].element.getCss().getColor2("border-top-color", colorTop);
				if(cellColor != null)
					cData[c].borders.top = cellColor;
				cellColor = cells[r][c].element.getCss().getColor2("border-left-color", colorLeft);
				if(cellColor != null)
					cData[c].borders.left = cellColor;
				cellColor = cells[r][c].element.getCss().getColor2("border-bottom-color", colorBottom);
				if(cellColor != null)
					cData[c].borders.bottom = cellColor;
				cellColor = cells[r][c].element.getCss().getColor2("border-right-color", colorRight);
				if(cellColor != null)
					cData[c].borders.right = cellColor;

				// RTL tables anchor cells to the right; otherwise the cell resolves its position
				// against the row's position.
				cData[c].startAnchor = element.isRtl() ? CssStyle.TextAlign.Right : cells[r][c].element.resolvePosition(row.element.resolvePosition(null));
				cData[c].fontName = cells[r][c].element.getCss().getStringOr("vertical-align", row.element.getCss().getStringOr("vertical-align", null));
				cData[c].node = cells[r][c].element.getCss().getColor2("background-color", null);

				// Identity comparisons flag merges: bold marks a repeat of the left slot, italic a
				// repeat of the slot above, and spansDown a cell that continues below without
				// repeating above. A box filling rows 0 to 2 of a column gets spansDown in row 0
				// and italic in rows 1 and 2.
				if(c > 0 && cells[r][c] == cells[r][c - 1])
					cData[c].bold = true;

				if(r > 0 && cells[r][c] == cells[r - 1][c])
					cData[c].italic = true;
				else if(r < cells.length - 1 && cells[r][c] == cells[r + 1][c])
					cData[c].spansDown = true;

				canvas.closeNode(cData[c].node);
			}
			boolean newPage = false;

			// Header copying applies only to the first row, when that row avoids breaks, the table
			// has a header with rows, and the table does not set
			// melvatro-new-page-table-header-copy to FALSE.
			newPage = isNewPage && r == 0 && header != null && header.rows != null && element.getCss().getCssName("melvatro-new-page-table-header-copy") != CssDisplay.FALSE;

			canvas.drawTableRow(
					cData,
					row.element.getCss().getColor2("background-color", null),
					cannotBreak && r < cells.length - 1,
					isNewPage,
					newPage,
					null,
					0.0F,
					0.0F,
					getLang(),
					null);

			// Content is rendered only after the row is emitted. Slots that repeat the left slot
			// produce nothing, slots that repeat the slot above get an empty TD with the cell
			// background and setBold(true), and all others render the cell box itself.
			for(int c = 0; c < cells[r].length; c++)
				if(r > 0 && cells[r][c] == cells[r - 1][c])
				{
					if(!cData[c].bold)
					{
						canvas.drawTableCell(
								LayoutState.StructureType.TD,
								true,
								cells[r][c].element.getBackgroundColor(),
								null,
								0.0F,
								0.0F,
								getLang(),
								null);
						canvas.setBold(true);
					}
				}
				else
				{
					if(!cData[c].bold)
					{
						cells[r][c].renderBlock();
					}
				}
			canvas.clearStyle();

		}

		canvas.flush();
		return LineBreakResult.OK;
	}

	/**
	 * Builds a filler for an empty slot: a TableCell under the row's element with an empty style,
	 * TH in a top-level row and TD otherwise, display NONE and the table's style sheet. Each call
	 * returns a new object, so fillers never match in the merge checks.
	 */
	private TableCellBox buildCells(final BlockBox row)
	{
		final CssStyle style = new CssStyle();
		final CellRenderer cell = new CellRenderer(new TableCell((ContainerElement)row.element, style, row.isTopLevel() ? ElementType.TH : ElementType.TD, CssDisplay.NONE, this.element.getStyleSheet(), true));
		cell.setRow(row);
		return cell;
	}
}
