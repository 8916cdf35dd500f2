/*
 * Computes table column widths in several passes. onLayout builds one ColumnInfo per column,
 * records each column's specified length from its first cell, and calls computeColumnWidths to
 * gather content min/max widths; cells spanning several rows are queued. calculateColumnSizes then
 * spreads those queued cells' extents over the columns they cover. layout sums the results into a
 * min/max Box, and render divides the content width among the columns and stores their positions
 * on the element. State lives in columns, deferredCells and lastWidth, so onLayout must run before
 * the other passes, and afterRender clears everything for the next cycle.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Box;
import com.melvatro.html.doc.util.CssLength;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class TableColumnLayout extends BaseRender
{
  /**
   * One entry per column. Allocated by onLayout and reused until afterRender sets it to null;
   * render and calculateColumnSizes need it non-null.
   */
  private ColumnInfo[] columns;
  /**
   * Cells with a row span above one, rebuilt on every onLayout run and sorted by ascending span
   * before calculateColumnSizes walks them.
   */
  private Vector<LayoutBox2> deferredCells;
  /**
   * Set false by the constructor and at the start of onLayout, and set true once a percentage
   * length is met in computeColumnWidths; render reads it to decide on the final percentage pass.
   */
  private boolean hasPercentColumn = true;
  /**
   * Width derived in layout only when isSimpleCellChain holds; getOffset returns it rounded.
   */
  private float computedWidth;

  //-----

  public static boolean containsOnlyCells(TableBox elem)
  {
    // Climbs the parent blocks and returns false at the first ancestor that is not a LayoutBox2;
    // an element with no parent block returns true.
    BaseRenderer next = elem.getParentBlock();
    while (next != null) {
      if (!(next instanceof LayoutBox2))
        return false;
      next = next.getParentBlock();
    }
    return true;
  }

  /**
   * Walks outward from elem through enclosing cells to their tables. It returns false only when an
   * enclosing cell spans several rows or its table layout is flowing; any other stop ends the walk
   * with true.
   */
  public static boolean isSimpleCellChain(TableBox elem)
  {
    boolean res = true;
    
    while (elem != null) {
      CssLength specW = elem.getWidthConstraint();
      // The walk continues only for non-positioned elements whose width constraint passes this
      // check; otherwise the chain ends.
      if ((specW.isUndefined() || specW.isDefined()) && !elem.isPositioned()) {
        BaseRenderer parent = elem.getParentBlock();
        // Flowing, non-positioned blocks between the element and its cell are skipped, so wrappers
        // inside a cell do not break the chain.
        while (parent != null && !(parent instanceof LayoutBox2) && parent.isFlowing() && !parent.isPositioned())
          parent = parent.getParentBlock();
        if (parent instanceof LayoutBox2) {
          // A cell that is neither flowing nor has a defined width ends the chain without failing
          // it.
          if (parent.isFlowing() || parent.getWidthLength().isDefined()) {
            LayoutBox2 cell = (LayoutBox2)parent;
            if (cell.getRowSpan() <= 1 && !cell.getTableLayout().isFlowing())
              elem = cell.getTableLayout();
            else
              return false;
          } else
            elem = null;
        } else // not in any cell
          elem = null;
      } else
        elem = null;
    }
    return res;
  }

  //-----

  @Override
  public int getOffset()
  {
    // Rounds half up, e.g. 12.5 becomes 13 and 12.4 becomes 12.
    return (int)(this.computedWidth + 0.5F);
  }

  @Override
  public String toString()
  {
    // One text line per column with content min/max, the widths after span distribution, and the
    // final computed width.
    String res = "";
    for (int r = 0; r < this.columns.length; r++)
      res += "min/max: " + this.columns[r].minContent+"/"+this.columns[r].maxContent
          +","+"eff min/max: " + this.columns[r].minWidth+" "+this.columns[r].maxWidth
          + ", computed: " + this.columns[r].computedWidth + "\n";
    return res;
  }

  //-----

  public TableColumnLayout(TableBox element)
  {
    // The field initializer sets hasPercentColumn to true; the constructor clears it so no percent
    // column is assumed before one is found.
    super(element);
    this.hasPercentColumn = false;
  }

  /**
   * Scans every row of every section for the given column and folds each cell's widths into that
   * column's ColumnInfo. Slots joined from the left and empty slots are skipped. Single-row cells
   * feed minContent, maxContent and specified directly, while cells spanning several rows are
   * queued for calculateColumnSizes.
   */
  public void computeColumnWidths(int column, float tableWidth, float parentWidth) throws ForcedTerminationException
  {
    ColumnInfo ci = this.columns[column];

    LayoutBox2 largestMaxCell = null;
    LayoutBox2 smallestMinCell = null;
    
    for (BlockRenderer reg : this.element.getSections())
      for (int r = 0, rows = reg.getRowCount(); r < rows; r++) {
        LayoutBox2 cell;
        BlockRenderer.LineCell cellInfo = reg.getCell(r, column);
        if (!cellInfo.leftJoined && (cell = cellInfo.getContent()) != null) {
          // The first column, and any cell that is floated, replaced, positioned or has special
          // content, gets a floor of 1 instead of 0 and makes the column non-flexible.
          boolean setToZero = column != 0 && !cell.isFloated() && !cell.isReplaced() && !cell.isPositionedBlock() && !cell.hasSpecialContent();
          if (!setToZero)
            ci.flexible = false;
          ci.minContent = Math.max(ci.minContent, setToZero ? 0F : 1F);
          ci.maxContent = Math.max(ci.maxContent, 1);
          CssLength cellHeight = cell.getHeightLength(tableWidth);

          // largestMaxCell remembers the cell that last raised maxContent, so the Fixed case below
          // can break ties in its favour.
          if (cell.getRowSpan() == 1) {
            ci.minContent = Math.max(cell.getMinWidth(tableWidth), ci.minContent);
            float maxW = cell.getMaxWidth(tableWidth);
            if (maxW > ci.maxContent) {
              ci.maxContent = maxW;
              largestMaxCell = cell;
            }
            
            // Lengths above 32760 px are clamped to that fixed value, and an empty length becomes
            // fixed 0 before the unit switch.
            float measHeight = 32760F;
            if (cellHeight.toPixels(tableWidth, cell.getAvailableWidth(), parentWidth) > measHeight)
              cellHeight = CssLength.of(CssLength.LengthUnit.Fixed, measHeight);
            if (cellHeight.isEmpty())
              cellHeight = CssLength.of(CssLength.LengthUnit.Fixed, 0);
            switch (cellHeight.getUnit()) {
            case Fixed:
              // A fixed length applies only while the column has no defined specified length. If a
              // minimum exists, it is replaced only by a larger value, or an equal one from
              // largestMaxCell; smallestMinCell records the cell that set it.
              if (cellHeight.isSet() && !ci.specified.isDefined()) {
                float absH = cell.resolveLength(cellHeight, tableWidth);
                if (ci.specified.hasMinimum()) {
                  if (absH > ci.specified.toPixels(tableWidth, cell.getAvailableWidth(), parentWidth) || (ci.specified.toPixels(tableWidth, cell.getAvailableWidth(), parentWidth) == absH && largestMaxCell == cell)) {
                    ci.specified = CssLength.of(CssLength.LengthUnit.Fixed, absH);
                    smallestMinCell = cell;
                  }
                } else {
                  ci.specified = CssLength.of(CssLength.LengthUnit.Fixed, absH);
                  smallestMinCell = cell;
                }
                
              }
              break;
            case Percent:
              this.hasPercentColumn = true;
              // Among percentages the largest wins, and a percentage always replaces a non-percent
              // specified length.
              if (cellHeight.isSet() && (!ci.specified.isPercent() || cellHeight.getValue() > ci.specified.getValue()))
                ci.specified = cellHeight;
              break;
            case Relative:
              // A relative length wins when it resolves to more pixels than the current specified
              // length; the case then falls into default and ends.
              if (cellHeight.toPixels(tableWidth, cell.getAvailableWidth(), parentWidth) > ci.specified.toPixels(tableWidth, cell.getAvailableWidth(), parentWidth))
                ci.specified = cellHeight;
            default:
              break;
            }
          } else { // rowSpan
            // A spanning cell is handled only at its leftmost column, so a cell covering several
            // columns is not queued once per covered column.
            if (column == 0 || reg.getContent(r, column-1) != cell) {
              this.addDeferredCell(cell);
              if (cellHeight.toPixels(tableWidth, cell.getAvailableWidth(), parentWidth) > ci.specified.toPixels(tableWidth, cell.getAvailableWidth(), parentWidth))
                ci.specified = cellHeight;
            }
          }
        }
      }
    
    // In fixed-layout documents a column whose content is wider than its minimum is reset to auto,
    // unless the same cell both set the minimum and has the widest content.
    if (ci.specified.hasMinimum() && this.element.getDocument().isFixedLayout() && ci.maxContent > ci.specified.toPixels(tableWidth, this.element.getAvailableWidth(), parentWidth) && smallestMinCell != largestMaxCell) {
      ci.specified = CssLength.auto();
      smallestMinCell = null;
    }
    
    // Keeps maxContent at least minContent, e.g. min 80 and max 60 become 80/80.
    ci.maxContent = Math.max(ci.maxContent, ci.minContent);
  }

  /**
   * Resets the cached widths of single-row cells in the column to the -32768 sentinel, so the
   * cells measure themselves again on the next layout.
   */
  public void clearCellSizes(int column)
  {
    for (BlockRenderer reg : this.element.getSections())
      for (int r = 0, rows = reg.getRowCount(); r < rows; r++) {
        LayoutBox2 cell;
        BlockRenderer.LineCell cellInfo = reg.getCell(r, column);
        if (!cellInfo.leftJoined && (cell = cellInfo.getContent()) != null && cell.getRowSpan() == 1) {
          cell.cachedMinWidth = -32768.0F;
          cell.cachedMaxWidth = -32768.0F;
          cell.cachedPreferredWidth = -32768;
          cell.cachedOuterWidth = -32768.0F;
        }
      }
  }

  /**
   * Collects the specified lengths and content widths of all columns and builds the sorted queue
   * of spanning cells.
   */
  @Override
  public void onLayout(float innerWidth) throws ForcedTerminationException
  {
    // Already measured: a positive lastWidth with existing columns means the data is current until
    // afterRender resets it.
    if (this.lastWidth > 0 && this.columns != null)
      return;

    this.hasPercentColumn = false;
    
    int columns = this.element.getCachedWidthSum();
    // Existing entries are reused without reset, so values gathered earlier stay and the passes
    // below can only raise the content widths.
    if (this.columns == null) {
      this.columns = new ColumnInfo[columns];
      for (int c = 0; c < columns; c++)
        this.columns[c] = new ColumnInfo();
    }
    this.deferredCells = new Vector<LayoutBox2>();
    for (int c = 0; c < columns; c++) {
      CellBox cell = this.element.getCellAt(c);
      CssLength cellWidth = cell.getSpecifiedWidth();
      float cellMinWidth = 0F;
      float parentWidth = 0f;
      // Only a positive resolved minimum is kept as cellMinWidth; zero or negative results leave
      // it at 0.
      if (cellWidth.hasMinimum()) {
        float resolvedWidth = cellWidth.toPixels(innerWidth, this.element.getAvailableWidth(), this.element.containingBox.getContainingWidth());
        if (resolvedWidth > 0)
          cellMinWidth = resolvedWidth;
      }
      // Undefined lengths, and minimum or defined lengths that are invalid, fall back to auto.
      if (cellWidth.isUndefined() || (cellWidth.hasMinimum() || cellWidth.isDefined()) && cellWidth.isInvalid())
        cellWidth = CssLength.auto();
      // Only a cell whose getOrder() is 1 sets the column's specified length. A minimum also lifts
      // maxContent, e.g. a 80 px minimum raises a maxContent of 50 to 80.
      if (!cellWidth.isUndefined() && cell.getOrder() == 1) {
        this.columns[c].specified = cellWidth;
        if (cellWidth.hasMinimum() && this.columns[c].maxContent < cellMinWidth)
          this.columns[c].maxContent = cellMinWidth;
      }
    }

    // Must run after the loop above, because computeColumnWidths compares cell lengths against the
    // specified values set there.
    for (int c = 0; c < columns; c++)
      computeColumnWidths(c, innerWidth, this.element.containingBox.getContainingWidth());

    // cells spanning fewer rows are distributed first
    Collections.sort(this.deferredCells, new Comparator<LayoutBox2>() {
      @Override
      public int compare(LayoutBox2 cell1, LayoutBox2 cell2)
      {
        return cell1.getRowSpan() - cell2.getRowSpan();
      }
    });
  }

  /**
   * A set minimum table width raises both the frame width and the min width, e.g. frame 120 with a
   * 200 px minimum gives Box(200, 200).
   */
  @Override
  public Box createBox(float frameWidth, float minWidth)
  {
    CssLength specWidth = this.element.getWidthLength();
    if (specWidth.hasMinimum() && specWidth.isSet())
      frameWidth = minWidth = Math.max(frameWidth, specWidth.getMinimum());
    
    return new Box(frameWidth, minWidth);
  }

  /**
   * Starts from each column's specified length and content widths, then widens columns covered by
   * each queued spanning cell. Returns offsetY, the largest total implied by a spanning cell's
   * percentage, capped at 1E06. A call with an unchanged content width returns the cached offsetY.
   */
  public float calculateColumnSizes() throws ForcedTerminationException
  {
    float innerWidth = this.element.getContentWidth();
    if (this.lastWidth == innerWidth)
      return this.offsetY;

    float totalHeight = 0F;
    final int columnCount = this.columns.length;
    final float spacing = this.element.getCellSpacing();

    // Working values are copied fresh each run, so repeated calls do not compound earlier
    // distributions.
    for (int c = 0; c < columnCount; c++) {
      this.columns[c].resolved = this.columns[c].specified;
      this.columns[c].minWidth = this.columns[c].minContent;
      this.columns[c].maxWidth = this.columns[c].maxContent;
    }
    // A null entry stops the walk; cells are visited in ascending span order.
    for (int d = 0; d < this.deferredCells.size(); d++) {
      LayoutBox2 cell = this.deferredCells.get(d);
      if (cell == null)
        break;
      // sMax bounds how many columns are walked from the cell's column; the walk also stops at the
      // last column.
      int sMax = cell.getRowSpan();
      CssLength height = cell.getHeightLength(innerWidth);
      
      if (!height.isIntrinsic() && height.isInvalid())
        height = CssLength.auto();
      
      int col1, col2;
      col1 = col2 = cell.getColumn();

      float padding = cell.getPaddingSum(innerWidth);
      // Spacing is added once here and subtracted once per covered column, so n columns leave
      // (n-1) gaps deducted, e.g. span 3 with spacing 2 nets -4.
      float startExt = cell.getStartExtent(innerWidth) + padding + spacing,
            endExt = cell.getEndExtent(innerWidth) + padding + spacing;

      float spTotal = 0f,
            spMin = 0f,
            spMax2 = 0f;

      // percentWidths stays true only when every covered column is percentage-based,
      // absoluteWidths only when every one has a positive fixed width, and spanExtendable only
      // when all are flexible.
      boolean percentWidths = true,
              absoluteWidths = true,
              cellAutoWidth = false,
              spanExtendable = true;

      float sumFix = 0f;

      while (col2 < columnCount && sMax > 0) {
        ColumnInfo ciC = this.columns[col2];
        switch (ciC.specified.getUnit()) {
        // A positive fixed minimum counts toward sumFix. A fixed column without one falls through
        // and is treated like auto.
        case Fixed:
          {
            float cellWidth = ciC.specified.getMinimum();
            if (cellWidth > 0) {
              sumFix += cellWidth;
              percentWidths = false;
              break;
            }
          }
          // falls through
        case Auto:
          cellAutoWidth = true;
          // falls through
        default:
          // Non-percent resolved lengths become auto; existing percentages still add to spTotal.
          if (!ciC.resolved.isPercent()) {
            ciC.resolved = CssLength.auto();
            percentWidths = false;
          } else
            spTotal += ciC.resolved.getValue();
          absoluteWidths = false;
          break;
        case Percent:
          spTotal += ciC.specified.getValue();
          absoluteWidths = false;
          break;
        }
        
        // spMin and spMax2 accumulate the covered columns' current min and max widths for the
        // phases below.
        if (!ciC.flexible)
          spanExtendable = false;
        sMax--;
        spMin += ciC.minWidth;
        spMax2 += ciC.maxWidth;
        col2++;
        startExt -= spacing;
        endExt -= spacing;
      }

      cell.getRowSpan();

      //first phase - percent
      if (height.isPercent()) {
        if (!(spTotal > height.getValue()) && !percentWidths) {
          totalHeight = Math.max(totalHeight, Math.max(spMax2, endExt) * 100F / height.getValue());
          float spDelta = height.getValue() - spTotal;

          float mMax3 = 0F;
          for (int c = col1; c < col2; c++) {
            if (!this.columns[c].resolved.isDefined())
              mMax3 += this.columns[c].maxWidth;
          }

          // The leftover percentage is shared by maxWidth among columns without a defined length.
          // mMax3 and spDelta shrink each step, so the last column takes the exact remainder, e.g.
          // 30% over max widths 100 and 50 gives 20% and 10%. A share of zero or less leaves the
          // column auto.
          for (int c = col1; c < col2 && mMax3 > 0; c++) {
            if (!this.columns[c].resolved.isDefined()) {
              float ciNextSize = spDelta * this.columns[c].maxWidth / mMax3;
              mMax3 -= this.columns[c].maxWidth;
              spDelta -= ciNextSize;
              if (ciNextSize > 0)
                this.columns[c].resolved = CssLength.of(CssLength.LengthUnit.Percent, ciNextSize);
              else {
                this.columns[c].resolved = CssLength.auto();
              }
            }
          }
        } else
          height = CssLength.auto();
      }

      //second phase - min widths
      if (startExt > spMin) {
          // All columns fixed: startExt is split in proportion to their fixed widths, never below
          // a column's own min. E.g. 300 over 100 and 50 gives 200, then the remaining 100 over
          // 50/50 gives 100.
          if (absoluteWidths) {
            for (int c = col1; sumFix > 0 && c < col2; c++) {
              ColumnInfo ciC = this.columns[c];
              float curWidth = ciC.specified.toPixels(innerWidth, cell.getAvailableWidth(), cell.containingBox.getContainingWidth());
              float nextVal = Math.max(ciC.minWidth, startExt * curWidth / sumFix);
              sumFix -= curWidth;
              startExt -= nextVal;
              ciC.minWidth = nextVal;
            }
          } else if (percentWidths) {
            float sum1 = 0;
            float sum2 = 0;
            for (int c = col1; c < col2; c++) {
              ColumnInfo ci = this.columns[c];
              assert(ci.specified.isPercent() || ci.resolved.isPercent());
              float pct = ci.specified.isPercent() ? ci.specified.getValue() : ci.resolved.getValue();
              float minPart = pct * startExt / spTotal;
              float maxPart = pct * endExt / spTotal;
              ci.minWidth = Math.max(ci.minWidth, minPart);
              ci.maxWidth = maxPart;
              sum1 += minPart;
              sum2 += maxPart;
            }
            assert sum1 < startExt || CssLength.approximatelyEqual(sum1, startExt);
            assert sum2 < endExt || CssLength.approximatelyEqual(sum2, endExt);

            startExt -= sum1;
            endExt -= sum2;          
          } else {
            // Mixed case. The first loop gives columns with a fixed minimum at least that minimum,
            // when the span has auto columns and the fixed sum fits. The second loop spreads the
            // rest over the other columns by maxWidth, capping each column's growth at startExt -
            // minA so the span is not overfilled.
            float endA = spMax2, minA = spMin;
            for (int c = col1; endA >= 0 && c < col2; c++) {
              if (this.columns[c].specified.hasMinimum() && cellAutoWidth && sumFix <= startExt) {
                float curWidth = this.columns[c].specified.getMinimum();
                float nextVal = Math.max(this.columns[c].minWidth, curWidth);
                sumFix -= curWidth;
                minA -= this.columns[c].minWidth;
                endA -= this.columns[c].maxWidth;
                startExt -= nextVal;
                this.columns[c].minWidth = nextVal;
              }
            }
            for (int c = col1; endA >= 0 && c < col2 && minA < startExt; c++) {
              if (!this.columns[c].specified.hasMinimum() || !cellAutoWidth || !(sumFix <= startExt)) {
                float nextVal = Math.max(this.columns[c].minWidth, endA > 0 ? startExt * this.columns[c].maxWidth/endA : startExt);
                nextVal = Math.min(this.columns[c].minWidth+ (startExt - minA), nextVal);
                endA -= this.columns[c].maxWidth;
                minA -= this.columns[c].minWidth;
                startExt -= nextVal;
                this.columns[c].minWidth = nextVal;
              }
            }
          }
      }

      // third phase: min widths are set

      //calculate max when no height is present
      if (!height.isDefined()) {
        if (endExt > spMax2) {
          for (int c = col1; spMax2 >= 0 && c < col2; c++) {
            float nextVal = Math.max(this.columns[c].maxWidth, spMax2 > 0 ? endExt * this.columns[c].maxWidth / spMax2 : endExt);
            spMax2 -= this.columns[c].maxWidth;
            endExt -= nextVal;
            this.columns[c].maxWidth = nextVal;
          }
        }
      } else {
        for (int i = col1; i < col2; i++)
          this.columns[i].maxContent = Math.max(this.columns[i].maxContent, this.columns[i].minContent);
      }

      // When every covered column was flexible, all of them are marked non-flexible after the span
      // has been distributed.
      if (spanExtendable)
        for (int i = col1; i < col2; i++)
          this.columns[i].flexible = false;
    }

    this.lastWidth = innerWidth;

    // lastWidth is stored so an unchanged content width skips the work next time.
    return this.offsetY = Math.min(totalHeight, 1E06F);
  }

  /**
   * Null cells and single-row cells are ignored; duplicates are not filtered.
   */
  public void addDeferredCell(LayoutBox2 cell)
  {
    if (cell == null)
      return;
    if (cell.getRowSpan() == 1)
      return;

    this.deferredCells.add(cell);
  }

  /**
   * The -32768 sentinel for lastWidth forces both onLayout and calculateColumnSizes to run again
   * after the next layout.
   */
  @Override
  public void afterRender()
  {
    this.columns = null;
    this.lastWidth = -32768.0F;

    int columns = this.element.getCachedWidthSum();
    for (int c = 0; c < columns; c++)
      clearCellSizes(c);
  }
  
  /**
   * Every column starts at minWidth, and freeWidth tracks the content width left over. Passes in a
   * fixed order then widen percent, minimum, intrinsic, undefined and fixed columns, share out any
   * remainder, or shrink columns when the total overflows. Finally the column edges are written to
   * the element.
   */
  @Override
  public RenderResult render(ElementRender.AlignMode mode, RenderCanvas canvas) throws ForcedTerminationException
  {
    float contentWidth = this.element.getContentWidth();
    float freeWidth = contentWidth;

    int columnCount = this.element.getCachedWidthSum();
    calculateColumnSizes();

    int auto100, nonStatic, nextStatic, auto;
    auto100 = nonStatic = nextStatic = auto = 0;
    float nextTotalW = 0f,
          autoTotal  = 0f,
          resolvTotal = 0f,
          pct1 = 0f,
          minStaticTotal = 0f;

    for (int c = 0; c < columnCount; c++) {
      float pixW = this.columns[c].minWidth;
      this.columns[c].computedWidth = pixW;
      freeWidth -= pixW;
      CssLength colResolved = this.columns[c].resolved;

      // Each column is counted by unit: fixed columns into nextStatic/nextTotalW, percentages into
      // auto100/pct1, relative lengths into resolvTotal. Flexible auto columns only count in auto;
      // others add to nonStatic, autoTotal and minStaticTotal.
      switch (colResolved.getUnit()) {
      case Fixed:
        nextStatic++;
        nextTotalW += this.columns[c].maxWidth;
        break;
      case Percent:
        auto100++;
        pct1 += colResolved.getValue();
        break;
      case Relative:
        resolvTotal += colResolved.toPixels(contentWidth, this.element.getAvailableWidth(), this.element.containingBox.getContainingWidth());
        break;
      case Auto:
      case Undefined:
        if (this.columns[c].flexible) {
          auto++;
          break;
        }
        nonStatic++;
        autoTotal += this.columns[c].maxWidth;
        minStaticTotal += pixW;
        break;
      default:
        break;
      }
    }

    // percent columns
    if (freeWidth > 0 && auto100 != 0) {
      for (int c = 0; c < columnCount; c++) {
        CssLength colResolved = this.columns[c].resolved;
        if (colResolved.isDefined()){
          float w = colResolved.toPixels(contentWidth, this.element.getAvailableWidth(), this.element.containingBox.getContainingWidth());
          // Each column is clamped between its minWidth and the content width, and freeWidth is
          // adjusted by the change.
          float v = Math.max(this.columns[c].minWidth, Math.min(w, contentWidth));
          freeWidth += this.columns[c].computedWidth - v;
          this.columns[c].computedWidth = v;
        }
      }
      if (pct1 > 100F) {
        // percentages above 100% are taken back from the last columns
        float eolW = contentWidth * (pct1 - 100) / 100;
        for (int c = columnCount; c != 0;) {
          if (this.columns[--c].resolved.isDefined()) {
            float cwc = this.columns[c].computedWidth;
            float v = Math.min(cwc, eolW);
            eolW -= v;
            v = Math.max(this.columns[c].minWidth, cwc-v);
            freeWidth += cwc - v;
            this.columns[c].computedWidth = v;
          }
        }
      }
    }

    //min sizes pass - cells with resolved min sizes
    if (freeWidth > 0) {
      for (int c = 0; c < columnCount; c++) {
        CssLength colResolved = this.columns[c].resolved;
        if (colResolved.hasMinimum() && colResolved.getMinimum() > this.columns[c].computedWidth) {
          freeWidth += this.columns[c].computedWidth - colResolved.getMinimum();
          this.columns[c].computedWidth = colResolved.getMinimum();
        }
      }
    }

    //maximum sizes pass - cells with resolved absolute sizes
    if (freeWidth > 0) {
      for (int c = 0; c < columnCount; c++) {
        CssLength colResolved = this.columns[c].resolved;
        float availWidth = colResolved.toPixels(contentWidth, this.element.getAvailableWidth(), this.element.containingBox.getContainingWidth());
        // Intrinsic columns take exactly their resolved pixel width, which may shrink or grow
        // them; unresolved values are skipped.
        if (colResolved.isIntrinsic() && !CssLength.isUnresolved(availWidth) && !CssLength.isUnresolved(resolvTotal)) {
          float selfSpan = availWidth;
          freeWidth += this.columns[c].computedWidth - selfSpan;
          this.columns[c].computedWidth = selfSpan;
        }
      }
    }

    //fills undefined cells
    if (freeWidth > 0 && nonStatic != 0) {
      // These columns' min widths are handed back first, because each is then reassigned as a
      // whole share. E.g. 100 free plus 50 of mins over max widths 60 and 40 gives 90 and 60.
      freeWidth += minStaticTotal;
      for (int c = 0; c < columnCount; c++) {
        CssLength colResolved = this.columns[c].resolved;
        if (colResolved.isUndefined() && autoTotal > 0 && !CssLength.isUnresolved(autoTotal) && !this.columns[c].flexible) {
          float k = Math.max(this.columns[c].computedWidth, freeWidth * this.columns[c].maxWidth / autoTotal);
          freeWidth -= k;
          autoTotal -= this.columns[c].maxWidth;
          this.columns[c].computedWidth = k;
        }
      }
    }

    //stretch cells with minimum width
    if (freeWidth > 0 && nextStatic != 0) {
      for (int c = 0; c < columnCount; c++) {
        if (this.columns[c].resolved.hasMinimum() && !CssLength.isUnresolved(freeWidth) && !CssLength.isUnresolved(nextTotalW)) {
          // Adds to each column with a minimum a share of the free width proportional to its
          // maxWidth, and reduces nextTotalW so the last such column takes the remainder.
          float width1 = freeWidth * this.columns[c].maxWidth / nextTotalW;
          freeWidth -= width1;
          nextTotalW -= this.columns[c].maxWidth;
          this.columns[c].computedWidth += width1;
        }
      }
    }
    if (freeWidth > 0 && (this.hasPercentColumn || auto100 != 0) && pct1 < 100) {
Percent100:
      for (int c = 0; c < columnCount; c++) {
        CssLength colResolved = this.columns[c].resolved;
        if (colResolved.isPercent() && !CssLength.isUnresolved(freeWidth) && !CssLength.isUnresolved(pct1)) {
          // The free width goes to percentage columns in proportion to their percentage, e.g. 60
          // px over 20% and 10% gives 40 and 20; the loop stops once width or percentage runs out.
          float k = (freeWidth *  colResolved.getValue()) / pct1;
          freeWidth -= k;
          pct1 -= colResolved.getValue();
          this.columns[c].computedWidth+= k;
          if (freeWidth == 0 || pct1 == 0)
            break Percent100;
        }
      }
    }

    // the rest is shared by all columns except the flexible undefined ones
    if (freeWidth > 0 && columnCount > auto) {
      // seacher2 counts the columns not yet paid, and each takes an equal share of what is left,
      // working from the last column, e.g. 90 px over three columns gives 30 each.
      int seacher2 = columnCount - auto;
      for (int c = columnCount; c != 0;) {
        if (seacher2 == 0)
          break;
        --c;
        if (!this.columns[c].resolved.isUndefined() || !this.columns[c].flexible) {
          float nw = freeWidth / seacher2;
          freeWidth -= nw;
          --seacher2;
          this.columns[c].computedWidth+= nw;
        }
      }
    }

    // not enough room: shrink columns towards their min widths
    if (freeWidth < 0) {
      // Shrinking happens in stages, first undefined columns, then intrinsic, then those with a
      // minimum, then defined ones. Each stage takes the deficit in proportion to each column's
      // slack above minWidth, from the last column backwards, until freeWidth is no longer
      // negative.
      if (freeWidth < 0) {
        float sum1 = 0f;
        float sum2 = 0;
        int c;
        for (c = columnCount; c != 0;)
          if (this.columns[--c].resolved.isUndefined())
            sum1 += this.columns[c].computedWidth - this.columns[c].minWidth;
        for (c = columnCount; c != 0 && sum1 > 0;) {
          if (this.columns[--c].resolved.isUndefined()) {
            sum2 = this.columns[c].computedWidth - this.columns[c].minWidth;
            // E.g. a deficit of 30 with slacks 40 (first column) and 20 (last column) takes 10
            // from the last column, then 20 from the first.
            float k = (freeWidth * sum2) / sum1;
            this.columns[c].computedWidth += k;
            freeWidth -= k;
            sum1 -= sum2;
            if (freeWidth >= 0)
              break;
          }
        }
      }
      if (freeWidth < 0) {
        float sum = 0f;
        int c;
        for (c = columnCount; c != 0;)
          if (this.columns[--c].resolved.isIntrinsic())
            sum += (this.columns[c].computedWidth - this.columns[c].minWidth);
        for (c = columnCount; c != 0 && sum > 0;) {
          if (this.columns[--c].resolved.isIntrinsic()) {
            float sum2 = this.columns[c].computedWidth - this.columns[c].minWidth;
            float k = (freeWidth * sum2) / sum;
            this.columns[c].computedWidth += k;
            freeWidth -= k;
            sum -= sum2;
            if (freeWidth >= 0)
              break;
          }
        }
      }
      if (freeWidth < 0) {
        float sum = 0f;
        int c;
        for (c = columnCount; c != 0;)
          if (this.columns[--c].resolved.hasMinimum())
            sum += this.columns[c].computedWidth-this.columns[c].minWidth;
        for (c = columnCount; c != 0 && sum > 0;) {
          if (this.columns[--c].resolved.hasMinimum()) {
            float nextW2 = this.columns[c].computedWidth - this.columns[c].minWidth;
            float k = freeWidth * nextW2 / sum;
            this.columns[c].computedWidth += k;
            freeWidth -= k;
            sum -= nextW2;
            if (freeWidth >= 0)
              break;
          }
        }
      }

      // The final stage runs only for a deficit beyond 1e-05, so rounding noise leaves defined
      // columns untouched.
      if (freeWidth < -1e-05) {
        float sum = 0f;
        int c;
        for (c = columnCount; c != 0;)
          if (this.columns[--c].resolved.isDefined())
            sum += this.columns[c].computedWidth - this.columns[c].minWidth;
        for (c = columnCount; c != 0 && sum > 0;) {
          if (this.columns[--c].resolved.isDefined()) {
            float nextW2 = this.columns[c].computedWidth - this.columns[c].minWidth;
            float k = (freeWidth*nextW2) / sum;
            this.columns[c].computedWidth += k;
            freeWidth -= k;
            sum -= nextW2;
            if (freeWidth >= 0)
              break;
          }
        }
      }
    }

    float spacing = this.element.getCellSpacing();
    float poffset = 0f;
    for (int c = 0; c < columnCount; c++) {
      // Each column starts after the previous widths plus spacing. The closing edge drops the
      // trailing spacing, e.g. widths 100 and 50 with spacing 4 give 0, 104 and 154.
      this.element.setColumnPosition(c, poffset);
      poffset += (this.columns[c].computedWidth + spacing);
    }
    this.element.setColumnPosition(columnCount, poffset-spacing);

    return RenderResult.COMPLETE;
  }

  /**
   * Measures the table for its parent, returning summed column min widths and the larger of summed
   * max widths and the percentage total from calculateColumnSizes.
   */
  @Override
  public Box layout(float parentWidth) throws ForcedTerminationException
  {
    onLayout(parentWidth - this.element.getTotalSpacing());

    float y = calculateColumnSizes();
    
    // lastWidth is overwritten with the parent width after the column pass has cached the content
    // width.
    this.lastWidth = parentWidth;

    float minW = 0F,
          maxW = 0F;
    
    float hProhib = 0F;
    float minW2 = 0F;

    boolean simpleChain = isSimpleCellChain(this.element);
    // lower bound for a percentage divisor
    float minPercent = 0.0078125F;
    float wRest = 100F;
    for (int r = 0; r < this.columns.length; r++) {
      minW += this.columns[r].minWidth;
      maxW += this.columns[r].maxWidth;
      if (simpleChain) {
        if (this.columns[r].resolved.isPercent()) {
          // Each percentage is capped by what remains of 100%, and the divisor has a small floor.
          // E.g. a 25% column with max 50 needs 200 px.
          float cellH3 = Math.min(this.columns[r].resolved.getValue(), wRest);
          hProhib = Math.max(this.columns[r].maxWidth * 100F / Math.max(cellH3, minPercent), hProhib);
          wRest -= cellH3;
        } else {
          float minPixW3 = this.columns[r].resolved.toPixels(parentWidth, this.element.getAvailableWidth(), this.element.containingBox.getContainingWidth());
          // Non-percent columns need the larger of their max width and resolved length; the sum is
          // scaled by the percentage left, e.g. 150 px with 75% remaining gives 200.
          minW2 += Math.max(this.columns[r].maxWidth, minPixW3);
        }
      }
    }
    if (simpleChain) {
      this.computedWidth = Math.min(minW2 * 100F / Math.max(wRest, minPercent), 1E06F);
      this.computedWidth = Math.max(this.computedWidth, Math.min(hProhib, 1E06F));
      // The width from percentages raises maxW only when every ancestor block is a cell.
      if (this.computedWidth > maxW && containsOnlyCells(this.element))
        maxW = this.computedWidth;
    }

    maxW = Math.max(maxW, y);
    return new Box(minW, maxW);
  }

  /**
   * Per-column working data. specified and the content widths come from onLayout, resolved and the
   * min/max widths from calculateColumnSizes, and computedWidth from render.
   */
  private static class ColumnInfo
  {
    public CssLength specified = CssLength.auto();
    public CssLength resolved = CssLength.auto();

    float minContent;
    float maxContent;
    float minWidth;
    float maxWidth;

    float computedWidth;
    
    /**
     * Cleared when a cell needs a nonzero floor or after a fully flexible span is distributed;
     * render treats flexible auto columns separately.
     */
    boolean flexible = true;
  }
}
