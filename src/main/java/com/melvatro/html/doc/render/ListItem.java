/*
 * Paints one box of a laid-out HTML document to a PageRenderer, with extra handling for lists.
 * paint opens any page break before the box, then either a split cell or an RTF cell frame. It
 * then begins an OL or UL list and draws the item marker for LI, DT or DD. After that it paints
 * the children in order and closes the item block, adding a page break after if the style asks for
 * one. getItemIndex numbers an LI from its own value, the parent's start, or the previous LI
 * sibling, and caches the result in itemIndex. The private search helpers let a page break among
 * the children be painted only when some content follows it, here or in an enclosing ListItem.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.parser.HtmlElement;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.ListMarkerRenderer.RomanNumeral;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.rtf.RtfCell;
import java.io.IOException;
import java.util.Iterator;

public class ListItem extends BaseRenderBox {
	/**
	 * Stays -1 until getItemIndex computes it; paint calls getItemIndex and then reads this field
	 * directly to build the marker.
	 */
	private int itemIndex = -1;

	public ListItem(DocElement el) {
		super(el);
	}

	@Override
	protected int getItemIndex() {
		if (itemIndex < 0) {
			if (element.getTag() == ElementKind.LI) {
				// A CSS value sets the number directly: value 3 gives index 2 and marker "3.".
				final int value = getStyle().getInt("value", -1);
				if (value < 0) {
					int childCount = parent.getChildCount();
					RenderBox2 first = null;
					BaseRenderBox prev = null;
					// The scan stops at this box, so first ends as the first LI sibling and prev
					// as the nearest LI before this one; non-LI siblings are passed over.
					for (int i = 0; i < childCount; i++) {
						if (first == null && parent.getChildAt(i).getElement().getTag() == ElementKind.LI)
							first = (RenderBox2) parent.getChildAt(i);

						if (parent.getChildAt(i) != this) {
							if (parent.getChildAt(i).getElement().getTag() == ElementKind.LI)
								prev = (BaseRenderBox) parent.getChildAt(i);
						} else
							break;
					}
					// Only the first LI honours the parent's start: with start 5 it gets index 4
					// ("5."), and the next LI gets 4 + 1 = 5 ("6.").
					if (first == this) {
						final short start = (short) parent.getStyle().getInt("start", -1);
						if (start > 0) {
							itemIndex = (short) (start - 1);
							return itemIndex;
						}
					}
					if (prev == null) {
						itemIndex = 0;
					} else {
						// Earlier siblings are numbered recursively, each caching its own index,
						// so a long list is counted once per item.
						itemIndex = (short) (prev.getItemIndex() + 1);
					}
				} else
					itemIndex = (short) (value - 1);

			} else
				itemIndex = 0;
		}
		return itemIndex;
	}

	/**
	 * Runs the inherited painting and skips the list handling in the override below.
	 */
	public LineBreakResult renderSuper() throws IOException {
		return super.paint();
	}

	@Override
	public LineBreakResult paint() throws IOException {
		final PageRenderer out = (PageRenderer) getOutput();
		out.checkTermination();
		// A hidden box returns before any output, so its page breaks and its children are not
		// painted either.
		if ("hidden".equals(element.getStyle().getStringOr("visibility", "visible")))
			return LineBreakResult.OK;

		final float cw = availableWidth;

		String direction = null;
		// direction stays null for left-to-right boxes and becomes "rtl" if either the style or
		// the element says right-to-left.
		final boolean isRtl = isRtl() || element.isRtl();
		if (isRtl)
			direction = "rtl";

		// needClose stays true only when no image, page break before, or split cell was started;
		// it decides whether the list depth is computed below.
		boolean needClose = true;
		if (isImageLike()) {
			out.setDirection(isRtl || element.isRtl(), true);
			needClose = false;
		} else {
			final CssValue term = element.getStyle().getCssName("page-break-before");
			
			// Only always, left and right start a new document section; any other value is
			// ignored.
			if (CssKeyword.always == term || CssKeyword.left == term || CssKeyword.right == term) {
				out.startDocument();
				needClose = false;
			}
		}

		// The fallback alignment follows direction: Left for left-to-right, Right otherwise.
		final TextAlign align = element.resolveTextAlign(!element.isRtl() && !isRtl ? TextAlign.Left
				: TextAlign.Right);
		final String valign = element.getStyle().getStringOr("vertical-align", null);

		boolean hasMarker = false;
		boolean rtfCell = false;
		// Splittable boxes open a TD cell with this box's font instead of building an RTF cell.
		if (allowsSplit()) {
			out.beginCell(LayoutState.StructureType.TD, false, getFontSize(), "", 0, 0, getLanguage(), direction);
			out.setFont(element.getFont());
			needClose = false;
		} else {
			// True for image-like boxes, and for boxes that are not list tags, not direct children
			// of OL or UL, and not BODY.
			if (isImageLike()
					|| !((element.getTag() == ElementKind.OL)
							|| (element.getTag() == ElementKind.UL)
							|| (element.getTag() == ElementKind.DL)
							|| (element.getTag() == ElementKind.MENU)
							|| (element.getTag() == ElementKind.LI)
							|| (element.getTag() == ElementKind.DT) || (element.getTag() == ElementKind.DD)
							|| (getParent() != null && getParent().element.getTag() == ElementKind.OL)
							|| (getParent() != null && getParent().element.getTag() == ElementKind.UL) || (element.getTag() == ElementKind.BODY))) {
				// The RTF cell is skipped only when the parent allows splitting and this element
				// is the parent's first content.
				needClose = false;
				// HEAD and SCRIPT never get a cell box.
				if ((element.getTag() != ElementKind.HEAD) && (element.getTag() != ElementKind.SCRIPT)
						&& (isImageLike() || getParent() == null || !getParent().allowsSplit() || !element.getParent().isFirstContent(element))) {
					// Half of each spacing value goes into the cell's spacingX and spacingY.
					final int hSpace = getHorizontalSpacing(cw) / 2;
					final int vSpace = getVerticalSpacing(cw) / 2;
					rtfCell = true;
					RtfCell cell = new RtfCell();
					// The cell width is the outer width less both margins: outer 200 with margins
					// 10 and 20 gives 170, used both as cellRight and as width.
					final int x = (int) (getOuterWidth() - resolveMarginRight(availableWidth) - resolveMarginLeft(availableWidth));
					cell.textAlign = align;
					cell.cellRight = x;
					cell.width = x;
					if (element.getStyle().getInt("height", -1) > 0)
						cell.height = getResolvedHeight();
					else
						cell.height = 0x7FFF;

					cell.borderWidths.top = getBorderTop(cw);

					cell.borderWidths.right = getBorderRight(cw);
					cell.borderWidths.left = getBorderLeft(cw);
					cell.borderWidths.bottom = getBorderBottom(cw);

					cell.padding.top = getPaddingTop(cw);
					cell.padding.right = getPaddingRight(cw);
					cell.padding.left = getPaddingLeft(cw);
					cell.padding.bottom = getPaddingBottom(cw);

					cell.size.width = resolveMarginLeft(cw);
					cell.size.height = resolveMarginRight(cw);
					cell.size.spacingX = hSpace;
					cell.size.spacingY = vSpace;

					cell.borderWidths.top = getBorderTop(cw);

					// Colours missing from the style leave the new BorderColors fields at their
					// defaults.
					cell.borderColors = new RtfCell.BorderColors();
					final RgbaColor topc = element.getStyle().getColor("border-top-color", null);
					if (topc != null)
						cell.borderColors.top = topc;
					final RgbaColor leftcolor = element.getStyle().getColor("border-left-color", null);
					if (leftcolor != null)
						cell.borderColors.left = leftcolor;
					final RgbaColor bottomcolor = element.getStyle().getColor("border-bottom-color", null);
					if (bottomcolor != null)
						cell.borderColors.bottom = bottomcolor;
					final RgbaColor rightcolor = element.getStyle().getColor("border-right-color", null);
					if (rightcolor != null)
						cell.borderColors.right = rightcolor;

					// A missing style defaults to "solid", which maps to "single"; other style
					// names pass through unchanged.
					String borderstyle = element.getStyle().getStringOr("border-top-style", "solid");
					if ("solid".equals(borderstyle))
						borderstyle = "single";
					if (borderstyle != null)
						cell.borderStyles.top = borderstyle;
					borderstyle = element.getStyle().getStringOr("border-left-style", "solid");
					if ("solid".equals(borderstyle))
						borderstyle = "single";
					if (borderstyle != null)
						cell.borderStyles.left = borderstyle;
					borderstyle = element.getStyle().getStringOr("border-bottom-style", "solid");
					if ("solid".equals(borderstyle))
						borderstyle = "single";
					if (borderstyle != null)
						cell.borderStyles.bottom = borderstyle;
					borderstyle = element.getStyle().getStringOr("border-right-style", "solid");
					if ("solid".equals(borderstyle))
						borderstyle = "single";
					if (borderstyle != null)
						cell.borderStyles.right = borderstyle;

					cell.background = element.getStyle().getColor("background-color", null);
					// The enum name lowercased, for example "left" or "right".
					cell.align = align.name().toLowerCase();
					cell.verticalAlign = valign;
					cell.blockDisplay = hasInlineDisplay();
					if (isImageLike())
						out.setNode(cell.background);
					(out).drawRtfText(cell, element.getFont(), (isRtl || element.isRtl()));
				}
			}
		}

		// nesting level of the enclosing lists
		int depth = -1;
		// Counts the OL and UL ancestors in an unbroken LI/OL/UL chain from -1: an LI in a UL
		// inside an LI of an OL gives 1, and an item of a top-level list gives 0. If needClose is
		// false, depth stays -1.
		if (needClose) {
			DocElement curr = element;
			while (curr != null) {
				final HtmlElement tag = curr.getTag();
				if ((tag != ElementKind.LI) && (tag != ElementKind.OL) && (tag != ElementKind.UL))
					break;
				if ((tag == ElementKind.UL) || (tag == ElementKind.OL))
					depth++;
				curr = curr.getParent();
			}
		}

		// Style codes passed to beginList: 1 lower-alpha, 2 upper-alpha, 3 lower-roman, 4
		// upper-roman, 0 none, -1 anything else.
		if (element.getTag() == ElementKind.OL) {
			String marksType = element.getStyle().getStringOr("list-style-type", null);
			if (marksType == null)
				marksType = "default";
			final int start = element.getStyle().getInt("start", -1);
			int type = -1;
			if (marksType.equals("a") || marksType.equals("lower-alpha"))
				type = 1;
			else if (marksType.equals("A") || marksType.equals("upper-alpha"))
				type = 2;
			else if (marksType.equals("i") || marksType.equals("lower-roman"))
				type = 3;
			else if (marksType.equals("I") || marksType.equals("upper-roman"))
				type = 4;

			else if (marksType.equalsIgnoreCase("none"))
				type = 0;
			// This box's hashCode identifies the list; items below pass getParent().hashCode(),
			// which matches it when their parent is the ListItem that began the list.
			out.beginList(true, type, hashCode(), null, element.getLineHeight(), getFontSize(), getLanguage(), direction);
		} else if (element.getTag() == ElementKind.UL) {
			String marksType = element.getStyle().getStringOr("list-style-type", null);
			// A UL box with no parent keeps a null style, so type stays -1.
			if (marksType == null)
				if (getParent() != null)
					marksType = "default";
			final int start = element.getStyle().getInt("start", -1);
			int type = -1;
			// Codes 5 disc, 6 circle, 7 square, 8 dash, 0 none, otherwise -1.
			if (marksType != null)
				if (marksType.equalsIgnoreCase("disc"))
					type = 5;
				else if (marksType.equalsIgnoreCase("circle"))
					type = 6;
				else if (marksType.equalsIgnoreCase("square"))
					type = 7;
				else if (marksType.equalsIgnoreCase("dash"))
					type = 8;
				else if (marksType.equalsIgnoreCase("none"))
					type = 0;

			out.beginList(false, type, hashCode(), null, 0, getFontSize(), getLanguage(), direction);
		}

		int markerCount = 0;
		// Under an OL only LI children get a numbered marker; any other child of an OL gets no
		// marker at all.
		if ((getParent() != null) && (getParent().element.getTag() == ElementKind.OL)) {
			if (element.getTag() == ElementKind.LI) {
				// Called for its side effect of filling itemIndex.
				getItemIndex();
				if (markerCount++ == 0) {
					String marksType = element.getStyle().getStringOr("list-style-type", null);
					// The item's own style wins, then the parent's, then decimal "1".
					if (marksType == null)
						marksType = element.getParent().getStyle().getStringOr("list-style-type", "1");
					// Index 2 gives "3." by default, or "c." for lower-alpha (97 + 2) and "C." for
					// upper-alpha.
					String marker = (itemIndex + 1) + ".";
					if (marksType.equals("a") || marksType.equals("lower-alpha"))
						marker = (char) (97 + itemIndex) + ".";
					else if (marksType.equals("A") || marksType.equals("upper-alpha"))
						marker = (char) (65 + itemIndex) + ".";
					else if (marksType.equals("i") || marksType.equals("lower-roman")) {
						// Roman markers are built from the one-based number, lowercased for
						// lower-roman.
						final RomanNumeral rn = new RomanNumeral(itemIndex + 1);
						marker = rn.toString().toLowerCase() + ".";
					} else if (marksType.equals("I") || marksType.equals("upper-roman")) {
						final RomanNumeral rn = new RomanNumeral(itemIndex + 1);
						marker = rn.toString() + ".";
					} else if (marksType.equalsIgnoreCase("none"))
						marker = "";
					out.drawListItem(depth, true, marker, getParent().hashCode(), null, element.getLineHeight(),
							getFontSize(), null, getLanguage(), direction, false);

					hasMarker = true;
				}
			}
		} else if ((element.getTag() == ElementKind.LI) || (element.getTag() == ElementKind.DT)
				|| (element.getTag() == ElementKind.DD)) {

			// Unordered items and DT/DD pass a null marker with the ordered flag false.
			if (markerCount++ == 0) {
				out.drawListItem(depth, false, null, getParent().hashCode(), null, element.getLineHeight(),
						getFontSize(), null, getLanguage(), direction, false);
				hasMarker = true;
			}
		}

		if (childRenders != null) {
			final float w = availableWidth;
			if ((element.getTag() == ElementKind.LI) || (element.getTag() == ElementKind.DT)
					|| (element.getTag() == ElementKind.DD)) {
				final Iterator<RenderBox> itx = childRenders.iterator();
				if (itx.hasNext()) {
					final RenderBox b = itx.next();
					if (b instanceof RenderBox2) {
						final RenderBox2 b2 = (RenderBox2) b;
						// If the first child is a TableBox or has any positive padding or
						// margin, a line is started before it. Clearing hasMarker then skips the
						// closing startLine at the end.
						if (b instanceof TableBox
								|| ((b2.getPaddingTop(w) > 0) || (b2.getPaddingLeft(w) > 0)
										|| (b2.getPaddingRight(w) > 0) || (b2.getPaddingBottom(w) > 0)
										|| (b2.getBorderTop(w) > 0) || (b2.getBorderLeft(w) > 0)
										|| (b2.getBorderRight(w) > 0) || (b2.getBorderBottom(w) > 0))) {
							out.drawBlock(align, false);
							hasMarker = false;
						}
					}
				}
			}

			// A destination name takes precedence over an anchor name, and either is applied only
			// if the output knows the id.
			CssValue t = element.getStyle().getCssName("melvatro-destination-name");
			if (t == null)
				t = element.getStyle().getCssName("melvatro-anchor-name");
			if ((t != null) && out.hasId(t.toString())) {
				out.setLinkTarget(t.toString());
				out.setAnchorName(t.toString());
			}
			// The element id is applied after any anchor name, so when both are known the id is
			// set last.
			t = element.getStyle().getCssName("id");
			if ((t != null) && out.hasId(t.toString())) {
				out.setLinkTarget(t.toString());
				out.setAnchorName(t.toString());
			}

			// Children are rendered only if some child has content (text, an image, a rule or an
			// object) or a page break lies somewhere beneath. Otherwise none of them are rendered.
			Iterator<RenderBox> ix = childRenders.iterator();
			boolean hasKids = false;
			while (ix.hasNext()) {
				out.checkTermination();
				if (ix.next().element.getDisplayType() != 0) {
					hasKids = true;
					break;
				}
			}
			if (hasKids || hasNestedPageBreak()) {
				ix = childRenders.iterator();
				RenderBox prev = null;
				for (int i = 0; i < childRenders.size(); i++) {
					out.checkTermination();
					final RenderBox b = childRenders.get(i);
					// The next renderable sibling is looked up for every child, since page breaks
					// use it to decide whether to paint.
					RenderBox next = findNextRenderable(i);
					// An empty box is dropped once the output already has content; prev is not
					// updated, so the box after it still compares with the earlier one.
					if ((b instanceof EmptyBoxRenderer) && !out.isEmpty()) {
					} else if ((b instanceof PageBreakBoxRenderer) && (next instanceof BaseRenderBox)) {
						out.setBlockFlag(false);
					} else {
						// An inline, non-SPAN box that follows a block or text box clears the
						// block flag.
						if (prev != null)
							if ((prev.hasInlineDisplay()) || (prev instanceof TextRender)) {
								if (!(prev instanceof PageBreakBoxRenderer))
									if ((b instanceof RenderBox2)
											&& (b.element.getTag() != ElementKind.SPAN) && !b.hasInlineDisplay())
										out.setBlockFlag(false);
							}
						// ListItem children that are not LI are painted only if they hold a page
						// break or have a display type.
						if (!(b instanceof ListItem) || (b.element.getTag() == ElementKind.LI)
								|| ((ListItem) b).hasNestedPageBreak() || (b.element.getDisplayType() != 0)) {
							// When trailing blank pages are kept, a page break is painted only if
							// something renderable follows, first among the siblings and then
							// after this box in the enclosing ListItem boxes.
							if ((b instanceof PageBreakRender) && out.keepTrailingBlankPages(getElement().getContext())) {
								if (next == null) {
									final RenderBox2 parentBox = getParent();
									if ((parentBox != null) && (parentBox instanceof ListItem))
										next = ((ListItem) parentBox).findNextAfterChild(this);
								}
								if (next != null)
									b.paint();
							} else if ((element.getTag() != ElementKind.HEAD)
									&& (element.getTag() != ElementKind.SCRIPT)) {
								// Children of HEAD and SCRIPT are walked but never painted.
								b.paint();
							}
							prev = b;
						} else {
							// A non-displayed ListItem is painted only right after a displayed
							// box; clearing prev means a following one in the same run is skipped.
							if ((prev != null) && (prev.element.getDisplayType() > 0)) {
								prev = null;
								b.paint();
							}
						}
					}
				}
			}
		}
		if ((element.getTag() != ElementKind.HTML) && !isImageLike()) {
			if (hasMarker) {
				boolean precedingList = false;
				// Only the last non-text child counts. precedingList tells startLine that the
				// item ended with a list or table.
				for (int i = element.getChildCount() - 1; i >= 0; i--) {
					out.checkTermination();
					final DocElement child = (DocElement) element.getChild(i);
					if (!(child instanceof ContentElement)) {
						if ((child.getTag() == ElementKind.OL) || (child.getTag() == ElementKind.UL)
								|| (child.getTag() == ElementKind.DL)
								|| (child.getTag() == ElementKind.MENU))
							precedingList = true;
						break;
					}
				}
				// The item block is closed here only when a marker was drawn and the first-child
				// drawBlock above did not already clear it.
				out.drawBlock(align, precedingList);
			}
			// The style pushed for the RTF cell is reset, and a split cell turns bold off on exit.
			if (rtfCell)
				out.resetStyle();
			if (allowsSplit())
				out.setBold(false);
		}

		// Image-like boxes skip page-break-after and only reset the style.
		if (!isImageLike()) {
			final CssValue term = element.getStyle().getCssName("page-break-after");
			if ((CssKeyword.always == term) || (CssKeyword.left == term) || (CssKeyword.right == term))
				out.startDocument();
		} else
			out.resetStyle();
		// Every path through paint returns OK; failures surface only as IOException.
		return LineBreakResult.OK;
	}

	// true if a page break render box is among the children, directly or in nested list items
	private boolean hasNestedPageBreak() {
		// The search is depth-first, descends only into ListItem children, and stops at the first
		// PageBreakRender found.
		if (childRenders == null)
			return false;
		for (RenderBox b : childRenders) {
			if (b instanceof PageBreakRender)
				return true;
			else if ((b instanceof ListItem)) {
				if (((ListItem) b).hasNestedPageBreak())
					return true;
			}
		}
		return false;
	}

	// next child after index i that is neither blank text nor a page break
	private RenderBox findNextRenderable(int i) {
		if (childRenders == null)
			return null;
		// Passing -1 therefore scans from the first child.
		i++;
		for (; i < childRenders.size(); i++) {
			final RenderBox b = childRenders.get(i);
			if ((!(b instanceof TextRender) || !((TextRender) b).isBlank()) && !(b instanceof PageBreakRender)) {
				// A ListItem counts only if it holds something renderable itself, but the
				// ListItem, not that inner box, is returned.
				if (b instanceof ListItem) {
					if (((ListItem) b).findNextRenderable(-1) != null)
						return b;
				} else
					return b;
			}
		}
		return null;
	}

	// next renderable box following the given child, continuing up through the parents
	private RenderBox findNextAfterChild(ListItem r) {
		int i = 0;
		for (; i < childRenders.size(); i++)
			if (childRenders.get(i) == r)
				break;
		// If r is not among the children, null is returned without climbing to the parent.
		if (i < childRenders.size()) {
			i++;
			for (; i < childRenders.size(); i++) {
				final RenderBox b = childRenders.get(i);
				// Unlike findNextRenderable, only non-blank text or a TableBox is accepted
				// here.
				if (((b instanceof TextRender) && !((TextRender) b).isBlank()) || (b instanceof TableBox))
					return b;
				if (b instanceof ListItem) {
					// Here the inner renderable box is returned rather than the ListItem that
					// holds it.
					final RenderBox rb = ((ListItem) b).findNextRenderable(-1);
					if (rb != null)
						return rb;
				}
			}
			// When nothing follows in this box, the search resumes after this box in its parent,
			// repeating up through ListItem ancestors.
			final RenderBox2 parentBox = getParent();
			if ((parentBox != null) && (parentBox instanceof ListItem))
				return ((ListItem) parentBox).findNextAfterChild(this);
		}
		return null;
	}

	@Override
	public boolean isRtl() {
		// Reads only the element's style; paint also checks element.isRtl() itself.
		return element.getStyle().isRtl();
	}
}
