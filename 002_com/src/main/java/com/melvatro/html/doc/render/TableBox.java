/*
 * Builds, lays out, paginates and paints one table box out of the boxes handed to it while the
 * document tree is built. addChild sorts incoming boxes into captions, a single header section, a
 * list of body sections, a single footer section and a list of column groups, opening anonymous
 * sections or groups for loose rows, cells and columns. Widths come from a layout strategy chosen
 * in the constructor and are cached in minWidth and maxWidth until clearLayout restores their
 * sentinel. doLayout stacks header, bodies and footer with the vertical spacing between them,
 * spreads any extra specified height, then lays out the captions; place and findBreaks walk the
 * same order for page breaks. paint draws background, borders, captions and sections, and in the
 * collapsed border model repaints every section once for each distinct border width above one.
 */
package com.melvatro.html.doc.render;

import java.awt.BasicStroke;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.DocumentInfo;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.LayoutContext;
import com.melvatro.html.doc.render.to.LayoutResult;
import com.melvatro.html.doc.render.to.PaintContext;
import com.melvatro.html.doc.util.FitResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.WidthRange;
import com.melvatro.html.parser.Tag;

/**
 * A wrapper for tables. A table contains:<br/>
 * - zero or more <code>CaptionRenderer</code>.<br/>
 * - a section for table heading (optional)<br/>
 * - zero or more body sections<br/>
 * - a section for table footer (optional)<br/>
 */
public class TableBox extends LayoutBox implements Renderer {

	/**
	 * Created on the first visible caption; hidden captions are never added, so a null list means
	 * there is nothing to lay out or paint.
	 */
	private ArrayList<CaptionRenderer> captions;
	/**
	 * At most one header section is kept; addChild returns the existing header rather than storing
	 * a second header group.
	 */
	RowRenderer header;
	private ArrayList<RowRenderer> bodies;

	private RowRenderer footer;
	/**
	 * Section that receives loose rows and cells; set back to null whenever an explicit section
	 * arrives, so the next loose row opens a fresh anonymous section instead of joining an earlier
	 * one.
	 */
	private RowRenderer currentSection;

	/**
	 * Holds the column groups, not table rows; collectColumns turns their CellRender entries into
	 * columnRefs.
	 */
	private ArrayList<SpanRenderer> rows;

	/**
	 * Anonymous column group collecting loose CellRender children; reset to null after an explicit
	 * group so that later loose columns start a new group.
	 */
	private SpanRenderer currentRow;


	/**
	 * Width strategy picked once in the constructor; computeMinMax, adjust, layoutColumns, reset
	 * and setBaseWidth are all delegated to it.
	 */
	private RenderStep layout;

	/**
	 * The inner width, i.e. the one of the row boxes.
	 */
	public int contentWidth;
	
	/**
	 * -32768 marks "not computed"; getMaxContentWidth and computeWidth run computeWidths only
	 * while both bounds still hold it, and clearLayout restores it.
	 */
	public int maxWidth = -32768;
	
	public int minWidth = -32768;

	/**
	 * Total height of captions that are not at the bottom; it shifts the content origin down and
	 * is added to getHeight together with captionHeight, which sums the bottom captions.
	 */
	private int positionedHeight;
	private int captionHeight;

	boolean pageBreak;

	/**
	 * Whether the borders are collapsed.
	 */
	private boolean collapsedBorders;

	/**
	 * Only grown, never shrunk, by addLeftBorder and addRightBorder; both widths are counted in
	 * outer width, insets and content offsets.
	 */
	protected int borderLeft;
	protected int borderRight;
	/**
	 * Only grown by the addBorderSpacing methods; in the collapsed model the left value is added
	 * above the content and the right value below it.
	 */
	protected int borderSpacingLeft;
	protected int borderSpacingRight;

	/**
	 * The offsets of the columns, starting from zero.
	 */
	int[] columnOffsets;

	/**
	 * The column references collected from the column groups.
	 */
	Vector<ColumnRef> columnRefs;
	/**
	 * The cached sum of all column spans, -1 if not computed yet.
	 */
	int cachedColumnCount = -1;

	/**
	 * Pushed as an extra horizontal offset before painting and in isBlank.
	 */
	private float horizontalOffset;

	public boolean forcePageBreak;
	
	public boolean keepTogether;
	
	/**
	 * Cached total of rows in all sections; zero means "recount", so recountRows forces a fresh
	 * sum by clearing it.
	 */
	private int cachedCellCount;
	/**
	 * First body row, or the footer's first row, cached by getFirstBodyRow on its first successful
	 * lookup.
	 */
	private BlockBox firstCell;

	/**
	 * Container width seen by the last doLayout; it starts negative so the first layout is never
	 * skipped for a non-negative width.
	 */
	float lastAvailable = -163840.0F;


	/**
	 * The style is read from the element here, so table-layout and border-collapse are fixed for
	 * the life of the box.
	 */
	public TableBox(HtmlElement element) throws IOException {
		super(element);
		// Only a fixed table-layout together with a non-auto width selects ColumnLayout; an auto
		// width falls back to TableLayout even when the style asks for a fixed layout.
		if (CssKeyword.FIXED == element.getStyle().getKeyword("table-layout")
				&& !getWidthSpec().isAuto()) {
			layout = new ColumnLayout(this);
		} else {
			layout = new TableLayout(this);
		}
		collapsedBorders = element.getStyle().getKeyword("border-collapse") == CssKeyword.COLLAPSE;

	}
	
	/**
	 * Clears only the cached widths; section heights are cleared separately through clearHeights.
	 */
	@Override
	public void invalidateLayout() {
		clearLayout();
	}
	
	/**
	 * Clears the local heights of all sections.
	 */
	@Override
	public void clearHeights() {
		// getSections returns header, bodies and footer in that order.
		Iterator<RowRenderer> i = getSections().iterator();
		while (i.hasNext())
			i.next().clearHeights();
	}
	
	/**
	 * The maximum over all sections.
	 */
	@Override
	public int getMaxMark() throws IOException {
		Iterator<RowRenderer> i = getSections().iterator();
		int r = 0;
		while (i.hasNext())
			r = Math.max(r, i.next().getMaxMark());
			
		return r;
	}
	

	/**
	 * Restoring both sentinels makes the next width query call computeWidths again.
	 */
	@Override
	public void clearLayout() {
		contentWidth = 0;
		maxWidth = -32768;
		minWidth = -32768;
	}
	/**
	 * Sorts a new child into captions, header, bodies, footer or column groups.
	 * Rows and cells are added to the current section, column definitions to the
	 * current column group.
	 */
	@Override
	public Box addChild(Box child) throws IOException {
		// Returning null tells the caller the child was not taken in.
		if (child == null || child.element.getDisplay() == CssKeyword.NONE)
			return null;
		if (child instanceof CaptionRenderer) {
			// get captions out of the stream
			if (child.element.getStyle().getValue("visibility") != CssKeyword.HIDDEN) {
				if (captions == null)
					captions = new ArrayList<CaptionRenderer>();
				captions.add((CaptionRenderer) child);
				child.setParent(this);
			}
		} else if (child instanceof RowRenderer) {
			// A second header group does not replace the first; the existing header is returned in
			// its place and the new one is dropped.
			if (header != null && child.getElement().getDisplay() == CssKeyword.TABLE_HEADER_GROUP) 
				child = header;
			else {
				RowRenderer b = (RowRenderer) child;
				// The section's first row index is the number of rows already in all sections; for
				// a header with 2 rows and one body with 3 rows it is 5. recountRows clears the
				// cache so rows added since the last count are included.
				b.setFirstRowIndex( recountRows() );
				b.setParent(this);
				if (b.getElement().getDisplay() == CssKeyword.TABLE_HEADER_GROUP) {
					header = b;
				} else if (b.getElement().getDisplay() == CssKeyword.TABLE_FOOTER_GROUP) {
					footer = b;
				} else {
					if (bodies == null)
						bodies = new ArrayList<RowRenderer>();
					bodies.add(b);
				}
				// Loose rows after an explicit section must not fall into an earlier anonymous
				// section.
				currentSection = null;
			}
		} else if (child instanceof BlockBox) {
			// A loose row goes to the header or a body depending on isHeader.
			boolean isHead = ((BlockBox) child).isHeader();

			// The first loose row opens an anonymous section, stored as the header or appended to
			// the bodies.
			if (currentSection == null) {
				newSection();
				if (isHead) {
					header = currentSection;
				} else {
					if (bodies == null)
						bodies = new ArrayList<RowRenderer>();
					bodies.add(currentSection);
				}
			} else {
				// With a section already open, a new body section is opened only while no bodies
				// exist yet, so a body row after an anonymous header gets its own section;
				// otherwise the row joins the open section.
				if (bodies == null && !isHead) {
					bodies = new ArrayList<RowRenderer>();
					newSection();
					bodies.add(currentSection);
				} else if (bodies == null && header == null && isHead) {
					newSection();
					header = currentSection;
				}
			}
			child = currentSection.addChild(child);
		} else if (child instanceof TableCellBox || child instanceof PageBreakRenderer) {
			// Cells and page breaks placed directly in the table are routed into the open section;
			// under a THEAD element an existing header is reused.
			Box td = child;
			if (currentSection == null) {
				if (td.getElement().getTag() == Tag.THEAD && header != null) {
					// we are under THEAD element we have header row
					currentSection = header;					
				} else { 
					newSection();
				}
				if (td.getElement().getTag() == Tag.THEAD)
					header = currentSection;
				else {
					if (bodies == null)
						bodies = new ArrayList<RowRenderer>();
					bodies.add(currentSection);
				}
			}
			child = currentSection.addChild(child);
		} else if (child instanceof TableBox) {
			if (currentSection == null) {
				newSection();
				if (bodies == null)
					bodies = new ArrayList<RowRenderer>();
				bodies.add(currentSection);
			}
			child = currentSection.addChild(child);
		} else if (child instanceof LayoutBox2 || child instanceof TextRenderer) {
			return null;
		}
		 else if (child instanceof SpanRenderer) {
			 SpanRenderer r = (SpanRenderer) child;
			 r.setParent(this);
			if (rows == null)
				rows = new ArrayList<SpanRenderer>();
			rows.add(r);
			currentRow = null;
		} else if (child instanceof CellRender) {
			CellRender cell = (CellRender) child;
			if (rows == null)
				rows = new ArrayList<SpanRenderer>();
			if (currentRow == null) {
				currentRow = new SpanRenderer();
				rows.add(currentRow);
				currentRow.setParent(this);
			}
			child = currentRow.addChild(cell);
		}
		// The returned box may be the section's or group's result rather than the original child.
		return child;
	}

	
	/**
	 * The caller must store the new section as header or body; its first row index is taken from
	 * the current total row count.
	 */
	public void newSection() {
		currentSection = new RowRenderer();
		currentSection.setFirstRowIndex( recountRows() );
		currentSection.setParent(this);
	}

	/**
	 * Completes the last added row of the table.
	 */
	public void completeLastRow() throws IOException {
		BlockBox td = null;
		RowRenderer b = null;
		if (footer != null) {
			b = footer;
			td = b.getLastRow();
		}
		if (td == null && bodies != null) {
			b = bodies.get(bodies.size() - 1);
			td = b.getLastRow();
		}
		if (td == null && header != null) {
			b = header;
			td = b.getLastRow();
		}
		if (!fillRowSpans(td)) {
		 if (td != null && b != null && (td.cells == null || td.cells.size() == 0)) {
		 	b.dropLastRow();
		 	td = b.getLastRow();
		 } 
		}
		if (td != null)
			td.finishRow();
	}

	/**
	 * Adds rows to the section until every row span of the given row is
	 * covered, and extends the row spans that end before the last added row.
	 * 
	 * @return true if rows were added or there is no row
	 */
	private boolean fillRowSpans(BlockBox cannotFitIntoCell) throws IOException {
		boolean truth = false;
		 
		// True here keeps completeLastRow from trying to drop a row.
		if (cannotFitIntoCell == null) 
			return true;
		RowRenderer row = cannotFitIntoCell.getSection() ;
		
		// Position of the row within its section, used to address the section's slot grid.
		int rowSpanRemote = cannotFitIntoCell.rowIndex - row.firstRowIndex;
		
		// Index the next new row would get, i.e. the table's current row total.
		int columnOffset = recountRows();

		// getColumnCount relies on collectColumns having run; with no collected columns the loop
		// does nothing and false is returned.
		addc: for (int j = 0; j < getColumnCount(); j++) {
			
			RowRenderer.CellSlot c = row.getSlot(rowSpanRemote, j);
			TableCellBox colCandidate = c.getCell();

			// Slots continued from a cell above, and empty slots, cannot require new rows.
			if (colCandidate == null || c.spanned) 
				continue addc;

			// Row index just past the cell's span; a cell in row 4 with rowspan 3 gives 7, so with
			// 5 rows the loop adds rows 5 and 6 and leaves the counter at 7.
			int realSpExceed = ((BlockBox) colCandidate.getParent()).rowIndex
					+ colCandidate.getRowSpan();

			while (columnOffset < realSpExceed) {
				// New rows reuse the element of the given row and are appended straight to the
				// section's row list.
				BlockBox td = new BlockBox(cannotFitIntoCell.element);
				td.setParent(row);
				td.setRowIndex(columnOffset);
				row.rows.add(td);
				truth = true;
				columnOffset++;
			}
		}
		
		// Second pass: cells whose span ends before the new last row are stretched to it; a cell
		// in row 4 with rowspan 1 ends at 5, and with the counter at 7 its rowspan becomes 3.
		if (truth) {
			for (int j = 0; j < getColumnCount(); j++) {
				RowRenderer.CellSlot c = row.getSlot(rowSpanRemote, j);
				TableCellBox colCandidate = c.getCell();
				if (colCandidate == null || c.spanned)
					continue;
				int realSpExceed = ((BlockBox) colCandidate.getParent())
						.rowIndex
						+ colCandidate.getRowSpan();

				if (realSpExceed < columnOffset) 
					colCandidate.setRowSpan(colCandidate.getRowSpan()
							+ (columnOffset - realSpExceed));
			}
		}
		return truth;
	}

	/**
	 * Removes borders and padding and clamps at zero; 300 with 2 px borders and 5 px padding on
	 * each side gives 286.
	 */
	int toContentWidth(int availableContentWidth) throws IOException {
		return Math.max(0, availableContentWidth - getHorizontalFrame());
	}

	/**
	 * Computes the minimum and maximum widths of the table.
	 */
	void computeWidths(float availableParentWidth) throws IOException {

		// Column references are rebuilt first because computeMinMax and getHorizontalOverhead
		// depend on the column count.
		collectColumns(true);
		WidthRange wmm = layout.computeMinMax(availableParentWidth);

		minWidth = wmm.getMin();
		maxWidth = wmm.getMax();

		// In the separate model this includes spacing for every column gap plus one; with 1 px
		// borders, no padding, spacing 2 and 3 columns it is 1+1+2*4 = 10.
		float fixedPadding = getHorizontalOverhead();

		minWidth += fixedPadding;
		maxWidth += fixedPadding;

		wmm = layout.adjust(minWidth, maxWidth);
		minWidth = wmm.getMin();
		maxWidth = wmm.getMax();

		Style p = element.getStyle();
		// A min-width is applied only when it resolves above zero and raises both bounds; a
		// max-width is applied afterwards and lowers both, so it wins when the two conflict.
		// containerWidth is the value stored by the last doLayout.
		if (p.getMinWidth().isDefined()) {
			if (p.getMinWidth().resolveFloat(containerWidth, element) > 0) {
				maxWidth = Math.max(
						maxWidth,
						toContentWidth(p.getMinWidth().resolve(containerWidth, element)));
				minWidth = Math.max(
						minWidth,
						toContentWidth(p.getMinWidth().resolve(containerWidth, element)));			
			}
		}
		if (p.getMaxWidth().isDefined()) {
			maxWidth = Math.min(
					maxWidth,
					toContentWidth(p.getMaxWidth().resolve(containerWidth, element)));
			minWidth = Math.min(
					minWidth,
					toContentWidth(p.getMaxWidth().resolve(containerWidth, element)));			
		}
	}

	/**
	 * Computes lazily and returns the cached maximum.
	 */
	@Override
	public int getMaxContentWidth(float availableParentWidth) throws IOException {
		if (maxWidth == -32768 && minWidth == -32768) {
			computeWidths(availableParentWidth);
		}
		return maxWidth;
	}

	/**
	 * Returns the cached minimum width, computing both bounds first if needed.
	 */
	@Override
	public int computeWidth(float availableParentWidth) throws IOException {
		if (maxWidth == -32768 && minWidth == -32768) {
			computeWidths(availableParentWidth);
		}
		return minWidth;
	}

	/**
	 * The minimum width plus margins and border widths.
	 */
	@Override
	public int getPreferredWidth(float availableParentWidth) throws IOException {
		return computeWidth(availableParentWidth) + getMarginLeft() + getMarginRight() + borderLeft + borderRight;
	}

	
	
	/**
	 * This starts from the "top" of the table and marks each section with its
	 * offset. When this is complete, the table will know its width and height.
	 */
	@Override
	public LayoutResult doLayout(Box.LayoutPhase seekFor) throws IOException {

		LayoutContext rt = getContext();
		// Zero in the collapsed model, where cells share borders.
		int verticalTableSpacing = getVerticalSpacing();
		
		rt.save();
		// Percentages in the width and height rules below resolve against this width.
		containerWidth = (int) rt.getAvailableWidth(); 

		// The Special phase discards every cached width and height and restarts the strategy from
		// the previous content width.
		if (seekFor == Box.LayoutPhase.Special) {
			// Read before contentWidth is cleared a few lines below; reading it afterwards would
			// always give 0.
			float pWidth = getLastContentWidth();
			maxWidth = -32768;
			minWidth = -32768;
			innerWidth = 0;
			outerWidth = 0;
			contentWidth = 0;
			clearHeights();
			layout.reset();
			layout.setBaseWidth(pWidth);
		} else if (containerWidth == lastAvailable
				&& seekFor != Box.LayoutPhase.ApplyComputed && seekFor != Box.LayoutPhase.AlignPercentual) {
			// if the width did not change, we are done here
			return LayoutResult.DONE;
		}
		// Stored before any early exit below so that a repeated call with the same width is
		// skipped.
		lastAvailable = containerWidth;
		// Reset so that computeHeight can fill in the specified height; zero means none.
		containerHeight = 0;

		computeHeight(rt);

		// A specified height gets one vertical spacing above and one below the sections.
		if (containerHeight > 0) {
			containerHeight += 2 * verticalTableSpacing;
		}
		int myHeight = containerHeight;

		 // Must run before applyWidth, which uses getHorizontalOverhead and thus the column count.
		 collectColumns(true);
		
		 // Auto margins count as zero while the width is resolved; fitHorizontally places the
		 // table afterwards.
		 if (((TableElement) getElement()).getMargins().left.isAuto()) {
			leftMargin = 0;
		 }
		 if (((TableElement) getElement()).getMargins().right.isAuto()) {
			 rightMargin = 0;
		 }
		
		float availableTableWidth = containerWidth;
		// A TOC element is given 2 px less than the container.
		applyWidth((int) availableTableWidth + (element.getTag() == Tag.TOC ? -2 : 0));

		// The content origin lies below the top captions; positionedHeight still holds the value
		// from the previous pass, as captions are laid out later in this method.
		offset = new Point(getContentX(), getContentY()
				+ positionedHeight);

		layout.computeMinMax(availableTableWidth);
		// Fills the column offsets used for setInnerWidth further down.
		layout.layoutColumns(seekFor, rt);

		rt.pushOffset(offset);

		// Running y of the next section relative to the content origin.
		int heightAvailableForGroups = 0;
		if (header != null) {
			rt.save();
			header.offset = new Point(0, heightAvailableForGroups);
			rt.pushOffset(header.offset);
			// Sections are laid out with ApplyComputed unless the table is in the MaxWidth or
			// Special phase, which is passed through.
			header.doLayout(
					seekFor != Box.LayoutPhase.MaxWidth && seekFor != Box.LayoutPhase.Special
							? Box.LayoutPhase.ApplyComputed : seekFor);
			rt.restore();
			// Each section is followed by one vertical spacing; a 30 px header with spacing 2 puts
			// the first body at 32.
			heightAvailableForGroups += header.getOuterHeight() + verticalTableSpacing;
		}
		
		rt.restore();
		this.offset = new Point(getContentX(), getContentY() + positionedHeight);
		rt.pushOffset(this.offset);

		if (bodies != null) {
			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				rt.save();
				RowRenderer row = i.next();
				row.offset = new Point(0,
						heightAvailableForGroups);
				rt.pushOffset(row.offset);

				row.doLayout(
						seekFor != Box.LayoutPhase.MaxWidth && seekFor != Box.LayoutPhase.Special
								? Box.LayoutPhase.ApplyComputed : seekFor);

				rt.restore();
				heightAvailableForGroups += row.getOuterHeight() + verticalTableSpacing;
			}
		}

		if (footer != null) {
			rt.save();
			footer.offset = new Point(0, heightAvailableForGroups);
			rt.pushOffset(footer.offset);

			footer.doLayout(
					seekFor != Box.LayoutPhase.MaxWidth && seekFor != Box.LayoutPhase.Special
							? Box.LayoutPhase.ApplyComputed : seekFor);
			rt.restore();
			heightAvailableForGroups += footer.getOuterHeight() + verticalTableSpacing;
			
		}
		
		
		// Inner width is the last column boundary plus spacing on both sides; a last offset of 400
		// and spacing 2 give 404.
		setInnerWidth( columnOffsets[columnOffsets.length-1] + getHorizontalSpacing() * 2 );
		
		// When the specified height exceeds sections plus insets, the surplus goes to one section;
		// b is the part no section took. With 200 specified, 120 of sections, 11 of insets and 60
		// absorbed, the surplus is 69, b is 9 and the height 180 plus spacing.
		if (myHeight > heightAvailableForGroups + getVerticalInsets()) {
			int thisHeight = myHeight - heightAvailableForGroups
			- getVerticalInsets(); 
			int b = distributeExtraHeight(thisHeight, rt); 
            // Sections grew, so their offsets are stacked again.
            positionSections();
			setHeight(heightAvailableForGroups + thisHeight - b
			+ verticalTableSpacing);
		} else {
			setHeight(heightAvailableForGroups + verticalTableSpacing);
		}
		
		rt.restore();

		// Captions are laid out with overflow ignored and a width reduced by margins and the
		// collapsed border widths; the old overflow flag is restored afterwards.
		if (captions != null) {
			boolean c = rt.ignoreOverflow;
			rt.ignoreOverflow = true;
			rt.pushWidth(getOuterWidth() - getMarginLeft() - getMarginRight() - borderLeft - borderRight);
			captionHeight = 0;
			positionedHeight = 0;
			Iterator<CaptionRenderer> i = captions.iterator();
			while (i.hasNext()) {
				rt.save();
				CaptionRenderer caption = i.next();
				caption.doLayout(seekFor);
				// Bottom captions add to captionHeight, all others to positionedHeight.
				if (caption.isBottom()) {
					captionHeight += caption.getHeight();
				} else {
					positionedHeight += caption.getHeight();
				}
			}
			rt.popWidth();
			rt.ignoreOverflow = c;

		}
		
		// Recomputed now that positionedHeight holds this pass's value.
		this.offset = new Point(getContentX(), getContentY() + positionedHeight);

		// A table wider than its container reports its outer width instead of DONE and skips
		// finishing its sections.
		if (!rt.ignoreOverflow && getOuterWidth() > containerWidth) {
			return new LayoutResult(getOuterWidth());
		}
		
		
		// Sections are finished in every phase except AlignPercentual.
		if (seekFor != Box.LayoutPhase.AlignPercentual) {
			finishSections(rt);			
		}

		updateBounds(rt);

		if (positioning != null) {
		  positioning.baseline = getBaseline(rt);
		}

		// The final widths may differ from those used by applyWidth, so the table is placed again.
		fitHorizontally(availableTableWidth);
		
		this.offset = new Point(getContentX(), getContentY() + positionedHeight);	
		// Re-derives outer and content width from the inner width with the current insets.
		setInnerWidth( (int)getInnerWidth() );
				
		return LayoutResult.DONE;
		
	}

	/**
	 * Recomputes the vertical offsets of the sections and returns their total height.
	 * @throws IOException 
	 */
	public int positionSections() throws IOException {
		int heightAvailableForGroups = 0;
		int verticalTableSpacing = getVerticalSpacing();
		if (header != null) {
			heightAvailableForGroups = (int)header.offset.getY() + header.getOuterHeight() + verticalTableSpacing;
		}

		if (bodies != null) {
			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				RowRenderer row = i.next();
				row.offset = new Point(0, heightAvailableForGroups);
				heightAvailableForGroups = (int)row.offset.getY() + row.getOuterHeight() + verticalTableSpacing;
			}
		}

		if (footer != null) {
			footer.offset = new Point(0, heightAvailableForGroups);
			heightAvailableForGroups = (int)footer.offset.getY() + footer.getOuterHeight() + verticalTableSpacing;
		}
		return heightAvailableForGroups;
		
	}

	@Override
	public int getExtraIndent() {
		return 0;
	}
	
	@Override
	public int place(LayoutContext.Placement placement) throws IOException {
		// The paint context is also used as placement context, so state pushed here has to be
		// restored on every exit.
		PaintContext placementContext = (PaintContext) getContext();
		// No placement, or one created by this table, needs no work.
		if (placement == null || placement.owner == this) {
			return placementContext.getPlacementResult();
		}
		int verticalTableSpacing = getVerticalSpacing();
		
		// Captions are placed before the table's own offset is pushed.
		if (captions != null) {
			Iterator<CaptionRenderer> i = captions.iterator();
			while (i.hasNext()) {
				placementContext.save();
				CaptionRenderer caption = i.next();
				caption.place(placement);
			}
		}

		// we will take into account our own position
		placementContext.pushOffset(offset);
		// Y of the requested break.
		int y = placement.getY();

		// and the offset required for table spacing
		placementContext.pushOffset( new Point(0, verticalTableSpacing));
		
		// Top of the rows in page coordinates, after the table offset and spacing are applied.
		float stop = placementContext.getPositionY();

		// and process all rows, too
		int offsetBeforeCell = 0;
		int offsetAfterCell = 0;

		if (header != null) {
			placementContext.save();

			int rowHeight = getHeaderHeight(false);

			// If the break falls inside the header band and the first body row cannot be split,
			// the whole table moves below the break so the header stays with that row. With stop
			// 100, y 110 and a 30 px header the offset grows by 11. The header plus that row must
			// fit on one page.
			if (!placement.belongsTo(this)) {

				BlockBox td = getFirstBodyRow();
				boolean makesNoPain = (td == null ? false : td.isUnbreakable());
				int cellHeight = (td == null ? 0 : td.getHeight());
				if (makesNoPain) {
					if ((y > stop) && (y < stop + rowHeight + verticalTableSpacing) && (cellHeight < y) && (rowHeight + cellHeight < placementContext.getPageHeight())) {
						offset.addY(y - stop + 1);
						placementContext.restore();
						placementContext.restore();
						placementContext.commitPadding();
						return placementContext.getPlacementResult();
					}
				}
			}

			header.place(placement);
			// Y where the first body starts, just after the header and its spacing.
			offsetAfterCell = (int)header.offset.getY() + rowHeight + verticalTableSpacing;
			
		}
		
		if (bodies != null) {
			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				placementContext.save();
				RowRenderer row = i.next();
				// Bodies are stacked again, and only a body whose vertical span contains the break
				// point is placed.
				row.offset = new Point(0,  offsetAfterCell);
				boolean inhit = (y >= stop + row.offset.getY() && y <= stop + row.offset.getY() + row.getOuterHeight());
				if (inhit)
					row.place(placement);
				offsetAfterCell = (int)row.offset.getY() + row.getOuterHeight() + verticalTableSpacing;
			}
		}

		if (footer != null) {
			placementContext.save();
			footer.offset = new Point(0, offsetAfterCell);
			footer.place(placement);
			offsetAfterCell = (int)footer.offset.getY() + footer.getOuterHeight() + verticalTableSpacing;
		}

		placementContext.restore();
		placementContext.restore();
		// One trailing spacing is added when any section exists; header at 0 of 30 px, one 50 px
		// body and spacing 2 give 86.
		if (offsetAfterCell > 0) offsetAfterCell += verticalTableSpacing;
		setHeight(offsetAfterCell);
		
		
		// A break point strictly inside the table marks it as broken inside.
		if (y > stop && y < stop + getHeight())
			setBreakInside(true);

		if (positioning != null) {
		  positioning.baseline = getBaseline(placementContext);
		}
		
		return placementContext.getPlacementResult();
	}

	@Override
	public LayoutResult findBreaks(List<LayoutContext.Placement> v, int nbOfDataStructsReserved, int medianAvailable)
			throws IOException {
		LayoutResult pageBreakNeeded = LayoutResult.DONE;

		PaintContext placementContext = (PaintContext) getContext();
		placementContext.save();
		
		// An unbreakable table that would cross the limit (reserved plus available) and is shorter
		// than a page gets one break before it; at y 700 with height 200 and limit 800 it crosses.
		// A break already in the context is not added again.
		if (isUnbreakable()) {
			
			placementContext.pushOffset(offset);
			if (placementContext.getPositionY() + getHeight() > (nbOfDataStructsReserved + medianAvailable)
					&& getHeight() < placementContext.getPageHeight()) {
				LayoutContext.Placement bad = createBreak(true, 0);
				if (!placementContext.containsBreak(bad)) {
					v.add(bad);
					pageBreakNeeded = new LayoutResult(1, placementContext);
				}
				placementContext.restore();
				return pageBreakNeeded;
			}
			
			placementContext.restore();
			
		}

		// count the table header element only
		BlockBox td = getFirstBodyRow();
		// Keeps the repeated header together with the first line of the first body row when that
		// row cannot be split.
		if (td != null && td.isUnbreakable()) {
			int rowHeight = getHeaderHeight(true);
			if (rowHeight > 0 && td != null) {
				int cellHeight = rowHeight + td.getFirstLineHeight() + getVerticalSpacing();

				placementContext.pushOffset(offset);

				float stop = placementContext.getPositionY();
				
				// If header plus first line do not fit, the whole block moves when it fits on a
				// page; otherwise a header taller than four fifths of the page, 800 px on a 1000
				// px page, gets a break inside at the remaining space.
				if (stop + cellHeight >= nbOfDataStructsReserved + medianAvailable) {
					
					if (cellHeight < placementContext.getPageHeight()) {
						v.add(createBreak(true, 0));

						placementContext.restore();
						
						return new LayoutResult(1, placementContext);
					}
					if ( rowHeight > placementContext.getPageHeight() * 4.0F / 5.0F ) { 
						v.add(createBreak(true,
								(int) (nbOfDataStructsReserved
										+ medianAvailable - stop)));

						placementContext.restore();
						
						return new LayoutResult(1, placementContext);
					} 
				}
			
				placementContext.restore();
				
			}
		}

		// The first caption that needs a break ends the search.
		if (captions != null) {
			Iterator<CaptionRenderer> i = captions.iterator();
			while (i.hasNext()) {
				placementContext.save();
				CaptionRenderer caption = i.next();
				pageBreakNeeded = caption.findBreaks(v, nbOfDataStructsReserved, medianAvailable);
				if (pageBreakNeeded != LayoutResult.DONE) {
					return pageBreakNeeded;
				}
			}
		}

		// Sections are checked in order and the first one needing a break ends the search after
		// both pushed levels are restored; DONE is returned when none does.
		placementContext.pushOffset(offset);
		placementContext.pushOffset( new Point(0, getVerticalSpacing()));

		// and process all rows, too
		if (header != null) {
			placementContext.save();
			pageBreakNeeded = header.findBreaks(v, nbOfDataStructsReserved, medianAvailable);
			if (pageBreakNeeded != LayoutResult.DONE) {
				placementContext.restore();
				placementContext.restore();
				return pageBreakNeeded;
			}
		}

		if (bodies != null) {
			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				placementContext.save();
				RowRenderer row = i.next();

				pageBreakNeeded = row.findBreaks(v, nbOfDataStructsReserved, medianAvailable);
				if (pageBreakNeeded != LayoutResult.DONE) {
					// if table needs new page, we will stop at this point
					placementContext.restore();
					placementContext.restore();
					return pageBreakNeeded;
				}
			}
		}

		if (footer != null) {
			placementContext.save();
			pageBreakNeeded = footer.findBreaks(v, nbOfDataStructsReserved, medianAvailable);
			if (pageBreakNeeded != LayoutResult.DONE) {
				// if table needs new page, we will stop at this point
				placementContext.restore();
				placementContext.restore();
				return pageBreakNeeded;
			}
		}

		placementContext.restore();
		placementContext.restore();
		return pageBreakNeeded;

	}

	/**
	 * Runs each section's finishLayout relative to the table's offset, in header, body, footer
	 * order.
	 */
	public void finishSections(LayoutContext rt) throws IOException {
		rt.pushOffset(offset);
		if (header != null)
			header.finishLayout(rt);
		if (bodies != null) {
			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				RowRenderer row = i.next();
				row.finishLayout(rt);
			}
		}
		if (footer != null)
			footer.finishLayout(rt);

		rt.restore();
	}

	/**
	 * Adds up the vertical offsets of all ancestors.
	 */
	@Override
	public int getAbsoluteY() throws IOException {
		// Each level adds the positioning origin, its own offset and the vertical spacing; the
		// root returns only its own offset.
		if (getParent() != null) {
			int tweak = (positioning != null ? (int) positioning.origin.getY()
					: 0);
			return tweak + (offset != null ? (int) offset.getY() : 0)
					+ getVerticalSpacing()
					+ getParent().getAbsoluteY();
		}
		return (int) offset.getY();
	}

	/**
	 * Adds up the horizontal offsets of all ancestors.
	 */
	@Override
	public int getAbsoluteX() throws IOException {
		if (getParent() != null) {
			int tweak = (positioning != null ? (int) positioning.origin.getX()
					: 0);
			return tweak + (offset != null ? (int) offset.getX() : 0)
					+ getHorizontalSpacing()
					+ getParent().getAbsoluteX();
		}
		return (int) offset.getX();
	}

	/**
	 * Only one section receives the surplus: the first body, else the header, else the footer. The
	 * return value is what that section did not absorb; a zero or negative surplus comes back
	 * unchanged.
	 */
	int distributeExtraHeight(int overhead, LayoutContext rt) throws IOException {
		if(overhead <= 0) {
			return overhead;
		}
		if (bodies != null && bodies.size() > 0) {
			overhead -= bodies.get(0).distributeHeight(overhead);
		} else if (header != null) {
			overhead -= header.distributeHeight(overhead);
		} else if (footer != null) {
			overhead -= footer.distributeHeight(overhead);
		}
		return overhead;
	}

	@Override
	public boolean isTableBox() {
		return true;
	}
	
	private void applyWidth(int availableAsInitiallyWidth)
			throws IOException {
		// Widths above 16383 count as unbounded in resolveWidth and fitHorizontally.
		float availableValidatedWidth = availableAsInitiallyWidth;
		boolean changed = false;
		
		Length widthSpec = element.getWidth();
		// Boxes for elements other than TABLE or TOC simply fill the available width.
		if (element.getTag() != Tag.TABLE && element.getTag() != Tag.TOC) {
			setContentWidth((int) availableValidatedWidth);
		} else {
			// A width that resolves to zero or less counts as absent.
			int w2 = resolveWidth(widthSpec, availableValidatedWidth);
			if (w2 > 0) {
				setContentWidth(w2);
			} else {
				// Shrink-to-fit: columns plus overhead, at least the minimum width, plus collapsed
				// border widths, capped by the space left after margins; 600 available, 300 of
				// columns, overhead 10, minimum 200 and borders 1+1 give 312.
				int maxAvailableWidth = Math.max(0, availableAsInitiallyWidth
						- (getMarginLeft() + getMarginRight()));
				setContentWidth(Math.min(maxAvailableWidth, getMinimumWidth()));
				int minimumWidth = getMinimumWidth();
				setContentWidth(Math.min(maxAvailableWidth, Math.max(layout.getColumnsWidth() + getHorizontalOverhead(), minimumWidth) + borderLeft + borderRight));
			}
		}
		changed |= getWidthSpec().isPercent();
		
		
		Length maxWidthSpec = getMaxWidthSpec();
		// A resolved max-width caps the width already chosen.
		if (maxWidthSpec.isSpecified() && !maxWidthSpec.isNone()) {
			int w2 = resolveWidth(maxWidthSpec, availableValidatedWidth);
			if (w2 > 0) {
				setContentWidth(Math.min((int) getAvailableContentWidth(), w2));
			}
		}
		changed |= maxWidthSpec.isPercent();
		
		Length minWidthSpec = getMinWidthSpec();
		// A resolved min-width raises it.
		if (minWidthSpec.isSpecified() && !minWidthSpec.isNone()) {
			int w2 = resolveWidth(minWidthSpec, availableValidatedWidth);
			if (w2 > 0) {
				setContentWidth(Math.max((int) getAvailableContentWidth(), w2));
			}
		}
		changed |= minWidthSpec.isPercent();
		
		// With percentage widths, enclosing cells are flagged as changed; the walk stops at the
		// first cell already flagged or at a box without an element.
		if (changed) {
			Box parent = getParent();
			while (parent != null && parent.element != null) {
				if (parent instanceof TableCellBox) {
					if (((TableCellBox)parent).widthChanged)
						break;						
					else
						((TableCellBox)parent).widthChanged = true;
				}
				parent = parent.getParent();
			}
		}
		
		fitHorizontally(availableValidatedWidth);
		
	}

	
	/**
	 * Auto margins are removed from the outer width and zeroed before fit places the box; an
	 * unbounded width is passed as 0.
	 */
	private void fitHorizontally(float availableValidatedWidth) throws IOException {
		LayoutBox plainParent = getPlainParent();
		
		if (getElement().getStyle().getMarginLeft().isAuto()) {
			outerWidth -= leftMargin;
			leftMargin = 0;
		}
		if (getElement().getStyle().getMarginRight().isAuto()) {
			outerWidth -= rightMargin;
			rightMargin = 0;			
		}
		FitResult res = fit(plainParent, (availableValidatedWidth > 16383.0F ? 0.0F : availableValidatedWidth), getAvailableContentWidth());
		setX(res.x);
		setY(res.y);
		
	}

	/**
	 * Callers treat a result of zero or less as "no width given".
	 */
	int resolveWidth(Length w, float availableValidatedWidth) throws IOException {
		// a percentage of an unbounded width is ignored
		if (w.isSpecified() && w.isPercent() && availableValidatedWidth > 16383.0F) {
			return 0;
		}
		return w.resolve(availableValidatedWidth, element);
	}

	/**
	 * @return The offset computed while laying out the page
	 * @throws IOException
	 */
	@Override
	public int getBaselineOffset() throws IOException {
		// Difference between the baseline stored by layout and the current one; 0 without
		// positioning.
		return (positioning == null ? 0
				: positioning.baseline - getBaseline(null));
	}

	/**
	 * Paints the borders of the table.
	 */
	@Override
	protected void paintBorders(PaintContext graphics) throws IOException {
		
		if (! hasDecoration())
			return;
		
		// Widths are indexed left, top, right, bottom, but the style strings below are left,
		// right, top, bottom; styleArray2 pairs with bArray1 and styleArray1 with bArray2.
		float bArray0 = getBorderLeftWidth();
		float bArray1 = getBorderTopWidth();
		float bArray2 = getBorderRightWidth();
		float bArray3 = getBorderBottomWidth();
		
		String styleArray0 = element.getStyle().getString("border-left-style", "none");
		String styleArray1 = element.getStyle().getString("border-right-style", "none");
		String styleArray2 = element.getStyle().getString("border-top-style", "none");
		String styleArray3 = element.getStyle().getString("border-bottom-style", "none");

		// A side with auto width and any style keyword counts as 1 px.
		if (element.getBorderWidths().left.isAuto()) {
			if (element.getStyle().getKeyword("border-left-style") != null) {
				bArray0 = 1;
			}
		}
		if (element.getBorderWidths().top.isAuto()) {
			if (element.getStyle().getKeyword("border-top-style") != null) {
				bArray1 = 1;
			}
		}
		if (element.getBorderWidths().right.isAuto()) {
			if (element.getStyle().getKeyword("border-right-style") != null) {
				bArray2 = 1;
			}
		}						
		if (element.getBorderWidths().bottom.isAuto()) {
			if (element.getStyle().getKeyword("border-bottom-style") != null) {
				bArray3 = 1;
			}
		}
		// A side with style none is not drawn at all.
		if ("none".equals(styleArray0)) {
			bArray0 = 0;
		}
		if ("none".equals(styleArray2)) {
			bArray1 = 0;
		}
		if ("none".equals(styleArray1)) {
			bArray2 = 0;
		}
		if ("none".equals(styleArray3)) {
			bArray3 = 0;
		}
		
		// Pass -1 is the separate model and draws every side with a width. Pass 0 is the first
		// collapsed pass: it records the four widths in the context and draws only 1 px sides. Any
		// other pass draws the sides whose width equals the pass; left 3 with others 1 draws three
		// sides in pass 0 and the left in pass 3.
		boolean dLeft = false, dRight = false, dTop = false, dBottom = false;
		if (graphics.borderPass == 0) {
			if (graphics.borderWidths == null) {
				graphics.borderWidths = new HashSet<>();
			}
			graphics.borderWidths.add(new Float(bArray1));
			graphics.borderWidths.add(new Float(bArray3));
			graphics.borderWidths.add(new Float(bArray0));
			graphics.borderWidths.add(new Float(bArray2));

			dLeft = bArray0 == 1;
			dTop = bArray1 == 1;
			dRight = bArray2 == 1;
			dBottom = bArray3 == 1;
		} else if (graphics.borderPass == -1) {
			dLeft = bArray0 > 0;
			dTop = bArray1 > 0;
			dRight = bArray2 > 0;
			dBottom = bArray3 > 0;
		}

		if (graphics.borderPass == bArray0 && bArray0 > 0) {
			dLeft = true;
		}
		if (graphics.borderPass == bArray2 && bArray2 > 0) {
			dRight = true;
		}
		if (graphics.borderPass == bArray1 && bArray1 > 0) {
			dTop = true;
		}
		if (graphics.borderPass == bArray3 && bArray3 > 0) {
			dBottom = true;
		}	

		if (!dLeft && !dRight && !dTop && !dBottom) {
			return;
		}

		// Four x edges: outer and inner edge of the left border, inner and outer edge of the
		// right; yArray does the same for top and bottom. In the collapsed model each border
		// straddles the edge, the larger half outside: a 3 px left border spans x-2 to x+1.
		int xArray[] = new int[4];
		int yArray[] = new int[4];

		Point origin = graphics.getOffset();

		int x = (int) origin.getX();
		int y = (int) origin.getY();

		// Fixed fallback colours handed to getStyleColor.
		RgbColor bgColorDot = new RgbColor(0xECE9D8);
		RgbColor defaultBlackDot = new RgbColor(0xACA899);
		RgbColor initialColor = defaultBlackDot;
		RgbColor color = graphics.getColor();

		
		// Holds the horizontal extent (inner width, plus 1 when collapsed); bufferWidth below
		// holds the vertical extent.
		int bufferHeight = (int)innerWidth + (isBorderCollapse()?1:0);
		
		int bufferWidth = containerHeight;
		
		// left / right
		xArray[0] = x - getPaddingLeft()
				- (int) (isBorderCollapse() ? (bArray0 + 1) / 2 : bArray0);
		xArray[1] = x - getPaddingLeft() + (int) (isBorderCollapse() ? bArray0 / 2 : 0);
		xArray[2] = x + bufferHeight + getPaddingRight()
				- (int) (isBorderCollapse() ? (bArray2 + 1) / 2 : 0);
		xArray[3] = x + bufferHeight + getPaddingRight()
				+ (int) (isBorderCollapse() ? bArray2 / 2 : bArray2);

		// top / bottom
		yArray[0] = y - getPaddingTop()
				- (int) (isBorderCollapse() ? (bArray1 + 1) / 2 : bArray1);
		yArray[1] = y - getPaddingTop() + (int) (isBorderCollapse() ? bArray1 / 2 : 0);
		yArray[2] = y + bufferWidth + getPaddingBottom()
				- (int) (isBorderCollapse() ? (bArray3 + 1) / 2 : 0);
		yArray[3] = y + bufferWidth + getPaddingBottom()
				+ (int) (isBorderCollapse() ? bArray3 / 2 : bArray3);

		
		
		// A top edge above the page is moved down by one pixel.
		if (yArray[0] < 0) {
			yArray[0]++;
			yArray[1]++;
		}

		// page end
		if (!graphics.isContinuous() && yArray[0] >= (graphics.getPageHeight() - 1)) {
			return;
		}
		if (!graphics.isContinuous() && yArray[2] < 0) {
			return;
		}
		// When the bottom runs past the page, both edges are clamped and the bottom side is not
		// drawn; when only the outer edge does, the inner edge is set one border width above it.
		if (graphics.getPageHeight() > 0 && yArray[2] > graphics.getPageHeight()) {
			yArray[3] = (int) (graphics.getPageHeight() - 1);
			yArray[2] = yArray[3];
			dBottom = false;
		} else if (graphics.getPageHeight() > 0 && yArray[3] > graphics.getPageHeight()) {
			yArray[3] = (int) (graphics.getPageHeight() - 1);
			yArray[2] = yArray[3] - (int)bArray3;
		}

		// Null radii mean square corners.
		int radii[][] = getRadii(bufferHeight + getPaddingLeft() + getPaddingRight(),
				bufferWidth + getPaddingTop() + getPaddingBottom());

		// Each side's style colour falls back to the previous side's colour, starting from the
		// left.
		RgbColor leftStyleColor = getStyleColor(defaultBlackDot, bgColorDot, initialColor, "border-left-style",
				styleArray0);
		RgbColor thisLeftColor = element.getStyle().getBorderColor("border-left-color",
				leftStyleColor);
		RgbColor rightStyleColor = getStyleColor(defaultBlackDot, bgColorDot, leftStyleColor, "border-right-style",
                  styleArray1);
		RgbColor thisRightColor = element.getStyle().getBorderColor("border-right-color",
                           rightStyleColor);
		RgbColor topStyleColor = getStyleColor(defaultBlackDot, bgColorDot, rightStyleColor, "border-top-style",
                            styleArray2);
		RgbColor thisTopColor = element.getStyle().getBorderColor("border-top-color",
				topStyleColor);
		RgbColor bottomStyleColor = getStyleColor(defaultBlackDot, bgColorDot, topStyleColor, "border-bottom-style",
                            styleArray3);
		RgbColor thisBottomColor = element.getStyle().getBorderColor("border-bottom-color",
				bottomStyleColor);
		float initialStrokeWeight = graphics.getStrokeWidth();

		boolean restoreClip = isTagged(graphics);
		if (restoreClip) {
			graphics.beginStructure(getTagName(graphics), innerWidth, bufferWidth, getStructureParent(), null);
		}
		
		boolean btwFlag = false;

		// When all four sides are drawn with equal colour, style and width, one rectangle replaces
		// four separate sides.
		if (dLeft && dRight && dTop && dBottom
				&& (thisLeftColor.equals(thisRightColor))
				&& (thisLeftColor.equals(thisTopColor))
				&& (thisLeftColor.equals(thisBottomColor)) 
				&& (styleArray0 == styleArray1)
				&& (styleArray0 == styleArray2)
				&& (styleArray0 == styleArray3)
				&& (bArray0 == bArray2)
				&& (bArray0 == bArray1)
				&& (bArray0 == bArray3)
				) {
			if (thisLeftColor != null) {
				graphics.setColor(thisLeftColor);
			}
			graphics.setStroke(new BasicStroke(bArray0));
			graphics.setDash("dotted".equals(styleArray0),
					"dashed".equals(styleArray0));
			int x2 = xArray[0];
			int y2 = yArray[0];
			if (radii != null) {
				// A double border is drawn as two 1 px outlines, one at the inner and one at the
				// outer edge with radii adjusted by half the widths.
				if (!"double".equals(styleArray0)) {
					graphics.drawRoundedRect(x2, y2, xArray[2] - x2, yArray[2] - y2, radii[0], radii[1], false);
				} else {
					graphics.setStroke(new BasicStroke(1.0F));
					int[][] innerRadii = shrinkRadii(radii, -bArray0 / 2, -bArray1 / 2, -bArray2 / 2, -bArray3 / 2);
					graphics.drawRoundedRect(xArray[1], yArray[1], xArray[2] - xArray[1], yArray[2] - yArray[1],
							innerRadii[0], innerRadii[1], true);
					int[][] outerRadii = shrinkRadii(radii, (bArray0 + 1) / 2, (bArray1 + 1) / 2, (bArray2 + 1) / 2,
							(bArray3 + 1) / 2);
					graphics.drawRoundedRect(xArray[0], yArray[0], xArray[3] - xArray[0], yArray[3] - yArray[0],
							outerRadii[0], outerRadii[1], true);
				}
				btwFlag = true;
			} else if (!"dotted".equals(styleArray0) && !"dashed".equals(styleArray0)) {
				graphics.drawRect((double) x2, (double) y2, (double) (xArray[2] - x2),
						(double) (yArray[2] - y2 - (isSplitBottom() && bArray3 % 2.0F != 0.0F ? 1 : 0)));
				btwFlag = true;
			}
		}

		if (!btwFlag) {
		
		if (dLeft) { //left
			if (radii == null) {
				graphics.setStroke(new BasicStroke(1.0F));
				paintLeftBorder(xArray, yArray, graphics, thisLeftColor, styleArray0);
			} else {
				if (thisLeftColor != null) {
					graphics.setColor(thisLeftColor);
				}
				// The side code is 4, or when the top or bottom width is zero, 411 minus 1 for no
				// top and minus 10 for no bottom; both zero give 400.
				int sideCode = 4;
				if (bArray1 == 0 || bArray3 == 0) {
					sideCode = 411 - (bArray1 == 0 ? 1 : 0) - (bArray3 == 0 ? 10 : 0);
				}
				if (!"double".equals(styleArray0)) {
					graphics.setStroke(new BasicStroke(bArray0));
					graphics.setDash("dotted".equals(styleArray0), "dashed".equals(styleArray0));
					// Width and height are measured between border midlines: the outer extent
					// minus half of each border.
					graphics.drawRoundedSide(xArray[0], yArray[0],
							xArray[3] - xArray[0] - (xArray[1] - xArray[0]) / 2 - (xArray[3] - xArray[2]) / 2,
							yArray[3] - yArray[0] - (yArray[1] - yArray[0]) / 2 - (yArray[3] - yArray[2]) / 2, sideCode,
							(xArray[1] - xArray[0]) / 2, (yArray[1] - yArray[0]) / 2, radii[0], radii[1], (int) bArray1,
							(int) bArray3, "double".equals(styleArray0));
				} else {
					graphics.setStroke(new BasicStroke(1.0F));
					int[][] innerRadii = shrinkRadii(radii, -bArray0 / 2, -bArray1 / 2, -bArray2 / 2, -bArray3 / 2);
					graphics.drawRoundedSide(xArray[1], yArray[1], xArray[2] - xArray[1], yArray[2] - yArray[1],
							sideCode, 0.0, 0.0, innerRadii[0], innerRadii[1], (int) bArray1, (int) bArray3, true);
					int[][] outerRadii = shrinkRadii(radii, (bArray0 + 1) / 2, (bArray1 + 1) / 2, (bArray2 + 1) / 2,
							(bArray3 + 1) / 2);
					graphics.drawRoundedSide(xArray[0], yArray[0], xArray[3] - xArray[0], yArray[3] - yArray[0],
							sideCode, 0.0, 0.0, outerRadii[0], outerRadii[1], (int) bArray1, (int) bArray3, true);
				}
			}
		}
		if (dRight) { //right
			if (radii == null) {
				graphics.setStroke(new BasicStroke(1.0F));
				paintRightBorder(xArray, yArray, graphics, thisRightColor, styleArray1);
			} else {
				if (thisRightColor != null) {
					graphics.setColor(thisRightColor);
				}
				// As for the left side, but from 211, minus 1 for no bottom and minus 10 for no
				// top.
				int sideCode = 2;
				if (bArray1 == 0 || bArray3 == 0) {
					sideCode = 211 - (bArray3 == 0 ? 1 : 0) - (bArray1 == 0 ? 10 : 0);
				}
				if (!"double".equals(styleArray1)) {
					graphics.setStroke(new BasicStroke(bArray2));
					graphics.setDash("dotted".equals(styleArray1), "dashed".equals(styleArray1));
					graphics.drawRoundedSide(xArray[0], yArray[0],
							xArray[3] - xArray[0] - (xArray[1] - xArray[0]) / 2 - (xArray[3] - xArray[2]) / 2,
							yArray[3] - yArray[0] - (yArray[1] - yArray[0]) / 2 - (yArray[3] - yArray[2]) / 2, sideCode,
							(xArray[1] - xArray[0]) / 2, (yArray[1] - yArray[0]) / 2, radii[0], radii[1], (int) bArray1,
							(int) bArray3, "double".equals(styleArray1));
				} else {
					graphics.setStroke(new BasicStroke(1.0F));
					int[][] innerRadii = shrinkRadii(radii, -bArray0 / 2, -bArray1 / 2, -bArray2 / 2, -bArray3 / 2);
					graphics.drawRoundedSide(xArray[1], yArray[1], xArray[2] - xArray[1], yArray[2] - yArray[1],
							sideCode, 0.0, 0.0, innerRadii[0], innerRadii[1], (int) bArray1, (int) bArray3, true);
					int[][] outerRadii = shrinkRadii(radii, (bArray0 + 1) / 2, (bArray1 + 1) / 2, (bArray2 + 1) / 2,
							(bArray3 + 1) / 2);
					graphics.drawRoundedSide(xArray[0], yArray[0], xArray[3] - xArray[0], yArray[3] - yArray[0],
							sideCode, 0.0, 0.0, outerRadii[0], outerRadii[1], (int) bArray1, (int) bArray3, true);
				}
			}
		}
		if (dTop) { //top
			if (radii == null) {
				graphics.setStroke(new BasicStroke(1.0F));
				paintTopBorder(xArray, yArray, graphics, thisTopColor, styleArray2);
			} else {
				if (thisTopColor != null) {
					graphics.setColor(thisTopColor);
				}
				if (!"double".equals(styleArray2)) {
					graphics.setStroke(new BasicStroke(bArray1));
					graphics.setDash("dotted".equals(styleArray2), "dashed".equals(styleArray2));
					graphics.drawRoundedSide(xArray[0], yArray[0],
							xArray[3] - xArray[0] - (xArray[1] - xArray[0]) / 2 - (xArray[3] - xArray[2]) / 2,
							yArray[3] - yArray[0] - (yArray[1] - yArray[0]) / 2 - (yArray[3] - yArray[2]) / 2, 1,
							(xArray[1] - xArray[0]) / 2, (yArray[1] - yArray[0]) / 2, radii[0], radii[1], (int) bArray1,
							(int) bArray3, "double".equals(styleArray2));
				} else {
					graphics.setStroke(new BasicStroke(1.0F));
					int[][] innerRadii = shrinkRadii(radii, -bArray0 / 2, -bArray1 / 2, -bArray2 / 2, -bArray3 / 2);
					graphics.drawRoundedSide(xArray[1], yArray[1], xArray[2] - xArray[1], yArray[2] - yArray[1], 1,
							0.0, 0.0, innerRadii[0], innerRadii[1], (int) bArray1, (int) bArray3, true);
					int[][] outerRadii = shrinkRadii(radii, (bArray0 + 1) / 2, (bArray1 + 1) / 2, (bArray2 + 1) / 2,
							(bArray3 + 1) / 2);
					graphics.drawRoundedSide(xArray[0], yArray[0], xArray[3] - xArray[0], yArray[3] - yArray[0], 1,
							0.0, 0.0, outerRadii[0], outerRadii[1], (int) bArray1, (int) bArray3, false);
				}
			}
		}

		if (dBottom) { //bottom
			if (radii == null) {
				graphics.setStroke(new BasicStroke(1.0F));
				paintBottomBorder(xArray, yArray, graphics, thisBottomColor, styleArray3);
			} else {
				if (thisBottomColor != null) {
					graphics.setColor(thisBottomColor);
				}
				if (!"double".equals(styleArray3)) {
					graphics.setStroke(new BasicStroke(bArray3));
					graphics.setDash("dotted".equals(styleArray3), "dashed".equals(styleArray3));
					graphics.drawRoundedSide(xArray[0], yArray[0],
							xArray[3] - xArray[0] - (xArray[1] - xArray[0]) / 2 - (xArray[3] - xArray[2]) / 2,
							yArray[3] - yArray[0] - (yArray[1] - yArray[0]) / 2 - (yArray[3] - yArray[2]) / 2, 3,
							(xArray[1] - xArray[0]) / 2, (yArray[1] - yArray[0]) / 2, radii[0], radii[1], (int) bArray1,
							(int) bArray3, "double".equals(styleArray3));
				} else {
					graphics.setStroke(new BasicStroke(1.0F));
					int[][] innerRadii = shrinkRadii(radii, -bArray0 / 2, -bArray1 / 2, -bArray2 / 2, -bArray3 / 2);
					graphics.drawRoundedSide(xArray[1], yArray[1], xArray[2] - xArray[1], yArray[2] - yArray[1], 3,
							0.0, 0.0, innerRadii[0], innerRadii[1], (int) bArray1, (int) bArray3, true);
					int[][] outerRadii = shrinkRadii(radii, (bArray0 + 1) / 2, (bArray1 + 1) / 2, (bArray2 + 1) / 2,
							(bArray3 + 1) / 2);
					graphics.drawRoundedSide(xArray[0], yArray[0], xArray[3] - xArray[0], yArray[3] - yArray[0], 3,
							0.0, 0.0, outerRadii[0], outerRadii[1], (int) bArray1, (int) bArray3, true);
				}
			}
		}
		}
		// Stroke, dash and colour are put back so later painting is unaffected.
		graphics.setStroke(new BasicStroke(initialStrokeWeight)); // restore old stroke
		graphics.setDash(false, false);
		graphics.setColor(color);

		if (restoreClip) {
			graphics.endStructure();
		}

	}
	
	@Override
	public boolean isBlank() throws IOException {
		
		PaintContext context = (PaintContext) getContext();
		context.save();

		// Stays true only while no visible part has been found.
		boolean truth = true;

		// must be skipped?
		if (innerWidth < 1 && containerHeight < 1)
			return true;
		
		if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
			return true;
		}
		
		// Same offsets as paint, so the visibility tests use the painted position.
		context.pushOffset(new Point(horizontalOffset, getBaselineOffset()));

		// Boxes entirely above or below the page count as blank.
		if (!context.isContinuous() && context.getTranslateY() + getHeight() < 0) {
			context.restore();
			return true;
		}

		if (!context.isContinuous() && (context.getTranslateY() + 1) > context.getPageHeight()) {
			context.restore();
			return true;
		}
		
		// Any border or other decoration makes the table visible.
		if ( hasDecoration() ) {
			context.restore();
			return false;
		}
		
		context.pushOffset(offset);

		boolean clipped = applyClip(context);
		
		// A background colour with non-zero alpha or any background image makes it visible.
		RgbColor bgc = element.getStyle().getColor("background-color", (RgbColor) null);
		if (bgc != null && bgc.alpha > 0) {
			context.restore();
			context.restore();
			return false;
		}

        Object bgi = element.getStyle().getValue("background-image");
		if (bgi != null) {
			context.restore();
			context.restore();
			return false;
		}
		
		// Top captions are tested relative to the outer box, stacked from the top margin.
		if (captions != null) {
			context.restore();
			float y = getMarginTop();
			Iterator<CaptionRenderer> i = captions.iterator();
			while (i.hasNext()) {
				CaptionRenderer caption = i.next();
				if (caption.isBottom()) {
					continue;
				}

				context.pushOffset( new Point(getMarginLeft()
						+ borderLeft, y));
				
				if ( !caption.isBlank() ) {
					context.restore();
					truth = false;
					break;
				}
				context.restore();
				y += caption.getHeight();
			}
			context.pushOffset(offset);
		}
		
		// start rows
		float x = getHorizontalSpacing();
		float y = getVerticalSpacing();
		context.pushOffset(new Point(x, y));

		if (truth && header != null) {
			truth = header.isBlank();
		}

		// The first non-blank body ends the search.
		done: if (truth && bodies != null) {

			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				if (!i.next().isBlank()) {
					truth = false;
					break done;
				}
			}
		}

		if (truth && footer != null)
			truth = footer.isBlank();
			
		
		context.restore();

		context.restore();

		// Bottom captions start at the table height minus their total height and the bottom
		// margin.
		if (captions != null) {
			int capy = getHeight() - captionHeight - getMarginBottom();
			Iterator<CaptionRenderer> i = captions.iterator();

			while (i.hasNext()) {
				CaptionRenderer caption = i.next();
				if (caption.isBottom()) {

					context.pushOffset(new Point(getMarginLeft()
							+ borderLeft, capy));
					if ( !caption.isBlank() ) {
						context.restore();
						truth = false;
						break;
					}
					context.restore();
					capy += caption.getHeight();
				}
			}

		}		
			
		if (clipped)
			restoreClip(context);			
			
		context.restore();
		return truth;
		
	}
		 
	/**
	 * Paints the table. In the collapsed border model the borders of the sections
	 * are painted in additional passes, one for each border width.
	 */
	@Override
	public LayoutResult paint() throws IOException {
		PaintContext context = (PaintContext) getContext();
		LayoutResult result = LayoutResult.DONE;
		
		if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
			return result;
		}
		
		// continue only if some bottom element is (partly) visible
		if (context.getTranslateY() + getHeight() < 0)
			return result;
		// do not process elements below page's boundary
		if (!context.isContinuous() && (context.getTranslateY() + 1) > context.getPageHeight()) {
			return result;
		}

		context.pushOffset( new Point(horizontalOffset, getBaselineOffset()));
		
		context.pushOffset(offset);

		boolean clipped = applyClip(context);
		
		// Opacity below 1 is pushed here and popped at the end.
		float opacity = element.getStyle().getFloat("opacity", 1F);
		if (opacity < 1) {
			context.pushOpacity(opacity);
		}

		paintBackground(context);

		// The border state of an enclosing table is saved and restored at the end, so a nested
		// table does not disturb the outer passes.
		HashSet oldBorderWidths = context.borderWidths;
		float oldBorderPass = context.borderPass;
		// In the collapsed model a fresh width set collects widths in pass 0; the separate model
		// uses pass -1 and paints its own borders now.
		if (isBorderCollapse()) {
			context.borderWidths = new HashSet<>();
			context.borderPass = 0;
		} else {
			context.borderPass = -1;
		}
		if (!isBorderCollapse()) {
			paintBorders(context);
		}
		
		if (isTagged(context)) {
			
			if (element.getTag() == Tag.TOC) {
				context.beginTocStructure(false, -1, -1, getTagName(context), getOuterWidth(), getHeight(), getStructureParent(), "TOC");
			} else {
				context.beginBlockStructure( null, false, getOuterWidth(), getHeight(),
						0, 0, 0, 0, getTagName(context), getStructureParent(), null);
			}
		}
 

		// captions first
		if (captions != null) {
			// Top captions are painted relative to the outer box, then the content offset is
			// pushed again.
			context.restore();
			float captionY = getMarginTop();
			Iterator<CaptionRenderer> i = captions.iterator();
			while (i.hasNext()) {
				CaptionRenderer caption = i.next();
				if (caption.isBottom()) {

					continue;
				}

				context.pushOffset( new Point(getMarginLeft()
						+ borderLeft, captionY));
				LayoutResult captionResult = caption.paint();

				if (captionResult != LayoutResult.DONE
						&& result == LayoutResult.DONE) {
					result = captionResult;
					break;
				}

				context.restore();
				captionY += caption.getHeight();
			}
			context.pushOffset( offset);
		}

		// then rows
		float x = getHorizontalSpacing();
		float y = getVerticalSpacing();
		Point headerOffset = new Point(x, y);
		context.pushOffset( headerOffset);

		// A header taller than four fifths of the page is not repeated.
		int headerHeight = getHeaderHeight(true);
		if (headerHeight > context.getPageHeight() * 4.0F / 5.0F) {
			headerHeight = 0;
		}
		
		float positionAfterHeader = -1;
		// When the header's normal place is above the page, the first body row below the header
		// band is searched and the header is painted just above it. With a 30 px header, spacing 2
		// and an unbreakable row at 40, positionAfterHeader is 10. A breakable row sets -2 and the
		// header is not repeated.
		if (headerHeight > getVerticalSpacing()) {
			float headerY = context.getOffset().getY();
			if (headerY < 0) {
				int aboveY = 0;
				int belowY = 0;
				if (bodies != null) {

					Iterator<RowRenderer> i = bodies.iterator();
					while (i.hasNext()) {
						RowRenderer row = i.next();
						context.pushOffset(row.offset);

						for (int j = 0; j < row.getRowCount(); j++) {
							BlockBox cell = row.rows.get(j);
							context.pushOffset(cell.offset);
							float cellY = context.getOffset().getY();
							context.restore();
							if (cellY >= headerHeight + getVerticalSpacing()) {
								if (cell.overflow < 0) {
									positionAfterHeader = cellY - headerHeight;
								} else {
									// When the row has overflow, the position is derived from the
									// previous row's height and overflow instead.
									positionAfterHeader = cellY - aboveY + belowY
											- headerHeight + 1;	
								}
								if (!cell.isUnbreakable())
									positionAfterHeader = -2;
								break;
							}
							aboveY = cell.getOuterHeight();
							belowY = cell.overflow;
						}
						context.restore();
						if (positionAfterHeader >= 0) 
							break;
					}
				}

				if (footer != null && positionAfterHeader < 0) {
					context.pushOffset(footer.offset);
					for (int j = 0; j < footer.getRowCount(); j++) {
						BlockBox cell = footer.rows.get(j);
						context.pushOffset(cell.offset);
						context.restore();
						aboveY = cell.getOuterHeight();
						belowY = cell.overflow;
					}
					context.restore();
				}

				if (positionAfterHeader >= 0) {
					// Moves the header from headerY to positionAfterHeader.
					context.pushOffset(new Point(0, positionAfterHeader - headerY));
					header.paint(); // no clip for the header
					context.restore();
				}
			}
		}

		// The header is painted in place only when it was not repeated.
		if (result == LayoutResult.DONE
				&& header != null && positionAfterHeader < 0) {
			LayoutResult headerResult = header.paint();
			if (headerResult != LayoutResult.DONE) {
				result = headerResult;
			}
		}

		// For -2 an empty header structure is still emitted.
		if (positionAfterHeader < -1) {
			context.beginSectionStructure( getStructureType(header), getTagName(context), getOuterWidth(), 1, getStructureParent(), null);
			context.endSectionStructure();
		}
		
		// Stays true when there are no bodies or when the first body does not finish, and then an
		// empty body structure is emitted.
		boolean cleanBodyWanted = true;
		if (result == LayoutResult.DONE
				&& bodies != null) {

			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				LayoutResult bodyResult = i.next().paint();
				if (bodyResult != LayoutResult.DONE
						&& result != LayoutResult.SKIPPED) { 
					if (result == LayoutResult.DONE) {
						result = bodyResult;
					}
					break;
				}
				cleanBodyWanted = false;
			}
		}

		if (cleanBodyWanted) {
			context.beginSectionStructure( LayoutContext.StructureType.TBody, "Dummy body", getOuterWidth(), 1, getStructureParent(), null);
			context.endSectionStructure();
		}

		if (result == LayoutResult.DONE
				&& footer != null) {
			LayoutResult footerResult = footer.paint();
			if (footerResult != LayoutResult.DONE && result == LayoutResult.DONE) {
				LayoutResult unused = footerResult;
			}
		}

		if (isTagged(context)) {
			if (element.getTag() == Tag.TOC) {
				context.endTocStructure(false);
			} else {
				context.endBlockStructure();
			}
		}
		
		context.restore();	
		
		// Collapsed borders wider than 1 px are painted in further passes, one per width in
		// ascending order, so wider borders are drawn over narrower ones; widths 1, 3 and 2 give
		// passes 2 then 3. A repeated header is painted again in each pass.
		if (isBorderCollapse() && context.borderWidths.size() > 0) {
			List myArray = new ArrayList(context.borderWidths);

			Collections.sort(myArray);
			Iterator i = myArray.iterator();
			while (i.hasNext()) {

				float negativeMargin = (Float) i.next();
				if (negativeMargin > 1) {
					context.borderPass = negativeMargin;
					context.pushOffset( headerOffset);
					if (header != null) {

						header.paint();
					}

					if (bodies != null) {
						Iterator<RowRenderer> j = bodies.iterator();
						while (j.hasNext()) {
							j.next().paint();
						}
					}

					if (footer != null) {

						footer.paint();
					}

					if (positionAfterHeader >= 0 && headerHeight > 0) {
						float moveUp = context.getOffset().getY();
						if (moveUp < 0) {
							context
									.pushOffset(new Point(0,
											-(moveUp + 1)));
							header.paint();
							context.restore();
						}
					}

					context.restore();
				}

			}
		}

		context.borderWidths = oldBorderWidths;
		context.borderPass = oldBorderPass;


		context.restore();

		if (captions != null) {
			
			// Bottom captions are placed from the table height minus captionHeight and the bottom
			// margin.
			int capy = getHeight() - captionHeight - getMarginBottom();
			Iterator<CaptionRenderer> i = captions.iterator();

			while (i.hasNext()) {
				CaptionRenderer caption = i.next();
				if (caption.isBottom()) {

					context
							.pushOffset(new Point(
									getMarginLeft() + borderLeft, capy));
					caption.paint();
					context.restore();

					capy += caption.getHeight();
				}
			}
		}

		if (opacity < 1) {
			context.popOpacity();
		}
	
		
		if (clipped)
			restoreClip(context);			
		
		context.restore();
		return LayoutResult.DONE;
	}

	/**
	 * Rebuilds the column references from the column groups. With
	 * {@code trimTrailing} the trailing columns not created from cells are dropped.
	 */
	public void collectColumns(boolean trimTrailing) throws IOException {
		// Without column groups the existing references are left as they are.
		if (rows == null) {
			return;
		}
		if (columnRefs == null) {
			columnRefs = new Vector<>();
		} else {
			columnRefs.clear();
		}
		// Forces getColumnCount to sum the spans again.
		cachedColumnCount = -1;
		for (SpanRenderer group : rows) {
			// A group without columns is given one column built from its source and width.
			if (group.getSpanCount() == 0) {
				group.addChild(new CellRender(group.source, group.getWidthSpec()));
			}
			for (CellRender cell : group.columns) {
				columnRefs.add(new ColumnRef(cell));
			}
		}
		// Trailing declared columns that no cell created are dropped up to the last cell-created
		// one; declared, cell, declared, declared becomes declared, cell.
		if (trimTrailing) {
			for (int i = columnRefs.size() - 1; i >= 0 && !columnRefs.get(i).column.fromCell; i--) {
				columnRefs.remove(i);
			}
		}
	}

	@Override
	public boolean isBorderCollapse() {
		return collapsedBorders;
	}
	
	public float getLastContentWidth() {
		return contentWidth;
	}
	
	public float getInnerWidth() {
		return innerWidth;
	}
	
	@Override
	public void setContentWidth(int width) throws IOException {
		if (width < 0) {
			return;
		}
		outerWidth = width + getMarginLeft() + getMarginRight() + borderLeft + borderRight;
		innerWidth = outerWidth - getHorizontalInsets();
		contentWidth = (width - getHorizontalOverhead() - borderLeft - borderRight);
	}
	
	/**
	 * Adding paddings
	 */
	public void setInnerWidth(int width) throws IOException {
		// Derives outer and content width from the inner width, the reverse of setContentWidth.
		if (width < 0) {
			return;
		}
		innerWidth = width;
		outerWidth = (int) innerWidth + getHorizontalInsets(); 
		contentWidth = outerWidth - getMarginLeft() - getMarginRight() - getHorizontalOverhead() - borderLeft - borderRight;
	}
	
	
	@Override
	public void setOuterWidth(int width) throws IOException {
		outerWidth  =  width;
		innerWidth = outerWidth - getHorizontalInsets();
		contentWidth = outerWidth - getMarginLeft() - getMarginRight() - getHorizontalOverhead() - borderLeft - borderRight;
	}

	@Override
	public float getAvailableContentWidth() throws IOException {
		// Outer width less margins and collapsed border widths.
		return outerWidth - getMarginLeft() - getMarginRight() - borderLeft - borderRight;
	}

	@Override
	protected int getPaddingLeft() throws IOException {
		// Collapsed tables have no padding; isTableBox is always true here, so only the border
		// model decides.
		if (isBorderCollapse() &&
				isTableBox()) {
			return 0;
		}

		return super.getPaddingLeft();
	}

	@Override
	protected int getPaddingRight() throws IOException {
		if (isBorderCollapse() &&
				isTableBox()) {
			return 0;
		}

		return super.getPaddingRight();
	}

	@Override
	protected int getPaddingTop() throws IOException {
		if (isBorderCollapse() &&
				isTableBox()) {
			return 0;
		}

		return super.getPaddingTop();
	}

	@Override
	protected int getPaddingBottom() throws IOException {
		if (isBorderCollapse() &&
				isTableBox()) {
			return 0;
		}

		return super.getPaddingBottom();
	}
	
	@Override
	public float getOuterWidth() {
		return outerWidth;
	}

	@Override
	protected int getMarginTop() throws IOException {
		// The top margin drops to zero for the first child of a container with no top border and
		// no top padding.
		int height = Length.toPixels(((BlockElement) element).getMargins().top,
				containerWidth, element);


		if (container != null && container.isFirstChild(this) && container
				.getBorderTopWidth() ==
				0 && container.getPaddingTop() == 0) {
			height = 0;
		}

		return height;
	}

	@Override
	protected int getMarginBottom() throws IOException {
		int height =
				Length.toPixels(((BlockElement) element).getMargins().bottom, containerWidth, element);

		// The bottom margin drops to zero for the last child of a container with no bottom border
		// and no bottom padding.
		if (container != null && container.isLastChild(this) && container
				.getBorderBottomWidth() ==
				0 && container.getPaddingBottom() == 0) {
			height = 0;
		}

		return height;
	}

	/**
	 * Keeps the widest left border, rounded to nearest; the right variant below truncates. Inner
	 * and content width are refreshed from the new insets.
	 */
	public void addLeftBorder(float left, float bottom) throws IOException {
		borderLeft = Math.max(borderLeft, (int)(left + 0.5f));
		innerWidth = outerWidth - getHorizontalInsets();
		contentWidth = (int)(innerWidth + 0.5f );
	}
	
	public void addRightBorder(float right, float bottom) throws IOException {
		borderRight = Math.max(borderRight, (int)right);
		innerWidth = outerWidth - getHorizontalInsets();
		contentWidth = (int)(innerWidth + 0.5f);
	}


	public void addBorderSpacingLeft(int h, float v) {
		borderSpacingLeft = Math.max(borderSpacingLeft, (int)(h + 0.5f));
	}

	public void addBorderSpacingRight(int h, float v) {
		borderSpacingRight = Math.max(borderSpacingRight, (int)(h + 0.5f));
	}

	/**
	 * The baseline of the first cell of the first row, or the height of the
	 * table if there is no such cell.
	 * @throws IOException 
	 */
	@Override
	public int getBaseline(LayoutContext rt) throws IOException {
		// Row 0 is the first row of the first non-empty section in header, body, footer order.
		BlockBox cell = getRow(0);
		if (cell != null && cell.getCell(0) != null && cell.getChildCount() >= 1) {
			return cell.getCell(0).getBaseline(rt) + getContentY() 
				+ getVerticalSpacing();
		}
		return getHeight();
	}

	@Override
	public float getHorizontalOffset() {
		return horizontalOffset;
	}

	@Override
	public int getHeight() throws IOException {
		// Includes the top and bottom captions and subtracts one; a base of 100 with 20 of
		// captions gives 119.
		return super.getHeight() + positionedHeight + captionHeight - 1;
	}

	
	@Override
	public void setHorizontalOffset(float x) {
		horizontalOffset = x;
	}

	@Override
	public int getHorizontalInsets() throws IOException {
		// Collapsed: margins, half of each outer border rounded up, and the collapsed border
		// widths; 3 px outer borders and 1 px collapsed borders give margins + 2+2 + 1+1.
		if (isBorderCollapse()) {
			return getMarginLeft() + getMarginRight() 
					+ (getBorderLeftWidth() + 1) / 2 + (getBorderRightWidth() + 1) / 2
					+ borderLeft + borderRight;				
		}
		return getBorderLeftWidth() + getBorderRightWidth() + getPaddingLeft() + getPaddingRight() +
				getMarginLeft() + getMarginRight();
	}

	@Override
	protected int getVerticalInsets() throws IOException {
		if (isBorderCollapse()) {
			// Collapsed: half the top border rounded up, half the bottom rounded down, both border
			// spacings, margins and one extra pixel.
			return (getBorderTopWidth() + 1) / 2 + getBorderBottomWidth() / 2
					+ borderSpacingLeft + borderSpacingRight + getMarginTop() + getMarginBottom() + 1;				
		}		
		return getBorderTopWidth() + getBorderBottomWidth() + getPaddingTop() + getPaddingBottom() +
				getMarginTop() + getMarginBottom() + 1; // +1: considering that we may have non-int height
	}
	
	
	@Override
	protected int getContentX() throws IOException {
		if (isBorderCollapse()) {
			// The collapsed model starts content halfway into the outer left border plus the
			// collapsed left width.
			return getMarginLeft() + (getBorderLeftWidth() + 1) / 2 + borderLeft;
		}
		return getMarginLeft() + getBorderLeftWidth() + getPaddingLeft();
	}

	
	@Override
	public int getContentY() throws IOException {
		if (isBorderCollapse()) {
			// The collapsed top adds borderSpacingLeft, matching getVerticalInsets.
			return getMarginTop() + (getBorderTopWidth() + 1) / 2 + borderSpacingLeft;
		}
		return getMarginTop() + getBorderTopWidth() + getPaddingTop();
		
	}

	protected int getBottomInset(float contentHeight) throws IOException
	{
		if (isBorderCollapse()) {
			int h = getBorderBottomWidth(); 
			// A 1 px collapsed bottom border counts whole, wider ones by half; a 4 px border with
			// spacing 2 gives 4.
			return (h == 1 ? 1 : h / 2) + borderSpacingRight;				
		}
		
		return getBorderBottomWidth() + getPaddingBottom() + getVerticalSpacing();
	}

	/**
	 * Clearing the cache makes rows added since the last count show up.
	 */
	public int recountRows() {
		cachedCellCount = 0;
 		return getTotalRowCount();		
	}
	
	public int getTotalRowCount() {
		// Only a positive total is cached, so a table without rows is recounted on every call.
		if (cachedCellCount > 0) {
			return cachedCellCount;
		}				
		if (header != null && header.rows != null) {
			cachedCellCount += header.rows.size();
		}
		if (bodies != null) {
		Iterator<RowRenderer> i = bodies.iterator();
				while (i.hasNext()) {
					RowRenderer section = i.next();
					cachedCellCount += section.rows == null ? 0 : section.rows.size();
				}
		}
		if (footer != null && footer.rows != null) {
			cachedCellCount += footer.rows.size();
		}		
		return cachedCellCount;		
	}

	@Override
	public void setPositioning(Positioning positioning) {
		this.positioning = positioning;
	}
	
	/**
	 * @param isNewPage
	 * @return the height of the header including the spacing, 0 if there is no
	 *         header or it is not copied to a new page
	 * @throws IOException
	 */
	public int getHeaderHeight(boolean isNewPage) throws IOException {
		// Pass false to get the height in place; true also honours
		// melvatro-new-page-table-header-copy: false.
		if (header != null) {
			if (!isNewPage || element.getStyle()
					.getKeyword("melvatro-new-page-table-header-copy") != CssKeyword.FALSE) {
   				return header.getOuterHeight() + getVerticalSpacing();
			}
		}
		return 0;
	}
	
	
	public boolean isHeaderRow(BlockBox v) {
		if (header == null) {
			return false;
		}
		return header.containsRow(v);
	}
	
	/**
	 * Sections not found fall back to TBody.
	 */
	public LayoutContext.StructureType getStructureType(RowRenderer b) {
		if (header == b) {
			return LayoutContext.StructureType.THead;
		} else if (bodies != null &&  bodies.contains(b)) {
			return LayoutContext.StructureType.TBody;
		} else if (footer == b) {
			return LayoutContext.StructureType.TFoot;
		}
		return LayoutContext.StructureType.TBody;
	}

	@Override
	public char getSeparator() {
		return ' ';
	}

	public void setColumnOffset(int column, float position) {
		// Allocated once with one entry per column edge: spans 1 and 2 give 3 columns and 4
		// entries. Positions are rounded to nearest.
		if (columnOffsets == null) {
			int count = 0;
			if (columnRefs != null) {
				for (ColumnRef ref : columnRefs) {
					count += ref.span;
				}
			}
			columnOffsets = new int[count + 1];
		}
		columnOffsets[column] = (int) (position + 0.5);
	}

	public int[] getColumnOffsets() {
		return columnOffsets;
	}

	public Length getWidthLength() throws IOException {
		return getWidthSpec();
	}

	public DocumentInfo getDocumentInfo() {
		return element.getDocumentInfo();
	}

	/**
	 * A new list on each call, so callers may change it without affecting the table.
	 */
	public ArrayList<RowRenderer> getSections() {
		ArrayList<RowRenderer> r = new ArrayList<RowRenderer>();
		if (header != null) {
			r.add(header);
		}
		if (bodies != null) {
			r.addAll(bodies);
		}
		if (footer != null) {
			r.add(footer);			
		}
		return r;
	}
	
	public ArrayList<BlockBox> getAllRows() {
		ArrayList<BlockBox> r = new ArrayList<BlockBox>();
		if (header != null && header.rows != null) {
			r.addAll(header.rows);
		}
		if (bodies != null) {
			for (Iterator<RowRenderer> i = bodies.iterator(); i.hasNext(); ) {
				List<BlockBox> bodyRows = i.next().rows;
				if (bodyRows != null) {
					r.addAll(bodyRows);
				}
			}
		}
		if (footer != null && footer.rows != null) {
			r.addAll(footer.rows);			
		}
		return r;
	}	
	
	@Override
	public StringBuilder dump(int whatToDebug, int boxNr) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Output is produced only when bit value 8 is set.
		if ( (whatToDebug & 8) == 0) {
			return sb;
		}
		sb.append( indent(boxNr) );
		sb.append("<").append (element == null ? "anonymous" : (Object) element.getTag())
		.append("> x=").append(
				offset.getX()).append(
				", y=").append(offset.getY())
		.append(", w=").append(outerWidth).append(", h=").append(
				getHeight()).append("\n");

		if (captions != null) {
			Iterator<CaptionRenderer> i = captions.iterator();
			while (i.hasNext()) {
				sb.append(i.next().dump(whatToDebug, boxNr+1));
			}
		}
		if (rows != null) {
			Iterator<SpanRenderer> i = rows.iterator();
			while (i.hasNext()) {
				sb.append(i.next().dump(whatToDebug, boxNr+1));
			}
		}
		
		if (header != null) {
			sb.append(header.dump(whatToDebug, boxNr+1));
		}
		if (bodies != null) {
			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				sb.append(i.next().dump(whatToDebug, boxNr+1));
			}
		}
		if (footer != null) {
			sb.append(footer.dump(whatToDebug, boxNr+1));
		}
        if (columnOffsets != null) {
            int z;
            DecimalFormat df = new DecimalFormat("#.##");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for (z=0; z<columnOffsets.length; z++) {
                sb.append("[" + df.format(columnOffsets[z]) + "]");	
            }
            sb.append('\n');
        }
        // Prints the running top of each row followed by the outer size.
        ArrayList<BlockBox> innerr = getAllRows();
        if (innerr != null) {
        	  int z = 0;
        	  DecimalFormat df = new DecimalFormat("#.##");
        	  df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
              for (int i=0; i<innerr.size(); i++) {
                  sb.append("(" + df.format(z) + ")");
                  z += innerr.get(i).getOuterHeight();
              }
              sb.append("{" + (int)getOuterWidth() + "x" + getHeight() + "}");
              sb.append('\n');              
        }

		
		return sb;
	}


	/**
	 * The span is read from the column when the reference is made.
	 */
	public class ColumnRef {
		public int span;
		public CellRender column;
		public ColumnRef (CellRender cell) {
			span = cell.getSpan();
			column = cell;
		}
	}

	public class Spacing {
		int from;
		int to;
		float position;
		float extent;
		public Spacing(int s1, int s2, float v2, float w) {
			from = s1;
			to = s2;
			position = v2;
			extent = w;
		}		
	}

	/**
	 * Counts column groups, not rows.
	 */
	@Override
	public int getChildCount() {
		if (rows == null) {
			return 0;
		}
		return rows.size();
	}
	
	/**
	 * Sum of the spans of the collected references, cached until collectColumns runs again.
	 */
	public int getColumnCount() {
		if (columnRefs == null) {
			return 0;
		}
		if (cachedColumnCount < 0) {
			int result = 0;
			Iterator<ColumnRef> i = columnRefs.iterator();
			while (i.hasNext()) {
				result += i.next().span;
			}
			cachedColumnCount = result;
		}
		return cachedColumnCount;
	}
	
	public Vector<ColumnRef> getColumnRefs() {
		return columnRefs;
	}
	
	/**
	 * Counted from the groups directly, so trailing declared columns dropped by collectColumns are
	 * included.
	 */
	public int getDeclaredColumnCount() {
		if (rows==null) {
			return 0;
		}
		int count = 0;
		Iterator<SpanRenderer> i = rows.iterator();
		while (i.hasNext()) {
			count += i.next().getSpanCount();
		}
		return count;
	}

	/**
	 * Maps a column index through cumulative spans; with spans 2 and 1, columns 0 and 1 give the
	 * first column and column 2 the second.
	 */
	public CellRender getColumn(int col) {
		if (rows == null) {
			return null;
		}
		int count = 0;
		Iterator<SpanRenderer> i = rows.iterator();
		while (i.hasNext()) {
			SpanRenderer row = i.next();
			if (row.getSpanCount() == 0) {
				continue;
			}
			Iterator<CellRender> j = row.columns.iterator();
			while (j.hasNext()) {
				CellRender cell = j.next();
				if (col >= count && col < count + cell.getSpan()) {
					return cell;
				}
				count += cell.getSpan();
			}
		}
		return null;
	}

	public int getColumnSpan(int col) {
		CellRender cell = getColumn(col);
		if (cell == null) {
			return 0;
		}
		return cell.getSpan();
	}
	
	/**
	 * Cell-created columns go into the last group if it has no element, else into a new group;
	 * fromCell keeps them from being trimmed by collectColumns.
	 */
	public void addColumn(int tdId) throws IOException {
		if (rows == null) {
			rows = new ArrayList<SpanRenderer>();
		}
		SpanRenderer r = null;
		if (rows.size() == 0) {
			r = new SpanRenderer();
			r.setParent(this);
			rows.add(r);
		} else {
			r = rows.get(rows.size()-1);
			if (r.getElement() != null) {
				r = new SpanRenderer();
				r.setParent(this);
				rows.add(r);
			}
		}
		CellRender cell = new CellRender(tdId);
		cell.setParent(r);
		cell.fromCell = true;
		r.addChild(cell);
	} 
	
	public int getRowIndex(BlockBox blockBox) {
		int i = 0;
		// Only the first header row and the first footer row are matched; the header takes one
		// index before the body rows.
		if (header != null && header.getRowCount() > 0) {
			if (header.rows.get(0) == blockBox) {
				return i;
			}
			i++;
		}
		if (bodies != null) {
			for (Iterator<RowRenderer> it = bodies.iterator(); it.hasNext(); ) {
				RowRenderer row =  it.next(); 
				for (int k=0; k < row.getRowCount(); k++) {
					if (row.rows.get(k) == blockBox) {
						return i;
					}
					i++;
				}
			}
		}
		if (footer != null && footer.getRowCount() > 0 && footer.rows.get(0) == blockBox) {
			return i;
		}
		return -1;
	}

	@Override
	public void collectIds(Map<String, Box> ids) {
		if (captions != null) {
			Iterator<CaptionRenderer> i = captions.iterator();
			while (i.hasNext()) {
				CaptionRenderer caption = i.next();
				registerId(ids, (Box)caption); 
				caption.collectIds(ids);
			}
		}
		if (header != null) {
			registerId(ids, (Box)header); 
			header.collectIds(ids);
		}
		if (bodies != null) {
			Iterator<RowRenderer> i = bodies.iterator();
			while (i.hasNext()) {
				RowRenderer row = i.next();
				registerId(ids, (Box)row); 
				row.collectIds(ids);
			}
		}
		// A footer without rows is not registered.
		if (footer != null && footer.getRowCount() > 0) {
			registerId(ids, (Box)footer); 
			footer.collectIds(ids);
		}
	}

	/**
	 * The header precedes the first body and the footer follows the last section before it; the
	 * header itself and unknown sections give null.
	 */
	public RowRenderer getPreviousSection(RowRenderer section) {
		if (section == null) {
			return null;
		}
		RowRenderer previous = null;
		if (header != null) {
			previous = header;
		}
		if (bodies != null) {
			for (RowRenderer row : bodies) {
				if (row == section) {
					return previous;
				}
				previous = row;
			}
		}
		if (footer != null && footer == section) {
			return previous;
		}
		return null;
	}

	/**
	 * Flat index across header, bodies and footer; with 2 header rows, index 3 is the second row
	 * of the first non-empty body.
	 */
	public BlockBox getRow(int index) {
		if (index < 0) {
			return null;
		}
		if (header != null) {
			if (index < header.getRowCount()) {
				return header.rows.get(index);
			}
			index -= header.getRowCount();
		}
		if (bodies != null) {
			for (RowRenderer row : bodies) {
				if (index < row.getRowCount()) {
					return row.rows.get(index);
				}
				index -= row.getRowCount();
			}
		}
		if (footer != null) {
			if (index < footer.getRowCount()) {
				return footer.rows.get(index);
			}
			index -= footer.getRowCount();
		}
		return null;
	}
	
	/**
	 * Falls back to the footer's first row when no body has rows; the result is cached in
	 * firstCell.
	 */
	public BlockBox getFirstBodyRow() {
		if (firstCell == null) {
			if (bodies != null && bodies.size() > 0) {
				for (Iterator<RowRenderer> i = bodies.iterator(); i.hasNext(); ) {
					RowRenderer row =  i.next();
					if (row.getRowCount() > 0) {
						firstCell = row.rows.get(0);
						return firstCell;
					}
				}				
			}
			if (footer != null && footer.getRowCount() > 0) {
				firstCell = footer.rows.get(0);
				return firstCell;
			}
		}
		return firstCell;
	}

	public RowRenderer getFirstNonEmptySection() {
		if (header != null && header.getRowCount() > 0) {
			return header;
		}
		if (bodies != null) {
			for (Iterator<RowRenderer> it = bodies.iterator(); it.hasNext(); ) {
				RowRenderer row =  it.next(); 
				if (row.getRowCount() > 0) {
					return row;
				}
			}
		}
		if (footer != null && footer.getRowCount() > 0) {
			return footer;
		}
		return null;
	}

	/**
	 * Borders and padding only, without spacing.
	 */
	public int getHorizontalFrame() throws IOException {
		return getBorderLeftWidth() + getBorderRightWidth() + getPaddingLeft() + getPaddingRight();
	}

	public int getHorizontalOverhead() throws IOException {
		// The separate model adds spacing for every column gap plus one; the collapsed model
		// counts only the outer halves of the table's borders, rounded up.
		if (!collapsedBorders) {
			return getBorderLeftWidth() + getBorderRightWidth() + getHorizontalSpacing() * (getColumnCount() + 1)
					+ getPaddingLeft() + getPaddingRight();
		}
		return (getBorderLeftWidth() + 1) / 2 + (getBorderRightWidth() + 1) / 2;
	}

	public int getHorizontalSpacing() throws IOException {
		if (collapsedBorders) {
			return 0;
		}
		return getBorderSpacingX();
	}

	public int getVerticalSpacing() throws IOException {
		if (collapsedBorders) {
			return 0;
		}
		return getBorderSpacingY();
	}
	
}
