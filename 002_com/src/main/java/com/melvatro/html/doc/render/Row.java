/*
 * Lays out one line of inline content: an ordered list of renderers placed left to right inside a
 * FloatBox. placeItem and placeInline accept an item only if it fits in the remaining width;
 * otherwise they return a LineBreakResult carrying the item's width, and accepted items advance
 * baseOffset, shrink remainingWidth and raise usedHeight and rowIndex. finishRow then runs once to
 * collapse lone breaks, sync label rows, reorder bidi or right-to-left content, and hand out final
 * offsets. The measuring and drawing passes (measureContent, renderChildren, renderBlock,
 * isPositioned) set the canvas origin to the row's bounds point and restore it before returning;
 * renderBlock also applies text-align, shifting the line for center or right and spreading slack
 * over spaces for justify.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.melvatro.css.AttributeValue;
import com.melvatro.html.doc.StyleConstants.TextAlign;
import com.melvatro.html.doc.StyleConstants.WhiteSpace;
import com.melvatro.html.doc.bidi.BidiReorderer;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

public class Row extends BaseBox {

	/**
	 * When true, placeItem does not break for an item wider than the whole container, and
	 * baseOffset is clamped to totalWidth.
	 */
	protected boolean noWrap;
	/**
	 * Kept in placement order; finishRow may reorder it for bidi or right-to-left content.
	 */
	protected ArrayList<Renderer> items;
	/**
	 * Set by placeInline when a text run overflows or ends without a following space.
	 */
	protected boolean pendingBreak;
	/**
	 * Makes finishRow run at most once per row.
	 */
	protected boolean finished;

	/**
	 * Its point becomes the canvas origin while drawing and measuring; getLevel and getAbsoluteX
	 * add its y and x to the parent's.
	 */
	public final FloatBox bounds;
	/**
	 * Largest measured item height seen so far; placeItem and getOffsetAt only ever raise it.
	 */
	public int usedHeight;
	/**
	 * Fixed at construction to the truncated bounds width; alignment falls back to it when no
	 * sized containing block exists.
	 */
	public int totalWidth;
	/**
	 * Reduced by each placed item and by consumeWidth; with noWrap it can go negative.
	 */
	public int remainingWidth;

	/**
	 * True when built with a positive column span; such rows are never reported as blank text.
	 */
	protected boolean fixedRow;

	/**
	 * Widths are truncated to int, so a bounds width of 300.7 gives totalWidth, containerWidth and
	 * remainingWidth of 300.
	 */
	public Row (LayoutBox parent, FloatBox aBounds, boolean aNoWrap, int columnSpan) {
		super(null);
		setParent(parent);
		bounds = aBounds;
		noWrap = aNoWrap; 
		baseOffset = 0;
		usedHeight = 0;
		totalWidth = (int)bounds.getWidth();
		containerWidth = remainingWidth = (int)bounds.getWidth();
		fixedRow = columnSpan > 0;
		items = new ArrayList<Renderer>();
	}

	@Override
	public LineBreakResult render(LayoutPhase phase) throws IOException {
		return LineBreakResult.OK;
	}

	@Override
	public void collectAnchors(Map<String, Box> anchors) {
		if (items != null) {
			for (Box item: (ArrayList<Box>) (ArrayList) items) {
				collectAnchor(anchors, item);
				item.collectAnchors(anchors);
			}
		}
	}


	/**
	 * Fit checks are skipped when the parent's white-space is Pre or Nowrap or the item is a BR.
	 * For example, with containerWidth 200, remainingWidth 50 and a 60-wide text box with a
	 * 12-wide trailing space, w becomes 48, the box is accepted, and remainingWidth drops to 2.
	 */
	public LineBreakResult placeItem(Box item, LayoutState canvas) throws IOException {
		if (item instanceof Renderer) {
			Renderer r  = (Renderer)item;
			// With no parent, whiteSpace is null, so the fit checks still apply.
			WhiteSpace whiteSpace = getParent() == null ? null : getParent().getElement().getWhiteSpace(); 
			boolean wrapping = whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.Nowrap;
			int w = (int)r.getWidth();
			// A BR claims all remaining width, so the next item on this row is forced to break.
			if (item.element != null && item.element.getType() == ElementType.BR) {
				wrapping = true;
				w = remainingWidth;
			}
			if (!wrapping) {
				// check against entire width
				if (w > containerWidth && !noWrap) {
					return new LineBreakResult(r.getWidth());
				} 
				// entire width is ok, but not enough room left; special treatment for trailing space (must be able to remove)
				if (w < containerWidth && w > remainingWidth) {
					if (r instanceof TextBox && ((TextBox)r).hasTrailingSpace()) {
						// Only the trailing space is forgiven, rounded up to whole units, since it
						// can be removed at line end.
						w -= Math.ceil(r.getElement().getFontInfo().getSpaceWidth(true));
						if (w > remainingWidth) { 
							return new LineBreakResult(r.getWidth());
						}
					} else {
						return new LineBreakResult(r.getWidth());
					}
				}
				// An item at least as wide as the line is accepted only as the first item, so an
				// overlong item always sits on its own row.
				if (w >= containerWidth && baseOffset > 0) {
					return new LineBreakResult(r.getWidth());
				}
			}
 
			// Calls removeSoftHyphen on the nearest earlier TextBox, skipping labels, before the
			// new item follows it.
			trimTrailing();

			if (r instanceof TableBox) {
				((TableBox)r).form = this;
			}

			// Registers the row as a pending item on the canvas, and a non-null getOfValue
			// switches the canvas into suppressed mode.
			if (r instanceof TextRenderer2) {
				((TextRenderer2)r).form = this;
				canvas.addPendingItem(this);
				if (((TextRenderer2)r).getOfValue() != null) {
					canvas.setSuppressed(true);
				}
			}

			// still within bounds - place it
			int obh = r.getMaxHeight2();
			int bh = r.measure(canvas);
			float space = rowIndex - usedHeight;
			float hDelta = obh - bh;
			if (bh > usedHeight || obh > rowIndex || hDelta > space) {
				usedHeight = Math.max(usedHeight, bh);
				if (space > hDelta) {
					rowIndex = (int)space + usedHeight;
				} else {
					rowIndex = (int)hDelta + usedHeight;
				}
			}

			// The item receives the current baseOffset through setWidth; both offsets then move by
			// w, which may be the trimmed width.
			r.setWidth(baseOffset);
			remainingWidth -= w;
			baseOffset += w;
			// Only baseOffset is clamped; remainingWidth keeps falling so later fit checks still
			// reject items.
			if (noWrap) {
				if (baseOffset > totalWidth) {
					baseOffset = totalWidth;
				}
			}
			r.setParent(this);
			items.add(r);
			return LineBreakResult.OK;
		}
		// A text source that is not yet a renderer is split into a box through placeInline
		// starting at offset 0.
		if (item instanceof TextRenderer) {
			return placeInline(item, 0, canvas);
		}
		// Any other box type is ignored but reported as placed.
		return LineBreakResult.OK;
	}

	/**
	 * Walks backward past LabelRenderers and stops at the first other item; only a TextBox there
	 * is changed, and an empty row is left as is.
	 */
	public void trimTrailing() {
		for(int i = items.size() - 1; i >= 0; i--) {
			Renderer r = items.get(i);
			if (r instanceof LabelRenderer) {
				continue;
			}
			if (r instanceof TextBox) {
				((TextBox)r).removeSoftHyphen();
			}
			break;
		}
	}

	/**
	 * A TextRenderer is cut into a TextBox from ofs that fits remainingWidth, flagged when the row
	 * is still empty, then placed normally. A failed placement sets pendingBreak and returns that
	 * overflow; a box without a following space also sets pendingBreak and returns a result
	 * carrying tb.offset2.
	 */
	public LineBreakResult placeInline(Box item, int ofs, LayoutState canvas) throws IOException {
		if (item instanceof Renderer) {
			return placeItem(item, canvas);
		}
		if (item instanceof TextRenderer) {
			TextRenderer tr = (TextRenderer)item;
			TextBox tb = tr.render(this, ofs, remainingWidth, items.isEmpty(), canvas);
			LineBreakResult overflow = placeItem(tb, canvas);
			if (overflow != LineBreakResult.OK) {
				pendingBreak = true;
				return overflow;
			}
			if (tb.spaceAfter) {
				return LineBreakResult.OK;
			}
			pendingBreak = true;
			return new LineBreakResult(tb.offset2, true);
		} 
		return LineBreakResult.OK;
	}


	/**
	 * A non-null childBox is only consulted for rows holding a single label.
	 */
	public void finishRow(Box childBox) throws IOException {
		if (finished) {
			return;
		}
		finished = true;


		// An empty row is still marked finished.
		if (items == null || items.size() == 0) {
			return;
		}
		// A row holding only a BR loses it and gets rowIndex 0, so the line takes no height.
		if (items.size() == 1 && items.get(0) instanceof LayoutBox2 && ((BaseBox)items.get(0)).getElement().getType() == ElementType.BR) {
			items.remove(0);
			setRowIndex(0);
			return;
		}
		// force sync line for marker box; sync line indexes with content 
		if (items.size() == 1 && items.get(0) instanceof LabelRenderer) {
			// With no child element the label's line height is used and the label is reset;
			// otherwise the child element's index becomes the row index.
			if (childBox == null || childBox.getElement() == null) {
				setRowIndex(((LabelRenderer)items.get(0)).getLineHeight());
				((LabelRenderer)items.get(0)).reset();
			} else {
				setRowIndex((int)childBox.getElement().getIndex());
			}
			return;
		}
		// Vertical or right-to-left lines get a reordered list; only horizontal left-to-right
		// lines trim a trailing space off baseOffset.
		if (getParent().getElement().getWritingMode().isVertical() || getParent().getElement().getWritingMode().isRightToLeft()) {
			items = new BidiReorderer(items, getParent().getElement().getWritingMode().isRightToLeft()).reorder();
		} else {
			// trim off trailing space
			Renderer last = items.get(items.size() - 1);
			if (last != null && last.getLastChar() == ' ') {
				baseOffset -= last.getElement().getFontInfo().getSpaceWidth(true);
			}
		}

		// Runs after reordering, so the checkbox or label that ends up first is the one moved to
		// the end.
		if (getParent().getElement().getWritingMode().isRightToLeft()) {
			// if first item is checkbox or label, move to end for right to left layout
			Renderer firstItem = items.get(0);
			if (firstItem instanceof Checkbox || firstItem instanceof LabelRenderer) {
				items.remove(0);
				items.add(firstItem);
			} 
		}
		// Offsets are reassigned from 0 in the final order; unlike repositionItems, baseOffset is
		// left unchanged.
		float offsetX = 0;
		for(Renderer r: items) {
			r.setWidth(offsetX);
			offsetX += r.getWidth();
		}
	}


	@Override
	public int getLevel() throws IOException {
		int l = 0;
		if (bounds != null) {
			l = (int)bounds.getY();
		}
		if (getParent() != null) {
			l += getParent().getLevel();
		}
		
		return l;
	}

	@Override
	public int getAbsoluteX() throws IOException {
		int l = 0;
		if (bounds != null) {
			l = (int)bounds.getX();
		}
		if (getParent() != null) {
			l += getParent().getAbsoluteX();
		}
		
		return l;
	}
	

	public boolean isFloating() {
		return false;
	}

	@Override
	public Box getChildBox(Box containingChild) {
		return containingChild;
	}

	@Override
	public int getInlineOffset() {
		return items.size();
	}

	public float getUsedHeight() {
		return usedHeight;
	}


	public float getRowWidth() throws IOException {
		return getWidth();
	}

	/**
	 * Takes the largest TextBox measure and LayoutBox2 baseline offset; other items add nothing,
	 * an empty list gives 0, and a null list falls back to usedHeight.
	 */
	public float measureMaxItem(LayoutState measureCanvas) throws IOException {
		if (items != null) {
			int maxMeasuredLine = 0;
			for (Box item: (ArrayList<Box>) (ArrayList) items) {
				if (item instanceof TextBox) {
					maxMeasuredLine = Math.max(maxMeasuredLine, ((TextBox)item).measure(measureCanvas));
				} else if (item instanceof LayoutBox2) {
					maxMeasuredLine = Math.max(maxMeasuredLine, (int)((LayoutBox)item).getBaselineOffset(measureCanvas));
				}
			}
			return maxMeasuredLine;
		} else {
			return usedHeight;
		}
	}

	/**
	 * Reserves width only when it fits: with 30 remaining, 30.5 is refused while 29.5 is taken and
	 * leaves 0, since the int field truncates.
	 */
	public boolean consumeWidth(float w) {
		if (remainingWidth < w) {
			return false;
		}
		remainingWidth -= w;
		return true;
	}

	/**
	 * Only a row whose single item is a BaseBox yields a height, its offset top; every other row
	 * gives -1.
	 */
	public float getNestedHeight(float defHeight) throws IOException {
		if (items.size() == 1 && items.get(0) instanceof BaseBox) {
			return ((BaseBox)items.get(0)).getOffsetTop();
		}
		return -1f;
	}
	@Override
	public LineBreakResult renderChildren(List<Placement> cursorPoints, int pageOffset, int pageHeight) throws IOException {

		LineBreakResult overflow = LineBreakResult.OK;

		PageRenderer ctx = (PageRenderer)getCanvas();

		ctx.setOrigin(bounds.getPoint());
		float currentY = ctx.getCurrentY();

		// Rows whose start plus getColumnCount ends at or above pageOffset, or which start below
		// the page's end, are skipped.
		if (currentY + getColumnCount() <= pageOffset) {
			ctx.restore();
			return overflow;
		}
		if (currentY > pageOffset + pageHeight) {
			ctx.restore();
			return overflow;
		}

		// A lone label with column count 1 adds its line height to the bottom check.
		int applySpace = 0;
		if (items.size() == 1 && items.get(0) instanceof LabelRenderer && items.get(0).getColumnCount() == 1) {
			applySpace = ((LabelRenderer)items.get(0)).getLineHeight();    	
		}
		if (items != null) {
			for (Renderer item: items) {
				if (item instanceof InlineAtomBox 
						|| item instanceof FormControlRender 
						|| item instanceof TextAreaBox 
						|| item instanceof TextBox 
						|| item instanceof Checkbox
						|| item instanceof LabelRenderer 
						|| item instanceof HorizontalRuleRenderer) {
					// inline page break
					int contentOffset = (int)currentY;
					// Relatively positioned, non-static rows are checked at their shifted
					// position, adding the style's top value.
					if (isRelative() && !element.getPositioning().isStatic()) {
						contentOffset += element.getStyle().getInt("top", 0);
					}
					int extraHeight = 0;
					// Climbs through ancestors that are first children and neither absolute nor
					// floated, summing their bottom padding, border and offset top; only if an
					// absolute or floated ancestor ends the climb is that total, plus its own
					// bottom padding and border, reserved.
					if (shouldBreakAfter()) {
						LayoutBox parent = getParent();
						int paddingBottom = 0;
						while(parent != null && parent.isFirstChild() && !parent.isAbsolute() && !parent.isFloated()) {
							paddingBottom += parent.getPaddingBottom() + parent.getBorderBottom() + parent.getOffsetTop();
							parent = parent.getParent();
						}
						if (parent != null && (parent.isAbsolute() || parent.isFloated())) {
							extraHeight = parent.getPaddingBottom() + parent.getBorderBottom() + paddingBottom;
						}
					}

					// With contentOffset 700, usedHeight 20, measure 20, max height 24 and no
					// extras, the bottom is 724; past pageOffset 0 plus pageHeight 720, a break is
					// needed.
					if (contentOffset + usedHeight - item.measure(ctx) + item.getMaxHeight2() + applySpace + extraHeight > pageOffset + pageHeight) {
						int maxOffsetY = pageOffset + pageHeight;
						// The cursor belongs to the parent when a break before is allowed,
						// otherwise to the item itself.
						BaseBox p = shouldBreakBefore() ? (BaseBox)getParent() : (BaseBox)item;
						Placement cursor;
						// A box taller than a page gets a cursor part way into it; otherwise the
						// cursor sits at its left margin.
						if (p.getMaxHeight2() > pageHeight) {
							cursor = p.createCursorAt(true, maxOffsetY - contentOffset + p.getMarginLeft());
						} else {
							cursor = p.createCursorAt(true, p.getMarginLeft());
						}
						// Only new placements are added; later items keep looping, so the last
						// overflow found is returned.
						if (!ctx.containsPlacement(cursor)) {
							cursorPoints.add(cursor);
							overflow = new LineBreakResult(1, ctx);
						}
					}
				} else {
					// Any non-OK result from a nested box replaces the previous one.
					LineBreakResult lbr = ((Box)item).renderChildren(cursorPoints, pageOffset, pageHeight);
					if (lbr != LineBreakResult.OK) {
						overflow = lbr;
					}
				}
			}
		}

		ctx.restore();

		return overflow;
	}

	@Override
	public int computeWidth(float wvp) throws IOException {
		WhiteSpace whiteSpace = getParent().element.getWhiteSpace(); 
		if (whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap) {
			return (int)baseOffset;
		}
		float maxWidth = 0;
		if (items != null) {
			for (Renderer item: items) {
				maxWidth = Math.max(maxWidth, ((Box)item).computeWidth(wvp));
			}
		}
		return (int)maxWidth;
	}
	@Override
	public int measureContent(Placement cursor) throws IOException {
		PageRenderer ctx = (PageRenderer)getCanvas();
		if (items != null) {
			ctx.setOrigin(bounds.getPoint());
			float currentY = ctx.getCurrentY();
			cursor.invalidate();

			int cy = cursor.getPosition();
			float partialOffsetY = 0;
			boolean matchedCurrentPosition = cursor.containsBox(this);
			for(Renderer item: items) {
				if (matchedCurrentPosition) {
					break;
				}
				if ((item instanceof InlineAtomBox 
						|| item instanceof FormControlRender 
						|| item instanceof TextAreaBox 
						|| item instanceof TextBox 
						|| item instanceof Checkbox
						|| item instanceof LabelRenderer 
						|| item instanceof HorizontalRuleRenderer) && cy > currentY && 
								(cy < currentY + getOffsetAt(item, ctx))) {
					// With currentY 500, cursor at 512 and an item span of 20, the row is pushed
					// down by 12.
					partialOffsetY = cy - currentY;
					break;
				}
			}
			// The pushed row returns early, before rowIndex is recomputed.
			if (partialOffsetY > 0 && rowIndex < ctx.getAvailableWidth()) {
				// push the row down to the cursor position
				bounds.moveY(partialOffsetY);
				ctx.restore();
				ctx.resetCurrentBox();
				return ctx.getState(); 
			}
			// rowIndex only grows here: it becomes the largest of its old value and each item's
			// offset, with nested boxes measured against the cursor first.
			int offsetY = rowIndex;
			for(Renderer item: items) {
				int itemOffsetY = item.measure(ctx);
				if (itemOffsetY > usedHeight) {
					usedHeight = itemOffsetY;
				}
				if (item instanceof InlineAtomBox 
						|| item instanceof FormControlRender 
						|| item instanceof TextAreaBox 
						|| item instanceof TextBox 
						|| item instanceof Checkbox
						|| item instanceof LabelRenderer
						|| item instanceof HorizontalRuleRenderer) {
	            	offsetY = Math.max(offsetY, getOffsetAt(item, ctx)); 
				} else {
					((LayoutBox)item).measureContent(cursor);
	            	offsetY = Math.max(offsetY, getOffsetAt(item, ctx)); 
				}
			}
			rowIndex = offsetY;	


			ctx.restore();

		}
		return ctx.getState(); 
	}

	/**
	 * Raises usedHeight to the item's measure and returns it plus the item's extra max height:
	 * usedHeight 10, measure 12, max 15 gives usedHeight 12 and a result of 15.
	 */
	protected int getOffsetAt(Renderer item, LayoutState ctx) throws IOException {
		int obh = item.getMaxHeight2();
		int bh = item.measure(ctx);
		float hDelta = obh - bh;
		if (bh > usedHeight) {
			usedHeight = bh;
		}
		return usedHeight + (int)hDelta; 
	}

	/**
	 * True once any item's element is inline; renderBlock then judges justification by the first
	 * item instead of the last.
	 */
	private boolean hasAnchored() {
		if (items != null) {
			for(Box item: (ArrayList<Box>) (ArrayList) items) {
				if (item.element != null && item.element.isInlineElement()) {
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public LineBreakResult renderBlock() throws IOException {
		LineBreakResult overflow = LineBreakResult.OK;


		PageRenderer ctx = (PageRenderer)getCanvas();
		ctx.setOrigin(bounds.getPoint());
		FloatPoint point = ctx.newOffsetBox();

		// A row starting at or past the available width on a non-full page returns a break result;
		// a row lying wholly left of the origin is skipped unless the parent holds a positioned
		// box.
		if (!ctx.isPageFull() && point.getX() >= ctx.getAvailableWidth()) {
			LineBreakResult lbr = new LineBreakResult(ctx);
			ctx.restore();
			return lbr;
		}
		if (point.getX() + rowIndex < 0 && !getParent().hasPositionedBox()) {
			ctx.restore(); // just ignore
			return LineBreakResult.OK;
		}
    	boolean isRtl = getParent().getElement().isRightToLeft();

		if (items != null) {
			// adjust for right aligning, etc
			TextAlign align = getParent().element.getTextAlign(); 
			
			// Justification falls back to left for a line whose reference text box is last in line
			// or followed by a space, when a break may follow, or for Pre and PreWrap text.
			if (align == TextAlign.Justify) {
				Renderer r = hasAnchored() ?  items.get(0) : getLastItem();
				if (r instanceof TextBox && (((TextBox)r).lastInLine || ((TextBox)r).spaceAfter)) {
					align = TextAlign.Left;
				} else if (shouldBreakAfter()) {
					align = TextAlign.Left;
				} else {
					WhiteSpace whiteSpace = getParent().element.getWhiteSpace(); 
					if (whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap) {
						align = TextAlign.Left;
					}
				}
			}
			if (align != TextAlign.Justify) {
				// A containing block with a specified or fixed width supplies the space, its
				// rowIndex if it holds a positioned box, else its baseOffset; otherwise totalWidth
				// is used.
				int availableSpace = containingBlock != null && (containingBlock.getSpecifiedWidth() != null || containingBlock.hasFixedWidth())
						? containingBlock.hasPositionedBox() ? containingBlock.rowIndex : (int)containingBlock.baseOffset : totalWidth;
				if (align == TextAlign.Center) {
					// With 300 available and 200 used, items shift right by 50.
					float offsetX = (availableSpace - baseOffset) / 2;
					ctx.setOrigin(new FloatPoint(offsetX, 0));
				} else if (align == TextAlign.Right || isRtl) {
					// Right-to-left rows also subtract the containing block's left padding, and
					// the shift never goes below 0.
					float rtlAdjust = isRtl ? containingBlock.getPaddingLeft() : 0;
					float offsetX = availableSpace > baseOffset + rtlAdjust ? availableSpace - baseOffset - rtlAdjust : 0;
					ctx.setOrigin(new FloatPoint(offsetX, 0));
				}
				// Each item with an element gets labels for its anchor name and id; at the root
				// canvas an anchor link is drawn, titled by the element or, if blank, the anchor
				// name. Drawing stops at the first non-OK item.
				for(Renderer item: items) {
					if (((Box)item).element == null) {
						continue;
					}
					AttributeValue anchor = ((Box)item).element.getStyle().getCssValue("melvatro-anchor-name");
					if (anchor != null) {
						ctx.drawLabel(point.getX() - getTextWidth(), anchor.toString());
						if (ctx.isRoot()) {
							String title = ((Box)item).element.getTitle();
							if (title.trim().length() == 0) {
								title = anchor.toString();
							}
							ctx.drawAnchor(1, title, "#" + anchor.toString(), this);
						}
					}
					anchor = ((Box)item).element.getStyle().getCssValue("id");
					if (anchor != null) {
						ctx.drawLabel(point.getX() - getTextWidth(), anchor.toString());
					}
					LineBreakResult  lbr = ((Box)item).renderBlock();
					if (lbr != LineBreakResult.OK) {
						overflow = lbr;
						break;
					}
				}
				// Pops the extra origin pushed for center, right or right-to-left alignment.
				if (align == TextAlign.Right || align == TextAlign.Center || isRtl) {
					ctx.restore();
				}
			} else {
				// Counts justifiable spaces; the end-of-line flag is true only for the last item
				// in left-to-right order and only for the first in right-to-left order.
				int spaceCount = 0;
				Iterator<Renderer>it = items.iterator();
				boolean isRtlAlign = true;
				while(it.hasNext()) {
					Renderer item = it.next();
					if (item instanceof TextBox) {
						spaceCount += ((TextBox)item).countSpaces(isRtl ? isRtlAlign : !it.hasNext());
					} 
					if (((Box)item).element != null) {
						AttributeValue anchor = ((Box)item).element.getStyle().getCssValue("melvatro-anchor-name");
						if (anchor != null) {
							ctx.drawLabel(point.getX() - getTextWidth(), anchor.toString());
							if (ctx.isRoot()) {
								String title = ((Box)item).element.getTitle();
								if (title.trim().length() == 0) {
									title = anchor.toString();
								}
								ctx.drawAnchor(1, title, "#" + anchor.toString(), this);
							}
						}
						anchor = ((Box)item).element.getStyle().getCssValue("id");
						if (anchor != null) {
							ctx.drawLabel(point.getX() - getTextWidth(), anchor.toString());
						}
					} 
					isRtlAlign = false;
				}
				// With containerWidth 300, baseOffset 270 and 10 spaces, each space widens by 3;
				// with no spaces the whole slack becomes one share.
				float partialAlignment = (containerWidth - baseOffset)/Math.max(1, spaceCount);
				spaceCount = 0;
				isRtlAlign = true;
				it = items.iterator();
				while(it.hasNext()) {
					Renderer item = it.next();
					// Each item shifts by the spaces already passed times the share; a lone
					// right-to-left text box with no spaces still shifts by one share.
					float offset = spaceCount * partialAlignment;
					if (items.size() == 1 && isRtl && item instanceof TextBox && ((TextBox)item).countSpaces(isRtlAlign) == 0) {
						offset = partialAlignment;
					}
					ctx.setOrigin(new FloatPoint(offset, 0));
					LineBreakResult lbr;
					if (item instanceof TextBox) {
						lbr = ((TextBox)item).renderText(ctx, partialAlignment, !it.hasNext(), containerWidth - offset);
						spaceCount += ((TextBox)item).countSpaces(isRtl ? isRtlAlign : !it.hasNext());
					} else {
						lbr = ((Box)item).renderBlock();
					}
					// Pops the per-item origin; on failure the row origin is popped too before
					// returning.
					ctx.restore();
					if (lbr != LineBreakResult.OK) {
						ctx.restore();
						return lbr;
					}
					isRtlAlign = false;
				}	
			}
		}



		ctx.restore();
		return overflow;
	}

	/**
	 * Only center and right alignment shift the line here; right-to-left and justify give 0.
	 */
	public float  getOffset() {
		float offsetX = 0;
		int availableSpace = containingBlock != null && (containingBlock.getSpecifiedWidth() != null || containingBlock.hasFixedWidth())
				? containingBlock.hasPositionedBox() ? containingBlock.rowIndex : (int)containingBlock.baseOffset : totalWidth;
		TextAlign align = getParent().element.getTextAlign(); 
		if (align == TextAlign.Center) {
			offsetX = (availableSpace - baseOffset) / 2;
		} else if (align == TextAlign.Right) {
			offsetX = availableSpace > baseOffset ? availableSpace - baseOffset : 0;
		}
		return offsetX;
	}
	@Override
	public boolean isPositioned() throws IOException {
		boolean positioned = true;
		PageRenderer ctx = (PageRenderer)getCanvas();
		ctx.setOrigin(bounds.getPoint());
		FloatPoint point = ctx.newOffsetBox();

		if (!ctx.isPageFull() && point.getX() >= ctx.getAvailableWidth()) {
			ctx.restore();
			return true;
		}
		if (point.getX() + rowIndex <= 0) {
			ctx.restore(); // just ignore
			return true;
		}
    	boolean isRtl = getParent().getElement().isRightToLeft();
    	
		if (items != null) {
			TextAlign align = getParent().element.getTextAlign(); 
			if (align == TextAlign.Justify) {
				Renderer r = getLastItem();
				if (r instanceof TextBox && (((TextBox)r).lastInLine || ((TextBox)r).spaceAfter)) {
					align = TextAlign.Left;
				} else {
					WhiteSpace whiteSpace = getParent().element.getWhiteSpace(); 
					if (whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap) {
						align = TextAlign.Left;
					}
				}
			}
			if (align != TextAlign.Justify) {
				int availableSpace = containingBlock != null && (containingBlock.getSpecifiedWidth() != null || containingBlock.hasFixedWidth())
						? (int)containingBlock.baseOffset : totalWidth;
				if (align == TextAlign.Center) {
					float offsetX = (availableSpace - baseOffset) / 2;
					ctx.setOrigin(new FloatPoint(offsetX, 0));
				} else if (align == TextAlign.Right || isRtl) {
					float rtlAdjust = isRtl ? containingBlock.getPaddingLeft() : 0;
					float offsetX = availableSpace > baseOffset + rtlAdjust ? availableSpace - baseOffset - rtlAdjust : 0;
					ctx.setOrigin(new FloatPoint(offsetX, 0));
				}
					
				for(Renderer item: items) {
					if (((Box)item).element != null && !((Box)item).isPositioned()) {
						positioned = false;
						break;
					}
				}
				if (align == TextAlign.Right || align == TextAlign.Center || isRtl) {
					ctx.restore();
				}
			} else {
				// spaceCount and partialAlignment stay 0, so every item is checked at offset 0;
				// the first unfit item ends the check, with or without an element.
				Iterator<Renderer>it = items.iterator();
				int spaceCount = 0;
				float partialAlignment = 0;
				while(it.hasNext()) {
					Renderer item = it.next();
					ctx.setOrigin(new FloatPoint(spaceCount * partialAlignment, 0));
					boolean itemFit;
					if (item instanceof TextBox) {
						itemFit = ((TextBox)item).isPositioned();
					} else {
						itemFit = ((Box)item).isPositioned();
					}
					ctx.restore();
					if (!itemFit) {
						ctx.restore();
						return itemFit;
					}
				}	
			}
		}


		ctx.restore();
		return positioned;
	}

	
	@Override
	public LayoutState getCanvas() {
		if (items == null || items.isEmpty()) {
			return getParent() == null ? null : getParent().getCanvas();
		}
		for (Box item: (ArrayList<Box>) (ArrayList) items) {
			LayoutState canvas = item.getCanvas();
			if (canvas != null) {
				return canvas;
			}
		}
		return getParent() == null ? null : getParent().getCanvas();
	}
	
	/**
	 * For right, center or right-to-left lines ending in a text box with a trailing space, that
	 * space's width in its parent's font is added back. With 300 available, 250 used and a 5-wide
	 * space, center gives (300 - 250 + 5) / 2 = 27.5, truncated to 27, plus the child row's left
	 * inline offset.
	 */
	public int getTrailingOffset(Box childRow) throws IOException {
		
		int trailing = 0;
		float internalSpace = 0;
		TextAlign align = getParent().element.getTextAlign(); 
		if (align == TextAlign.Right || align == TextAlign.Center || getParent().element.isRightToLeft()) {
			Renderer r = items != null && items.size() > 0 ? items.get(items.size() - 1) : null;  
			if (r != null && r instanceof TextBox && ((TextBox)r).hasTrailingSpace()) {
				Box box = ((Box)r).getParent();
				if (box != null) {
					internalSpace = box.element.getFontInfo().getStringWidth(" ", childRow.getWritingMode());
				}
			}
		}
		// Any containing block supplies its baseOffset here, whatever its width settings.
		int availableSpace = containingBlock != null ? (int)containingBlock.baseOffset : totalWidth;
		if (align == TextAlign.Right || getParent().element.isRightToLeft()) {
			trailing += availableSpace > baseOffset ? availableSpace - baseOffset + internalSpace : 0;
		} else if (align == TextAlign.Center) {
			trailing += (availableSpace - baseOffset + internalSpace) / 2;
		}
		return trailing + (int)childRow.getInlineOffsetLeft();
	}
	
	/**
	 * Requires the parent to be a LayoutBox2; the answer comes from its canFollow.
	 */
	protected boolean shouldBreakBefore() {
		return ((LayoutBox2)getParent()).canFollow(this);
	}
	
	/**
	 * Requires the parent to be a LayoutBox2; the answer comes from its canShowTitle.
	 */
	protected boolean shouldBreakAfter() {
		return ((LayoutBox2)getParent()).canShowTitle(this);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		if (items != null) {
			for(Renderer item: items) {
				sb.append(item.toString());
			}
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public StringBuilder describe(int indent, int level) throws IOException {
		
		StringBuilder prefix = append2(level);
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("<row> (").append((int)bounds.getX()).append(", ").append((int)bounds.getY()).append(")\n");
		if (items != null) {
			for(Renderer item: items) {
				sb.append(item.describe(indent, level + 1));
			}
		}
		return sb;
	}
	
	/**
	 * True for no items, or a first item with zero inline offset and zero content height that is
	 * not a horizontal rule; the first item must be a BaseBox.
	 */
	public boolean startsEmpty() throws IOException {
		if (items.size() == 0) {
			return true;
		}
		BaseBox b = (BaseBox)items.get(0);
		if (b.getInlineOffset() == 0 && b.getContentHeight() == 0 && !(b instanceof HorizontalRuleRenderer)) {
			return true;
		}
		return false;
	}

	public boolean hasSingleBlock() {
		if (items.size() != 1) {
			return false;
		}
		Box item = (Box)items.get(0);
		return (item instanceof LayoutBox2 || item instanceof TableBox);
	}

	public boolean hasNoItems() {
		return items.size() == 0;
	}
	
	/**
	 * Blank means every item is a TextBox with empty text and no named target; any label makes the
	 * row non-blank, and an empty unfixed row counts as blank.
	 */
	public boolean isBlankText() {
		if (fixedRow) { 
			return false;
		}
		if (items.size() == 0) {
			return true;
		}
		for (Renderer item: items) {
			if (item instanceof LabelRenderer) {
				return false;
			}
			if (!(item instanceof TextBox) 
					|| !"".equals(item.toString())
						|| item.hasNamedTarget()) {
				return false;
				}
		}
		return true;
	}
	
	/**
	 * Only a single empty LabelRenderer is redundant, and only against a non-null row that is not
	 * a LineBox or is blank text.
	 */
	public boolean isRedundantWith(Row row) {
		if (items.size() == 0) {
			return false;
		}
		if (items.size() == 1) {
			Renderer item = getLastItem();
			if (row != null && (!(row instanceof LineBox) || row.isBlankText())
					&& item instanceof LabelRenderer) {
				if ("".equals(item.toString())) {
					return true;
				}
			}
		}
		return false;
	}
	public Renderer getLastItem() {
		if (items == null || items.size() == 0) {
			return null;
		}
		return items.get(items.size() - 1);
	}
	
	/**
	 * Matches by identity: for items A, B, C, asking for B gives A, asking for A gives null, and
	 * an item not in the row gives C.
	 */
	public Renderer getPreviousItem(Box current) {
		if (items == null || items.size() == 0) {
			return null;
		}
		Iterator<Renderer> it = items.iterator();
		Renderer preview = it.next();
		if (preview == current) {
			return null;
		}
		while(it.hasNext()) {
			Renderer next = it.next();
			if (next == current) {
				return preview;
			}
			preview = next;
		}
		return preview;
		
	}

	/**
	 * Starts from baseOffset; for auto, non-inherited sizes other than NONE, an item of height 30
	 * whose size resolves to 1.5 at scale 1 contributes 20.
	 */
	public float getMaxLineHeight() throws IOException {
		if (items == null || items.size() == 0) {
			return 0;
		}
		if (this instanceof FlexRowBox) {
			return baseOffset;
		}
		Iterator<Renderer> it = items.iterator();
		float maxHeight = baseOffset;
		while(it.hasNext()) {
			Renderer item = it.next();
			SizeSpec sz = ((Box)item).getSizeSpec();
			if (sz.isAuto() && !sz.isInherited() && sz != SizeSpec.NONE) {
				maxHeight = Math.max(maxHeight, item.getHeight2()/sz.resolve(1f, element));
			}
		}
		return maxHeight;
	}

	/**
	 * Returns a new list of the TextRenderer2 items in row order on each call.
	 */
	public ArrayList<TextRenderer2> getFloats() {
		ArrayList<TextRenderer2> floats = new ArrayList<TextRenderer2>();
		if (items != null) {
			for(Renderer item: items) {
				if (item instanceof TextRenderer2) {
					floats.add((TextRenderer2)item);
				}
			}
		}
		return floats;
	}
	
	/**
	 * Like the end of finishRow but also stores the total: widths 40 and 25 get offsets 0 and 40,
	 * and baseOffset becomes 65.
	 */
	public void repositionItems() throws IOException {
		if (items != null) {
			float startX = 0;
			for(Renderer item: items) {
				item.setWidth(startX);
				float w = item.getWidth();
				startX += w;
			}
			baseOffset = startX;
		}
	}

	public LayoutBox getBlockParent() {
		return null;
	}
}
