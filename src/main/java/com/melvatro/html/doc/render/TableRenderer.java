/*
 * Renders an HTML table onto a page output that builds RTF table rows. paint first lays the row
 * boxes into a rows-by-columns grid and fills any gaps with empty cells. It then works out whether
 * the table stands alone, its indent and its margins, and opens the table on the output. Next,
 * every grid slot becomes an RtfCell with size, borders, padding, colours, alignment and span
 * flags, and the edges that neighbouring cells share are made to agree. The last pass writes each
 * row, painting real cells and emitting empty cells for vertically merged slots, with page-break
 * styles applied around the table and each row.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.rtf.RtfCell;

/**
 * A cell that spans rows or columns is recognised because the same TableCellBox object fills
 * several grid slots, and the span flags and the write loop compare slots by identity.
 */
public final class TableRenderer extends TableBox {

	public TableRenderer(com.melvatro.html.doc.elements.TableElement table) {
		super(table);
	}

	@Override
	public LineBreakResult paint() throws IOException {
		// The output must be a PageRenderer; any other output type fails here with a
		// ClassCastException.
		final PageRenderer output = (PageRenderer) getOutput();

		// A hidden table writes nothing, not even its page-break styles or margins, and still
		// reports success.
		if("hidden".equals(element.getStyle().getStringOr("visibility", "visible"))) {
			return LineBreakResult.OK;
		}

		// 1) form rows
		ArrayList rows = getSections();
		// 2) create cellRenders
		TableCellBox[][] cells = new TableCellBox[rows.size()][];
		// Each row gets exactly getColumnCount() slots, so the grid is rectangular for the later
		// column-offset lookups and neighbour comparisons, and a missing child is replaced by an
		// empty cell box so that no slot stays null.
		Iterator it = rows.iterator();
		int r = 0;
		int cnt = getColumnCount();
		while(it.hasNext()) {
			TableRowBox row = (TableRowBox) it.next();
			cells[r] = new TableCellBox[cnt];
			for(int c = 0; c < cnt; ++c) {
				cells[r][c] = row.getChildBox(c);
				if(cells[r][c] == null) {
					// join span=c
					cells[r][c] = createCellRenderer(row); // dummy stub
				}
			}
			++r;
		}

		// split is true when the table asks for page-break-inside: avoid; it is passed to beginRow
		// for every row except the last.
		final boolean split = "avoid".equalsIgnoreCase(element.getStyle().getStringOr("page-break-inside", "auto"));

		applyPageBreakStyle(output, element, true);

		final TextAlign bordersTextAlign = element.getTextAlign();

		// stand stays true unless something visible precedes the table in its parent. Walking back
		// from the table, whitespace-only text is skipped, non-blank text or a block element
		// clears it, and any other element stops the walk with stand unchanged. With no parent, or
		// with the table first, it stays true.
		boolean stand = true;
		ContainerElement parent = element.getParent();
		if(parent != null) {
			// check whether the text elements preceding the table are empty
			int tableIndex = 0;
			int childCount = parent.getChildCount();
			// If the table is not among the children, tableIndex ends at childCount and the
			// backward walk scans every child.
			for(tableIndex = 0; tableIndex < childCount; ++tableIndex) {
				com.melvatro.html.doc.elements.Element child = parent.getChild(tableIndex);
				if(element == child) {
					break;
				}
			}
			for(int i = tableIndex - 1; i >= 0; --i) {
				com.melvatro.html.doc.elements.Element child = parent.getChild(i);
				if(child instanceof ContentElement) {
					if(!"".equals(((ContentElement) child).getText().trim())) {
						stand = false;
						break;
					}
				} else {
					if(child instanceof BlockElement) {
						stand = false;
					}
					break;
				}
			}
		}

		float cbWidth = availableWidth;

		int leftOffset = 0;

		// For a table nested in a TD, the padding and margin of every ancestor box that has an
		// element are summed on the leading side (the right side for right-to-left text). Example:
		// two such ancestors with padding 4 and margin 6 each give a leftOffset of 20.
		if(getParent().getElement().getTag() == ElementKind.TD) {
			RenderBox2 nd = getParent();
			boolean rightToLeft = element.isRtl();
			while(nd instanceof RenderBox2) {
				if(nd.getElement() != null) {
					if(rightToLeft) {
						leftOffset += nd.getPaddingRight(cbWidth) + nd.resolveMarginRight(cbWidth);
					} else {
						leftOffset += nd.getPaddingLeft(cbWidth) + nd.resolveMarginLeft(cbWidth);
					}
				}

				nd = nd.getParent();
			}
		}

		com.melvatro.css.CssValue id = element.getStyle().getCssValue("id");
		// The anchor is handed to the output (setTitle, setLang) when the output knows the id.
		if(id != null && output.hasId(id.toString())) {
			output.setTitle(id.toString());
			output.setLang(id.toString());
		}

		//Process background
		RgbaColor bC = element.getStyle().getColor("background-color", null); //default BC


		int marginTop = resolveCollapsedMarginTop(cbWidth);
		int marginBottom = resolveCollapsedMarginBottom(cbWidth);

		// The width passed is the outer width less both margins. The left margin includes the
		// nested-cell offset; the right margin does not, even for right-to-left text.
		output.beginTable(bC, stand, getOuterWidth() - resolveMarginLeft(cbWidth) - resolveMarginRight(cbWidth),
				0.0f, resolveMarginLeft(cbWidth) + leftOffset, marginTop,
				resolveMarginRight(cbWidth), marginBottom, null, getLanguage(), null);

		// Only a positive table height counts; the default -1 and 0 both mean no height.
		boolean hasHeight = element.getStyle().getInt("height", -1) > 0;

		// This one default colour is the fallback for all four table edges, and
		// isDefaultBorderColor tests against the same value when borders are collapsed.
		final RgbaColor defaultBorderColor = new RgbaColor(15526360);

		final RgbaColor left_border_color = getStyle().getColor( "border-left-color", defaultBorderColor);
		final RgbaColor right_border_color = getStyle().getColor( "border-right-color", defaultBorderColor);
		final RgbaColor top_border_color = getStyle().getColor( "border-top-color", defaultBorderColor);
		final RgbaColor bottom_border_color = getStyle().getColor( "border-bottom-color", defaultBorderColor);


		com.melvatro.rtf.RtfCell[][] outBorders = new com.melvatro.rtf.RtfCell[cells.length][];
		for(r = 0; r < cells.length; ++r) {
			com.melvatro.rtf.RtfCell[] rowBorders = new com.melvatro.rtf.RtfCell[cells[r].length];
			outBorders[r] = rowBorders;
			TableRowBox row = (TableRowBox) rows.get(r);

			Object rBC = null;
			Object rcBC = null;
			Object TL=null;
			Object RL=null;


			com.melvatro.html.doc.CssStyle style = getStyle();
			String bL = style.getStringOr("border-left-style", "none");
			String bR = style.getStringOr("border-right-style", "none");
			String bT = style.getStringOr("border-top-style", "none");
			String bB = style.getStringOr("border-bottom-style", "none");

			for(int ic = 0; ic < cells[r].length; ++ic) {
				output.resetRow();

				// Clamped to the last edge so that a span reaching past the final column does not
				// index out of bounds.
				int nextCellLeft = columnOffsets[Math.min(columnOffsets.length - 1, ic + cells[r][ic].getColspan())];
				// rWidth covers column ic alone even for a spanning cell, while cellRight is the
				// right edge of the last spanned column. Example: offsets {0,100,250,400}, with ic
				// 0 and colspan 2, give a width of 100 and a cellRight of 250.
				int rWidth = columnOffsets[ic + 1] - columnOffsets[ic];

				rowBorders[ic] = new com.melvatro.rtf.RtfCell();

				rowBorders[ic].textAlign = bordersTextAlign;

				rowBorders[ic].cellRight = nextCellLeft;
				rowBorders[ic].width = rWidth;

				// If neither the table nor the cell has a positive height, the height is set to
				// 32767; otherwise the cell box's outer height is used.
				if(!hasHeight && cells[r][ic].element.getStyle().getInt("height", -1) <= 0) {
					rowBorders[ic].height = 32767;

				} else {
					rowBorders[ic].height = cells[r][ic].getOuterHeight();
				}
				// make borders
				float bt, bb, bl, br;

				float cH = availableHeight;

				// Left and top widths are resolved against the available height, and right and
				// bottom widths against the containing width.
				bl = cells[r][ic].getBorderLeft(cH);
				bt = cells[r][ic].getBorderTop(cH);
				br = cells[r][ic].getBorderRight(cbWidth);
				bb = cells[r][ic].getBorderBottom(cbWidth);

				// A cell with no style of its own takes the table's style only on the table's
				// outer edges. For example, the left edge of column 0 falls back to bL, while the
				// left edge of column 1 falls back to none.
				String lBorder = cells[r][ic].getStyle().getStringOr("border-left-style", ic == 0 ? bL : "none");
				String tBorder = cells[r][ic].getStyle().getStringOr("border-top-style", r == 0 ? bT : "none");
				String rBorder = cells[r][ic].getStyle().getStringOr("border-right-style", ic == cells[r].length - 1 ? bR : "none");
				String bBorder = cells[r][ic].getStyle().getStringOr("border-bottom-style", r == cells.length - 1 ? bB : "none");

				// Before it is stored, solid is renamed single.
				if("solid".equals(lBorder)) {
					lBorder = "single";
				}
				if(lBorder != null) {
					rowBorders[ic].borderStyles.left = lBorder;
				}

				if("solid".equals(tBorder)) {
					tBorder = "single";
				}
				if(tBorder != null) {
					rowBorders[ic].borderStyles.top = tBorder;
				}

				if("solid".equals(rBorder)) {
					rBorder = "single";
				}
				if(rBorder != null) {
					rowBorders[ic].borderStyles.right = rBorder;
				}

				if("solid".equals(bBorder)) {
					bBorder = "single";
				}
				if(bBorder != null) {
					rowBorders[ic].borderStyles.bottom = bBorder;
				}

				// check rules....
				if(!cells[r][ic].element.getBorder().left.isUndefined() && cells[r][ic].getStyle().getCssName("border-left-style") != null) {
					bl = 1.0f;
				}
				if(!cells[r][ic].element.getBorder().top.isUndefined() && cells[r][ic].getStyle().getCssName("border-top-style") != null) {
					bt = 1.0f;
				}
				if(!cells[r][ic].element.getBorder().right.isUndefined() && cells[r][ic].getStyle().getCssName("border-right-style") != null) {
					br = 1.0f;
				}
				if(!cells[r][ic].element.getBorder().bottom.isUndefined() && cells[r][ic].getStyle().getCssName("border-bottom-style") != null) {
					bb = 1.0f;
				}

				// An edge whose style is none, and whose table style is also none or missing, ends
				// with width 0 even if the step above set it to 1.
				if("none".equals(lBorder) && (bL == null || "none".equals(bL))) {
					bl = 0.0f;
				}
				if("none".equals(tBorder) && (bT == null || "none".equals(bT))) {
					bt = 0.0f;
				}
				if("none".equals(rBorder) && (bR == null || "none".equals(bR))) {
					br = 0.0f;
				}
				if("none".equals(bBorder) && (bB == null || "none".equals(bB))) {
					bb = 0.0f;
				}


				// A cell with display none draws no border on any edge.
				if(cells[r][ic].getDisplay() == CssKeyword.NONE) { // display: none
					bb = 0.0f;
					bt = 0.0f;
					br = 0.0f;
					bl = 0.0f;
				}

				rowBorders[ic].padding.left = cells[r][ic].getPaddingLeft(cbWidth);
				rowBorders[ic].padding.right = cells[r][ic].getPaddingRight(cbWidth);
				rowBorders[ic].padding.top = cells[r][ic].getPaddingTop(cbWidth);
				rowBorders[ic].padding.bottom = cells[r][ic].getPaddingBottom(cbWidth);

				rowBorders[ic].borderWidths.left = bl;
				rowBorders[ic].borderWidths.right = br;
				rowBorders[ic].borderWidths.top = bt;
				rowBorders[ic].borderWidths.bottom = bb;

				rowBorders[ic].borderColors = new RtfCell.BorderColors();
				// Each edge colour falls back to the table's matching edge colour and then to the
				// default; a null result leaves that field as BorderColors set it.
				RgbaColor bColor = cells[r][ic].element.getStyle().getColor("border-top-color", top_border_color);
				if(bColor != null) {
					rowBorders[ic].borderColors.top = bColor;
				}
				bColor = cells[r][ic].element.getStyle().getColor("border-left-color", left_border_color);
				if(bColor != null) {
					rowBorders[ic].borderColors.left = bColor;
				}
				bColor = cells[r][ic].element.getStyle().getColor("border-bottom-color", bottom_border_color);
				if(bColor != null) {
					rowBorders[ic].borderColors.bottom = bColor;
				}
				bColor = cells[r][ic].element.getStyle().getColor("border-right-color", right_border_color);
				if(bColor != null) {
					rowBorders[ic].borderColors.right = bColor;
				}

				rowBorders[ic].span = cells[r][ic].getColspan();

				rowBorders[ic].cellSpan = cells[r][ic].getRowspan();

				// This replaces the table alignment stored above. Right-to-left tables force
				// Right; otherwise the cell resolves its own alignment, using the row's resolved
				// alignment as the fallback.
				rowBorders[ic].textAlign = element.isRtl() ? TextAlign.Right : cells[r][ic].element.resolveTextAlign(row.element.resolveTextAlign((TextAlign) null));

				// vertical-align falls back to the row's value and may end up null.
				rowBorders[ic].verticalAlign = cells[r][ic].element.getStyle().getStringOr("vertical-align", row.element.getStyle().getStringOr("vertical-align", null));

				// Process cell
				// check BG color
				rowBorders[ic].background = cells[r][ic].element.getStyle().getColor("background-color", bC);
				// the row definition shades only from colours already in the colour table
				output.setNode(rowBorders[ic].background);


				// check Span
				if(ic > 0 && cells[r][ic] == cells[r][ic - 1]) {
					// spanned marks a slot covered by the cell to its left, and the write loop
					// skips such slots. mergeContinued marks a slot that continues the cell above,
					// and mergeFirst marks the top slot of a vertical merge. Example: one box
					// filling rows 0 to 2 of a column gives mergeFirst, mergeContinued,
					// mergeContinued.
					rowBorders[ic].spanned = true;
				}
				if(r > 0 && cells[r][ic] == cells[r - 1][ic]) {
					rowBorders[ic].mergeContinued = true;
				} else if(r < cells.length - 1 && cells[r][ic] == cells[r + 1][ic]) {
					rowBorders[ic].mergeFirst = true;
				}
			}
		}

		// collapse the borders shared by adjacent cells
		for(r = 0; r < cells.length; ++r) {
			for(int ic = 0; ic < cells[r].length; ++ic) {
				if(r > 0) {
					// After this, both cells at a shared edge hold the same width, style and
					// colour. The lower cell's values win only if they are not thinner and the
					// style and colour tests also pass; otherwise the upper cell's values are
					// copied down. Example: an upper bottom of 2 and a lower top of 1 give 2 to
					// both, because 1 < 2 fails the first test.
					if(!(outBorders[r][ic].borderWidths.top < outBorders[r - 1][ic].borderWidths.bottom) && ("solid".equals(outBorders[r - 1][ic].borderStyles.bottom) || !"solid".equals(outBorders[r][ic].borderStyles.top)) && (isDefaultBorderColor(outBorders[r - 1][ic].borderColors.bottom) || !isDefaultBorderColor(outBorders[r][ic].borderColors.top))) {
						outBorders[r - 1][ic].borderWidths.bottom = outBorders[r][ic].borderWidths.top;
						outBorders[r - 1][ic].borderStyles.bottom = outBorders[r][ic].borderStyles.top;
						outBorders[r - 1][ic].borderColors.bottom = outBorders[r][ic].borderColors.top;
					} else {
						outBorders[r][ic].borderWidths.top = outBorders[r - 1][ic].borderWidths.bottom;
						outBorders[r][ic].borderStyles.top = outBorders[r - 1][ic].borderStyles.bottom;
						outBorders[r][ic].borderColors.top = outBorders[r - 1][ic].borderColors.bottom;
					}
				}
				if(ic > 0) {
					// Same collapse for the left/right edge between horizontal neighbours.
					if(!(outBorders[r][ic].borderWidths.left < outBorders[r][ic - 1].borderWidths.right) && ("solid".equals(outBorders[r][ic - 1].borderStyles.right) || !"solid".equals(outBorders[r][ic].borderStyles.left)) && (isDefaultBorderColor(outBorders[r][ic - 1].borderColors.right) || !isDefaultBorderColor(outBorders[r][ic].borderColors.left))) {
						outBorders[r][ic - 1].borderWidths.right = outBorders[r][ic].borderWidths.left;
						outBorders[r][ic - 1].borderStyles.right = outBorders[r][ic].borderStyles.left;
						outBorders[r][ic - 1].borderColors.right = outBorders[r][ic].borderColors.left;
					} else {
						outBorders[r][ic].borderWidths.left = outBorders[r][ic - 1].borderWidths.right;
						outBorders[r][ic].borderStyles.left = outBorders[r][ic - 1].borderStyles.right;
						outBorders[r][ic].borderColors.left = outBorders[r][ic - 1].borderColors.right;
					}
				}
			}
		}

		// write rows and cells
		for(r = 0; r < cells.length; ++r) {
			com.melvatro.rtf.RtfCell[] rowBorders = outBorders[r];
			TableRowBox row = (TableRowBox) rows.get(r);

			boolean notSplittable = "avoid".equalsIgnoreCase(row.getStyle().getStringOr("page-break-inside", "auto"));
			boolean reserv = false;
			// A row marked avoid reserves space for the repeated header unless
			// melvatro-new-page-table-header-copy is OFF.
			if(notSplittable && headSection != null && headSection.element != null) {
				// reserv is set when the row avoids breaks inside, a head section with an element
				// exists, and the table's melvatro-new-page-table-header-copy value is anything
				// other than the auto keyword; a null value also counts as other.
				com.melvatro.css.CssValue val = element.getStyle().getCssName("melvatro-new-page-table-header-copy");
				if(val != com.melvatro.css.CssKeyword.auto) {
					reserv = true;
				}
			}

			// drawRtfRuns receives the first row's cells once, before that row begins.
			if(r == 0) {
				output.drawRtfRuns(rowBorders);
			}

			applyPageBreakStyle(output, row.element, true);
			RgbaColor rBC = row.element.getStyle().getColor("background-color", null);
			output.beginRow(rowBorders, rBC, split && r < cells.length - 1, notSplittable, reserv, null, 0.0f, 0.0f, getLanguage(), null);

			for(int ic = 0; ic < cells[r].length; ++ic) {
				// A slot that continues a vertical merge gets an empty cell on the output instead
				// of painting the box again, tagged notlastrowspan when the merge continues into
				// the next row. Slots covered horizontally get nothing at all.
				if(r > 0 && cells[r][ic] == cells[r - 1][ic]) {
					if(!rowBorders[ic].spanned) {

						output.beginCell(LayoutState.StructureType.TD, true, cells[r][ic].element.getLineHeight(), null, 0.0f, 0.0f, getLanguage(), (r < cells.length - 1 && cells[r][ic] == cells[r + 1][ic]) ? "notlastrowspan" : null
						);

						output.setBold(true);

					}
				} else if(!rowBorders[ic].spanned) {
					// Only the slot where a cell starts paints it, so a spanning box is painted
					// once.
					cells[r][ic].paint();
				}
			}
			output.clearStyle();
			applyPageBreakStyle(output, row.element, false);
		}

		// startTable is called once, after every row has been written and closed with clearStyle
		// and its closing page-break call.
		output.startTable();
		applyPageBreakStyle(output, element, false);

		return LineBreakResult.OK;
	}


	/**
	 * Checks whether the color is the default border color.
	 *
	 * @return boolean if colour is a default value
	 */
	private boolean isDefaultBorderColor(final RgbaColor color) {
		// Compares by value against a new instance of the default colour used in paint, so the
		// result depends on RgbaColor.equals comparing colour values; a null argument gives false.
		return new RgbaColor(15526360).equals(color);
	}


	/**
	 * Builds an empty cell box for a grid slot the row has no child for. It uses an empty style
	 * and is a TH when the row reports isClassified, otherwise a TD. Its display keyword is NONE,
	 * and its element parent is the row's element when that is a container, otherwise that
	 * element's parent. Its box parent is the row.
	 */
	private TableCellBox createCellRenderer(TableRowBox row) {
		com.melvatro.html.doc.CssStyle st = new com.melvatro.html.doc.CssStyle();
		TableCellRenderer cr = new TableCellRenderer(new com.melvatro.html.doc.elements.TableCell(row.element instanceof ContainerElement ? (ContainerElement) row.element : row.element.getParent(), st, row.isClassified() ? ElementKind.TH : ElementKind.TD, CssKeyword.NONE,
				element.getContext(), true));

		cr.setParent(row);
		return cr;
	}

}
