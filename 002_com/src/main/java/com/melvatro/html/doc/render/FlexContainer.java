/*
 * Lays out one row of items left to right and later paginates, renders and aligns that row.
 * placeChild and placeItem accept an item only while the width test passes; otherwise they return
 * a non-CONTINUE RenderResult, and nothing is added. Accepted children go into children, while
 * contentWidth, remainingWidth, usedHeight and positionX grow. alignItems runs once after filling
 * to assign each child its x offset. layoutPaged, renderContent, getEmptyResult and canBreakInside
 * each push the row's offset onto the shared render context with setOffset and pop it with restore
 * before returning.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.CssStyle.WhiteSpace;
import com.melvatro.html.doc.bidi.BidiReorderer;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.Pagination.PageBreak;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Offset;
import com.melvatro.html.doc.util.RowMetrics;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FlexContainer extends LayoutBox {

	/**
	 * Supplies the row's maximum width, the X and Y summed by getPageIndex and getDepth, and the
	 * position pushed onto the render context.
	 */
	public final RowMetrics metrics;
	protected ArrayList<Layoutable> children;

	/**
	 * Starts at the metrics' max width and drops by each placed child's outer width, so it reaches
	 * 0 after a BR and can go negative when a child is forced in.
	 */
	public int remainingWidth;
	public int maxWidth;
	/**
	 * Largest border spacing among placed children; child bottoms are measured from it, and
	 * computeItemEnd raises it as a side effect.
	 */
	public int usedHeight;
	/**
	 * When set, an over-wide child is still accepted on an empty row, and contentWidth is capped
	 * at maxWidth.
	 */
	protected boolean clipOverflow;
	/**
	 * True for any positive allowBreakLimit; isBlankRow then always answers false.
	 */
	protected boolean allowBreak;

	public FlexContainer(LayoutBox parent, RowMetrics metrics, boolean clipOverflow, int allowBreakLimit) {
		// No node is passed; the parent is attached through setContainer on the next line.
		super(null);
		this.setContainer(parent);
		this.metrics = metrics;
		this.clipOverflow = clipOverflow;
		contentWidth = 0;
		usedHeight = 0;
		maxWidth = (int)metrics.getMaxWidth();
		remainingWidth = (int)metrics.getMaxWidth();
		availableWidth = remainingWidth; 
		allowBreak = allowBreakLimit > 0;
		children = new ArrayList<Layoutable>();
	}

	@Override
	public RenderResult layout(WidthPass pass) {
		// Does no work; the row is filled through placeChild and placeItem instead.
		return RenderResult.CONTINUE;
	}

  	@Override
	public void collectAnchors(Map<String, ElementRenderer> anchors) {
  		if (children != null) {
  	  	  	// Each child is registered first and then asked for its own nested anchors.
  	  	  	for (ElementRenderer item : (ArrayList<ElementRenderer>) (ArrayList) children) {
  	  	  	  registerAnchors(anchors, item);
  	  	  	  item.collectAnchors(anchors);
  	  	  	} 
  		}
  	}

	/**
	 * Set by placeItem whenever an inline fragment was refused or left unfinished.
	 */
	protected boolean overflowed;
	/**
	 * Fit test by width only. Example: availableWidth 300, remainingWidth 100, contentWidth 200; a
	 * 150-wide child is below 300 but above 100, so RenderResult(150) comes back and nothing is
	 * added. A 350-wide child is refused unless clipOverflow is set and the row is still empty.
	 */
	public RenderResult placeChild(ElementRenderer item, Pagination pager) {
		if (item instanceof Layoutable) {
			Layoutable child = (Layoutable)item;
			WhiteSpace ws = getContainer() == null ? null : getContainer().getNode().getWhiteSpace();
			// Under Pre or Nowrap on the container's node, the width test is skipped and the item
			// is always placed.
			boolean forcedWrap = ws == WhiteSpace.Pre || ws == WhiteSpace.Nowrap;
			float width = child.getOuterWidth();
			// A BR always fits and consumes exactly the remaining width.
			if (item.node != null && item.node.getKind() == ElementKind.BR) {
				forcedWrap = true;
				width = remainingWidth;
			}
			if (!forcedWrap) {
				if (width > availableWidth && !clipOverflow) {
					return new RenderResult(width);
				}
			    if ((width < availableWidth && width > remainingWidth) || (width >= availableWidth && contentWidth > 0)) {
			    	return new RenderResult(width); 
			    }
			}
		    // The last non-text fragment loses its trailing spaces before the new child is placed
		    // after it.
		    trimTrailingSpaces();
			if (child instanceof BlockBox) {
				((BlockBox)child).owner = this;
			}
			if (child instanceof AnchorRef) {
				((AnchorRef)child).owner = this;
				// The pager learns this row owns an anchor; a child with a link target also marks
				// a link pending.
				pager.registerAnchorOwner(this);
				if (((AnchorRef)child).getLinkTarget() != null) {
					pager.setLinkPending(true);
				};
			}
			// lh is the child's border spacing and th its height beyond that. If the child exceeds
			// the row on either side, usedHeight grows to lh and positionX becomes usedHeight plus
			// the larger of the old below part and th. Example: usedHeight 10, positionX 14, child
			// height 20, lh 12 gives usedHeight 12 and positionX 20.
			int height = child.getOuterHeight();
			int lh = child.getBorderSpacing(pager);
			float cy = positionX - usedHeight;
			float th = height - lh;
			if (lh > usedHeight || height > positionX || th > cy) {
				usedHeight = Math.max(usedHeight, lh);
				if (cy > th) {
					positionX = usedHeight + (int)cy;
				}else {
					positionX = usedHeight + (int)th;
				}
			};
			// The width placed so far becomes the child's starting x, the same running sum that
			// alignItems and reflowChildren assign.
			child.setWidth(contentWidth);
			remainingWidth -= width;
			contentWidth += width;
			// Keeps the reported width within the row when clipping lets an over-wide child in.
			if (clipOverflow && contentWidth > maxWidth) {
				contentWidth = maxWidth;
			}
			child.setParent(this);
			children.add(child);
			return RenderResult.CONTINUE;
		}
		if (item instanceof InlineBox) {
			// InlineBox items are cut into fragments by placeItem with zero margin.
			return placeItem(item, 0, pager);
		}
		return RenderResult.CONTINUE;
	}

	/**
	 * Walks back past trailing TextItems and trims the first other child only if it is an
	 * InlineFragment; any other kind ends the walk untouched.
	 */
	public void trimTrailingSpaces() {
		for (int i = children.size() - 1; i >= 0; i--) {
			Layoutable last = children.get(i);
			if (last instanceof TextItem) {
				// skip trailing text items
				continue;
			}
			if (last instanceof InlineFragment) {
				((InlineFragment)last).trimEnd();
			}
			break;
		}
	}

	public RenderResult placeItem(ElementRenderer item, int margin, Pagination pager) {
		if (item instanceof Layoutable) {
			return placeChild(item, pager);
		}
		if (item instanceof InlineBox) {
			// The fragment is sized to remainingWidth and told whether the row is still empty.
			InlineFragment fragment = ((InlineBox)item).
					createFragment(this, margin, remainingWidth, children.isEmpty(), pager);
			RenderResult em = placeChild(fragment, pager);
			// A refused fragment passes its RenderResult up. An accepted one that does not end the
			// line yields RenderResult(breakHeight, true). Both cases mark overflowed.
			if (em != RenderResult.CONTINUE) {
				overflowed = true;
				return em;
			}
			if (fragment.endsLine) {
				return RenderResult.CONTINUE;
			}
			overflowed = true;
			return new RenderResult(fragment.breakHeight, true);
		}
		return RenderResult.CONTINUE;		
	}

	/**
	 * Makes alignItems run once, so reordering and offset assignment are not repeated.
	 */
	protected boolean layoutDone;
	public void alignItems(ElementRenderer container) {
		if (layoutDone) {
			return;
		}
		layoutDone = true;
		if (children == null) {
			return;
		}
		if (children.size() == 0) {
			return;
		}
		// A row holding only a BR is emptied and gets positionX 0.
		if (children.size() == 1 && children.get(0) instanceof BaseRenderer) {
			if ((((LayoutBox)children.get(0)).getNode().getKind() == ElementKind.BR)) {
				children.remove(0);
				setPositionX(0);
				return;
			}
		}
		// A lone TextItem moves its offset into positionX and clears it on the item. When the
		// container has a node, that node's offsetX is used instead and the item keeps its offset.
		if (children.size() == 1 && children.get(0) instanceof TextItem) {
			if (container == null || container.getNode() == null) {
				setPositionX(((TextItem)children.get(0)).getOffset());
				((TextItem)children.get(0)).resetOffset();
			}else {
				setPositionX((int)container.getNode().getOffsetX());
			}
			return;
		}
		// Mixed or RTL text is reordered into a new list that replaces children.
		if (getContainer().getNode().getBidi().isMixed()|| getContainer().getNode().getBidi().isRtl()) {
			children = new BidiReorderer(children, getContainer().getNode().getBidi().isRtl()).reorder();
		}
		// Under RTL, a leading AbsoluteItem or TextItem is moved to the end after reordering.
		if (getContainer().getNode().getBidi().isRtl()) {
			Layoutable first = children.get(0);
			if (first instanceof AbsoluteItem || first instanceof TextItem) {
				children.remove(0);
				children.add(first);
			}
		}
		// Start offsets are running sums of outer widths; widths 30, 50 and 20 give offsets 0, 30
		// and 80.
		float w = 0;
		for (Layoutable item : children) {
			item.setWidth(w);
			w += item.getOuterWidth();
		}
	}
	
	@Override
	public int getDepth() {
		// Adds this row's Y to the container's depth recursively; null metrics count as 0.
		int y = 0;
		if (metrics != null) {
			y = (int)metrics.getY();
		}
		if (getContainer() != null) {
			return y + getContainer().getDepth();
		}
		return y;
	}

	@Override
	public int getPageIndex() {
		// Same recursion as getDepth, but over metrics X.
		int x = 0;
		if (metrics != null) {
			x = (int)metrics.getX();
		}
		if (getContainer() != null) {
			return x + getContainer().getPageIndex();
		}
		return x;
	}

	@Override
	public ElementRenderer unwrap(ElementRenderer item) {
		return item;
	}

	@Override
	public int getChildCount3() {
		return children.size();
	}

	public float getUsedHeight() {
		return usedHeight;
	}

	@Override
	public float computeContentHeight(Pagination pager) {
		if (children != null) {
			int h = 0;
			for (ElementRenderer e : (ArrayList<ElementRenderer>) (ArrayList) children) {
				if (e instanceof InlineFragment) {
					h = Math.max(h, ((InlineFragment)e).getBorderSpacing(pager));
					continue;
				}
				if (e instanceof BaseRenderer) {
					float x = ((LayoutBox)e).computeContentHeight(pager);
					h = Math.max(h, (int)x);
				}
			}
			return h;
		}
		return usedHeight;
	}
	
	/**
	 * Takes width only when it fits fully; remaining 40 and a request of 50 return false with
	 * nothing changed. Unlike placeChild, it leaves contentWidth alone.
	 */
	public boolean consumeWidth(float width) {
		if (remainingWidth < width) {
			return false;
		}
		remainingWidth -= width;
		return true;
	}

	/**
	 * Returns -1 unless the row holds exactly one LayoutBox.
	 */
	public float measureSingleChild(float maxWidth) {
		if (children.size() == 1 && children.get(0) instanceof LayoutBox) {
			return ((LayoutBox)children.get(0)).computeMaxWidth(maxWidth);
		}
		return -1;
	}

	@Override
	public RenderResult layoutPaged(List<PageBreak> pagebreaks, int offset, int height) throws IOException {
		RenderResult em = RenderResult.CONTINUE;		
		BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
		// Every return path below calls restore to pop this offset. The row is skipped when it
		// ends at or above offset or starts below offset plus height.
		ctx.setOffset(metrics.getPosition());
		float y = ctx.getY();
		if (y + getPositionX() <= offset) {
			ctx.restore();
			return em;
		}
		if (y > offset + height) {
			ctx.restore();
			return em;
		}
		
		int ofs = 0;
		// A single one-row TextItem adds its offset to the bottom checked below.
		if (children.size() == 1 && children.get(0) instanceof TextItem && children.get(0).getRowSpan() == 1) {
			ofs = ((TextItem)children.get(0)).getOffset();
		}
		// A page-break-avoid row that crosses the page end but is shorter than a page gets one
		// break. The break is taken at the container when this is its leading row, otherwise at
		// the row itself. If the context cannot take it, the break is queued and RenderResult(1,
		// ctx) returned.
		if (isPageBreakAvoid() && (y + getPositionX() > (offset + height)) && getPositionX() < ctx.getPageHeight()) {
			PageBreak pagebreak = (isLeadingRow() ? getContainer() : this).getPageBreak(true, 0);
			if (!ctx.tryPageBreak(pagebreak)) {
				pagebreaks.add(pagebreak);
				em = new RenderResult(1, ctx);
			}
			ctx.restore();
			return em;
		}

		if (children != null) {
			for (Layoutable child : children) {
				// Leaf item kinds fall through to the overflow test. Any other child paginates
				// itself recursively, and a non-CONTINUE result from it is kept.
				if (child instanceof SpacerItem || child instanceof WrapItem) {
				}else
				if (child instanceof ScrollbarRenderer) {
				}else
				if (child instanceof InlineFragment) {
				}else
				if (child instanceof AbsoluteItem) {
				}else
				if (child instanceof TextItem) {
				}else
				if (child instanceof MarkerItem) {
				}else {
					RenderResult r = ((ElementRenderer)child).layoutPaged(pagebreaks, offset, height);
					if (r != RenderResult.CONTINUE) {
						em = r;
					}
					continue;
				}
				int top = (int)y;
				// A positioned row with a non-auto CSS top is checked that many units lower.
				if (isPositioned() &&!node.getPosition().isAutoTop()) {
					top += node.getCssStyle().getInteger("top", 0);
				}
				int extraSpace = 0;
				// On the container's trailing row, the bottom border, padding and margin of root
				// ancestors without background that are not displayed are summed. The first
				// ancestor with a background or display then adds its own bottom border and
				// padding.
				if (isTrailingRow()) {
					LayoutBox parent = getContainer();
					int accumulatedSpace = 0;
					while (parent != null && parent.isRoot() && !parent.hasBackground() &&!parent.isDisplayed()) {
						accumulatedSpace += 
							parent.getBorderBottomPx()
							+ parent.getPaddingBottomPx()
							+ parent.getMarginBottomPx();
						parent = parent.getContainer();
					}
					if (parent != null && (parent.hasBackground() || parent.isDisplayed())) {
						extraSpace = parent.getBorderBottomPx() + parent.getPaddingBottomPx() + accumulatedSpace;
					}
				}
				// Child bottom is top plus usedHeight minus lh plus height, plus offsets. Example:
				// top 900, usedHeight 12, lh 12, height 20 gives 920, which breaks against a page
				// end of 910.
				if (top + usedHeight - child.getBorderSpacing(ctx) + child.getOuterHeight() + ofs + extraSpace > offset + height) {
					int breakPosition = offset + height;
					LayoutBox boxForBreak = isLeadingRow() ? getContainer() : (LayoutBox)child;
					PageBreak pagebreak;
					// A box taller than the page breaks at the page end measured from its top,
					// plus its min content. Any other box breaks at its min content.
					if (boxForBreak.getOuterHeight() > height) {
						pagebreak = boxForBreak.getPageBreak(true, (breakPosition - top + boxForBreak.getMinContentPx()));
					}else {
						pagebreak = boxForBreak.getPageBreak(true, boxForBreak.getMinContentPx());						
					}
					if (!ctx.tryPageBreak(pagebreak)) {
						pagebreaks.add(pagebreak);
						em = new RenderResult(1, ctx);
					}
				}
			} 
		}
		ctx.restore();
		return em;
	}

	@Override
	public int computeHeight(float width) throws ForcedTerminationException {
		// Pre and PreWrap rows return contentWidth; other rows return the tallest child's height
		// at the given width.
		WhiteSpace ws = getContainer().node.getWhiteSpace();
		if (ws == WhiteSpace.Pre || ws == WhiteSpace.PreWrap) {
			return (int)contentWidth;
		}
		float h = 0;
		if (children != null) {
			for (Layoutable child : children) {
				float x = ((ElementRenderer)child).computeHeight(width);
				h = Math.max(h, x);
			}
		}
		return (int)h;
	}

	@Override
	public int renderContent(PageBreak pagebreak) throws IOException {
		BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
		if (children != null) {
			ctx.setOffset(metrics.getPosition());
			float y = ctx.getY();
			pagebreak.begin();
			// First pass looks at leaf items only. The first whose extent crosses the break
			// position sets brh, the part of the row above the break. The pass is skipped when the
			// break is at this row.
			int pageBreakPosition = pagebreak.getPosition();
			float brh = 0;
			boolean pageBreakBefore = pagebreak.isAt(this);
			Iterator<Layoutable> itor = children.iterator();
			while(!pageBreakBefore && itor.hasNext()) {
				Layoutable child = itor.next();
				if (child instanceof SpacerItem || child instanceof WrapItem) {
				}else
				if (child instanceof ScrollbarRenderer) {
				}else
				if (child instanceof InlineFragment) {
				}else
				if (child instanceof AbsoluteItem) {
				}else
				if (child instanceof TextItem) {
				}else
				if (child instanceof MarkerItem) {
				}else {
					continue;
				}
				if (pageBreakPosition > y && pageBreakPosition < y + computeItemEnd(child, ctx)) { 
					// child intersects page break - render row to break position
					brh = pageBreakPosition - y;
					break;
				}
			}
			// The row is cut at the break: the metrics height shrinks to brh and the context
			// commits without rendering any child.
			if (brh > 0 && positionX < ctx.getPageHeight()) {
				metrics.adjustHeight(brh);
				ctx.restore();
				ctx.commit();
				return ctx.getRenderedHeight();
			}
			// Second pass renders the nested boxes and sets positionX to the largest child end.
			int h = positionX;
			for (Layoutable child : children) {
				int lh = child.getBorderSpacing(ctx);
				if (lh > usedHeight) {
					usedHeight = lh;
				}
				if (child instanceof SpacerItem || child instanceof WrapItem) {
					h = Math.max(h, computeItemEnd(child, ctx));
				}else
				if (child instanceof ScrollbarRenderer) {
					h = Math.max(h, computeItemEnd(child, ctx));
				}else
				if (child instanceof InlineFragment) {
					h = Math.max(h, computeItemEnd(child, ctx));
				}else
				if (child instanceof AbsoluteItem) {
					h = Math.max(h, computeItemEnd(child, ctx));
				}else
				if (child instanceof TextItem) {
					h = Math.max(h, computeItemEnd(child, ctx));
				}else
				if (child instanceof MarkerItem) {
					h = Math.max(h, computeItemEnd(child, ctx));
				}else {
					((LayoutBox)child).renderContent(pagebreak);
					h = Math.max(h, computeItemEnd(child, ctx));
				}
			} 
			positionX = h;
			ctx.restore();
		}
		return ctx.getRenderedHeight();
	}

	/**
	 * The bottom is usedHeight, first raised to the child's lh if that is larger, plus the child's
	 * height beyond lh. Example: usedHeight 10, height 20, lh 14 gives usedHeight 14 and end 20.
	 */
	protected int computeItemEnd(Layoutable child, Pagination pager) {
		int height = child.getOuterHeight();
		int lh = child.getBorderSpacing(pager);
		float h2 = height - lh;
		float h1 = positionX - usedHeight;
		if (lh > usedHeight) {
			usedHeight = lh;
		}
		return usedHeight + (int)h2;
	}
	
	@Override
	public RenderResult getEmptyResult() throws IOException {
		RenderResult em = RenderResult.CONTINUE;		
		BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
		ctx.setOffset(metrics.getPosition());
		Offset rctx = ctx.getOffset();
		// A row at or past the page height on a non-empty page returns RenderResult(ctx). A row
		// wholly above the origin returns CONTINUE when its container has no content.
		if (!ctx.isEmptyPage() && rctx.getX() >= ctx.getPageHeight()) {
			RenderResult result = new RenderResult(ctx);
			ctx.restore();
			return result; 
		}
		if (rctx.getX() + positionX < 0 && !getContainer().hasContent()) {
			ctx.restore();
			return RenderResult.CONTINUE;	
		}
		boolean isRtl = getContainer().getNode().isRtl();
		if (children != null) {
			TextAlign align = getContainer().node.getTextAlign();
			// Justify falls back to left when the last child is a fragment that starts or ends a
			// line, on the trailing row, or under Pre and PreWrap.
			if (align == TextAlign.Justify) {
				Layoutable lastChild = getLastChild();
				if (lastChild instanceof InlineFragment && (((InlineFragment)lastChild).startsLine || ((InlineFragment)lastChild).endsLine)) {
					align = TextAlign.Left;
				} else if (isTrailingRow()) {
					align = TextAlign.Left;
				}else {
					WhiteSpace ws = getContainer().node.getWhiteSpace();
					if (ws == WhiteSpace.Pre || ws == WhiteSpace.PreWrap) {
						align = TextAlign.Left;
					}
				}
			}
			if (align != TextAlign.Justify) {
				// The alignment width is maxWidth unless the container has a display or floats. In
				// that case it is the container's positionX when it has content, otherwise its
				// contentWidth.
				int w = maxWidth;
				if (container != null && (container.getDisplay() != null || container.isFloating())) {
					if (container.hasContent()) {
						w = container.positionX;
					} else {
						w = (int)container.contentWidth;
					}
				}
				// Center shift: width 400 and content 300 give dw 50.
				if (align == TextAlign.Center) {
					float dw = (w - contentWidth) / 2;
					ctx.setOffset(new Offset(dw, 0));
				}else if (align == TextAlign.Right || isRtl) {
					// Right or RTL shift is the free width minus the left padding under RTL,
					// floored at 0. Width 400, content 300 and padding 20 give 80.
					float pl = isRtl ? container.getPaddingLeft(w) : 0;
					float dw = (w > contentWidth + pl) ? w - (float)contentWidth - pl : 0;
					ctx.setOffset(new Offset(dw, 0));
				}
				// For each child with a node, the melvatro-anchor-name value and the id are
				// registered as anchors at the row offset minus the top padding. A named anchor
				// also gets a link titled with the node's text, or with the anchor name when that
				// text is blank. The first non-CONTINUE child result stops the walk.
				for (Layoutable child : children) {
					if (((ElementRenderer)child).node == null) {
						continue;
					}
					CssValue anchor = ((ElementRenderer)child).node.getCssStyle().getCssValue("melvatro-anchor-name");
					if (anchor != null) {
						ctx.addAnchor(rctx.getX() - getPaddingTop(availableWidth), anchor.toString());
						if (ctx.isLinkable()) {
							String title = ((ElementRenderer)child).node.getText();
							if (title.trim().length() == 0) {
								title = anchor.toString();
							}
							ctx.addLink(1, title, "#" + anchor.toString(), this);
						}
					};
					CssValue fragId = ((ElementRenderer)child).node.getCssStyle().getCssValue("id");
					if (fragId != null) {
						ctx.addAnchor(rctx.getX() - getPaddingTop(availableWidth), fragId.toString());
					};
					RenderResult r = ((ElementRenderer)child).getEmptyResult();
					if (r != RenderResult.CONTINUE) {
						em = r;
						break;
					}
				} 
				// Pops the shift pushed for center, right or RTL; left alignment pushed none.
				if (align == TextAlign.Right || align == TextAlign.Center || isRtl) {
					ctx.restore();
				}
			} else {
				// First pass counts spaces in fragments, treating the final child as last, and
				// registers anchors for the other nodes. The divisor is at least 1. Example:
				// availableWidth 400, contentWidth 370 and 6 spaces give 5 extra per space.
				int spaceCount = 0;
				Iterator<Layoutable> itor = children.iterator();
				while(itor.hasNext()) {
					Layoutable child = itor.next();
					if (child instanceof InlineFragment) {
						spaceCount += ((InlineFragment)child).countSpaces(!itor.hasNext());
					} else if (((ElementRenderer)child).node != null) {
						CssValue anchor = ((ElementRenderer)child).node.getCssStyle().getCssValue("melvatro-anchor-name");
						if (anchor != null) {
							ctx.addAnchor(rctx.getX() - getPaddingTop(availableWidth), anchor.toString());
							if (ctx.isLinkable()) {
								String title = ((ElementRenderer)child).node.getText();
								if (title.trim().length() == 0) {
									title = anchor.toString();
								}
								ctx.addLink(1, title, "#" + anchor.toString(), this);
							}
						};
						CssValue fragId = ((ElementRenderer)child).node.getCssStyle().getCssValue("id");
						if (fragId != null) {
							ctx.addAnchor(rctx.getX() - getPaddingTop(availableWidth), fragId.toString());
						};
					}
				}
				float extra = (availableWidth - contentWidth) / (float)Math.max(1, spaceCount);
				itor = children.iterator();
				int space = 0;
				while(itor.hasNext()) {
					Layoutable child = itor.next();
					// Each child is shifted by extra times the spaces before it, and fragments
					// also receive extra to widen their own spaces.
					float ofs = extra * (float)space;
					ctx.setOffset(new Offset(ofs, 0));
					RenderResult r;
					if (child instanceof InlineFragment) {
						r = ((InlineFragment)child).layoutFragment(ctx, extra, !itor.hasNext());
						space += ((InlineFragment)child).countSpaces(!itor.hasNext());
					} else {
						r = ((ElementRenderer)child).getEmptyResult();
					}
					ctx.restore();
					if (r != RenderResult.CONTINUE) {
						em = r;
						ctx.restore();
						return em;
					}
				}
			}
		}
		ctx.restore();
		return em;
	}

	@Override
	public boolean canBreakInside() throws IOException {
		boolean result = true;
		BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
		ctx.setOffset(metrics.getPosition());
		Offset rctx = ctx.getOffset();
		// Follows getEmptyResult's positioning but returns false at the first child with a node
		// that cannot break. The trailing-row justify fallback is absent, and the width is always
		// the container's contentWidth.
		if (!ctx.isEmptyPage() && rctx.getX() >= ctx.getPageHeight()) {
			ctx.restore();
			return true; 
		}
		if (rctx.getX() + positionX <= 0) {
			ctx.restore();
			return true;	
		}
		boolean isRtl = getContainer().getNode().isRtl();
		if (children != null) {
			TextAlign align = getContainer().node.getTextAlign();
			if (align == TextAlign.Justify) {
				Layoutable lastChild = getLastChild();
				if (lastChild instanceof InlineFragment && (((InlineFragment)lastChild).startsLine || ((InlineFragment)lastChild).endsLine)) {
					align = TextAlign.Left;
				} else {
					WhiteSpace ws = getContainer().node.getWhiteSpace();
					if (ws == WhiteSpace.Pre || ws == WhiteSpace.PreWrap) {
						align = TextAlign.Left;
					}
				}
			}
			if (align != TextAlign.Justify) {
				int w = maxWidth;
				if (container != null && (container.getDisplay() != null || container.isFloating())) {
					w = (int)container.contentWidth;
				}
				if (align == TextAlign.Center) {
					float dw = (float)(w - contentWidth) / 2f;
					ctx.setOffset(new Offset(dw, 0));
				}else if (align == TextAlign.Right || isRtl) {
					float pl = isRtl ? container.getPaddingLeft(w) : 0;
					float dw = (w > contentWidth + pl) ? (w - (float)contentWidth - pl) : 0;
					ctx.setOffset(new Offset(dw, 0));
				}
				for (Layoutable child : children) {
					if (((ElementRenderer)child).node == null) {
						continue;
					}
					if (!((ElementRenderer)child).canBreakInside()) {
						result = false;
						break;
					}
				} 
				if (align == TextAlign.Right || align == TextAlign.Center || isRtl) {
					ctx.restore();
				}
			} else {
				int spaceCount = 0;
				float extra = 0;
				Iterator<Layoutable> itor = children.iterator();
				int space = 0;
				// Children are asked in order, and the first that cannot break ends the method.
				while(itor.hasNext()) {
					Layoutable child = itor.next();
					float ofs = extra * (float)space;
					ctx.setOffset(new Offset(ofs, 0));
					boolean r;
					if (child instanceof InlineFragment) {
						r = ((InlineFragment)child).canBreakInside();
					} else {
						r = ((ElementRenderer)child).canBreakInside();
					}
					ctx.restore();
					if (!r) {
						result = r;
						ctx.restore();
						return result;
					}
				}
			}
		}
		ctx.restore();
		return result;
	}

	@Override
	public Pagination getRenderContext() {
		// The first non-null context from a child wins; otherwise the container's is used, or null
		// when there is none.
		if (children != null && !children.isEmpty()) {
			for (Layoutable child : children) {
				Pagination ctx = ((ElementRenderer)child).getRenderContext();
				if (ctx != null) {
					return ctx;
				}
			}
		}
		return getContainer() == null ? null : getContainer().getRenderContext();
	}

	/**
	 * Leading offset for a child under right, center or RTL alignment. After a fragment with a
	 * trailing space, one space in its container's font is added. Right-aligned example: width
	 * 400, content 300 and space 4 give 104, and center gives 52; the child's additional width is
	 * added to either.
	 */
	public int spaceBefore(ElementRenderer child) {
		int result = 0;
		float space = 0;
		TextAlign align = getContainer().node.getTextAlign();
		if (align == TextAlign.Right || align == TextAlign.Center || getContainer().node.isRtl()) {
			Layoutable prev = children != null && children.size() > 0 ? children.get(children.size() - 1) : null;
			if ( prev != null && prev instanceof InlineFragment && ((InlineFragment)prev).hasTrailingSpace()) {
				ElementRenderer pc = ((ElementRenderer)prev).getContainer();
				if (pc != null) {
					space = pc.node.getFontMetrics().measureWidth(" ", child.isAbsolutelyPositioned());
				}
			}
		}
		int maxWidth = container != null ? (int)container.contentWidth : this.maxWidth;
		if (align == TextAlign.Right || getContainer().node.isRtl()) {
			result += maxWidth > contentWidth ? (int)((float)maxWidth - (float)contentWidth + space) : 0;
		} else
		if (align == TextAlign.Center) {
			result += (int)((float)(maxWidth - contentWidth + space) / 2f);
		}
		return result + (int)child.getAdditionalWidth();
	}


	/**
	 * Both row-position tests need the container to be a BaseRenderer.
	 */
	protected boolean isLeadingRow() {
		return ((BaseRenderer)getContainer()).isLeadingRow(this);
	}

	protected boolean isTrailingRow() {
		return ((BaseRenderer)getContainer()).isTrailingRow(this);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("[");
		if (children != null) {
			for (Layoutable child : children) {
				buf.append(child.toString());
			} 
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Prints a row header with the metrics X and Y, then each child dumped one indent deeper.
	 */
	@Override
	public StringBuilder toTreeString(int depth, int indent) {
		StringBuilder prefix = createIndent(indent);
		StringBuilder buf = new StringBuilder(prefix);
		buf.append("<row> (").append((int)metrics.getX()).append(", ").append((int)metrics.getY()).append(")\n");
		if (children != null) {
			for (Layoutable child : children) {
				buf.append(child.dump(depth, indent + 1));
			} 
		}
		return buf;
	}

	public boolean isMarker() {
		return false;
	}

	/**
	 * Only the first child is checked: the row is empty when that child has no children, zero box
	 * space and is not a marker.
	 */
	public boolean isEmptyRow() {
		if (children.size() == 0) {
			return true;
		}
		LayoutBox child = (LayoutBox)children.get(0);
		if (child.getChildCount3() == 0 && child.getBoxSpace(0) == 0 && !(child instanceof MarkerItem)) {
			return true;
		}
		return false;
	}

	public boolean isSingleBlockLike() {
		if (children.size() != 1) {
			return false;
		}
		ElementRenderer child = (ElementRenderer)children.get(0);
		if (child instanceof BaseRenderer) {
			return true;
		}
		if (child instanceof BlockBox) {
			return true;
		}
		return false;
	}

	public boolean hasNoChildren() {
		return children.size() == 0;
	}

	/**
	 * Blank when every child is a non-text InlineFragment whose string is empty; any other child
	 * makes the row non-blank.
	 */
	public boolean isBlankRow() {
		if (allowBreak) {
			return false;
		}
		if (children.size() == 0) {
			return true;
		}
		for (Layoutable child : children) {
			if (!(child instanceof TextItem) && child instanceof InlineFragment && "".equals(child.toString())) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Only a row whose single child is an empty-string TextItem merges, and only into a non-null
	 * prev that is not a TableRow or is blank.
	 */
	public boolean canMergeInto(FlexContainer prev) {
		if (children.size() == 0) {
			return false;
		}
		if (children.size() == 1) {
	        Layoutable firstChild = getLastChild();
	        if (prev!= null && ((!(prev instanceof TableRow) || prev.isBlankRow()) && (firstChild instanceof TextItem) && "".equals(firstChild.toString()))) {
	          return true;
	        }
		}
		return false;
	}

	public Layoutable getLastChild() {
		if (children == null || children.size() == 0) {
			return null;
		}
		return children.get(children.size() - 1);
	}

	/**
	 * Matches by identity. Returns null when item is first; when item is absent, the last child is
	 * returned.
	 */
	public Layoutable getPreviousChild(ElementRenderer item) {
		if (children == null || children.size() == 0) {
			return null;
		}
		Iterator<Layoutable> i = children.iterator();
		Layoutable last = i.next();
		if (last == item) {
			return null;
		}
		while(i.hasNext()) {
			Layoutable next = i.next();
			if (next == item) {
				return last;
			}
			last = next;
		}
		return last;
	}

	/**
	 * FlexRowLayout rows return contentWidth directly. Otherwise a child with a non-auto
	 * percentage style raises min to its preferred size divided by the resolved fraction;
	 * preferred size 50 at a fraction of 0.25 gives 200.
	 */
	public float computeMinHeight() {
		if (children == null || children.size() == 0) {
			return 0;
		}
		if (this instanceof FlexRowLayout) {
			return contentWidth;
		}
		Iterator<Layoutable> i = children.iterator();
		float min = contentWidth;
		while(i.hasNext()) {
			Layoutable child = i.next();
			Length l = ((ElementRenderer)child).getStyle();
			if (l.isPercentage() && !l.isAuto()) {
				float m = child.getPreferredSize() / l.resolve(1, node);
				min = Math.max(min, m);
			}
		}
		return min;
	}

	public ArrayList<AnchorRef> getAnchors() {
		// Builds a new list on each call, holding only the AnchorRef children in row order.
		ArrayList<AnchorRef> anchors = new ArrayList<AnchorRef>();
		if (children != null) {
			for (Layoutable child : children) {
				if (child instanceof AnchorRef) {
					anchors.add((AnchorRef) child);
				}
			}
		}
		return anchors;
	}

	/**
	 * Reassigns start offsets as in alignItems and also resets contentWidth to their total.
	 */
	public void reflowChildren() {
		if (children != null) {
			float w = 0;
			for (Layoutable item : children) {
				item.setWidth(w);
				w += item.getOuterWidth();
			}
			contentWidth = w;
		}
	}

	public float getLayoutHeight() {
		return getOuterWidth();
	}

	public LayoutBox getNextRow() {
		return null;
	}
}
