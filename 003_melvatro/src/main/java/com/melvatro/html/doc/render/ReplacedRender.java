/*
 * Lays out and paints an element drawn by its custom tag as one unsplit box. Its size starts from
 * the tag's own width and height. CSS width, max-width, min-width, height, max-height and
 * min-height then override and clamp that size, and the values they fix are written back to the
 * tag. layout must run before paint, since it sets offset, contentWidth, top and outerWidth. setX
 * supplies the horizontal position, and the parent given by setParent supplies the line height
 * used for baseline alignment.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TagElement;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.doc.util.LayoutContext;
import com.melvatro.html.doc.util.Size;

public final class ReplacedRender extends BaseRenderer implements FlexItem {

	private float offsetX;

	public ReplacedRender(final Element element) {
		super(element);
	}

	@Override
	public int getPreferredWidth(final float availWidth) {
		// The minimum width plus the horizontal extras, e.g. 100 plus 12 gives 112.
		return getMinWidth(availWidth) + computeTotalWidth(availWidth);
	}

	@Override
	public int getMinWidth(final float availTextWidth) {
		// Returns the larger of the tag's width and a CSS width. min-width replaces width when
		// both are set, and for a left or right float any set width is maxed in again. For
		// example, with tag 80, width 120 and min-width 50, a float gives 120 and a non-float
		// gives 80.
		int propW = 0;
		int preferredWidth = ((TagElement) element).getTag()
			.getWidth((int) availTextWidth);

		final CssLength specifiedWidth = getSpecifiedWidth();
		if (!(specifiedWidth.isUnset() || specifiedWidth.isAuto())) {
			propW = specifiedWidth
				.resolve(availTextWidth, element.isReplaced(),
					element.getLang());
		}

		final CssLength minWidth = getMinWidth();
		if (!(minWidth.isUnset() || minWidth.isAuto())) {
			propW = minWidth.resolve(availTextWidth, element.isReplaced(),
				element.getLang());
		}

		final CssKeyword floatDirection = getFloat();
		if ((floatDirection == CssKeyword.LEFT) || (floatDirection == CssKeyword.RIGHT)) {
			final CssLength tagWidth = getSpecifiedWidth();
			if (!tagWidth.isUnset()) {
				propW = Math.max(propW, tagWidth
					.resolve(availTextWidth, element.isReplaced(),
						element.getLang()));
			}
		}

		return Math.max(preferredWidth, propW);
	}

	@Override
	public RenderResult layout(final ElementRender.AlignMode alignMode, final RenderCanvas canvas) {
		// Available width is truncated to an int and kept in the field that the offset and extras
		// use.
		availableWidth = (int) canvas.getAvailableWidth();
		offset = new Cursor(getLeftOffset(availableWidth),
			getMaxWidthWithMargins(availableWidth));
		final int hSpace = computeTotalWidth(availableWidth);
		float renderWidth = ((TagElement) element).getTag()
			.getWidth(availableWidth),
			renderHeight = ((TagElement) element).getTag()
				.getHeight(availableWidth);
		boolean wauto = true;
		boolean hauto = true;

		contentWidth = ((TagElement) element).getTag()
			.getWidth(availableWidth);
		float floatCustomWidth = -1.0F;

		final CssLength specifiedWidth = getSpecifiedWidth();
		// A width larger than the tag's own needs a splittable canvas. Otherwise layout stops and
		// reports the space needed: width 300 with 20 of extras reports 320.
		if (!specifiedWidth.isUnset()) {
			final float compWidth = specifiedWidth.resolve(availableWidth,
				element.isReplaced(), element.getLang());
			if (compWidth > contentWidth) {
				if (canvas.splittable) {
					renderWidth = compWidth;
				} else {
					return new RenderResult(hSpace + compWidth);
				}
			} else if (compWidth > 0f) {
				renderWidth = compWidth;
			}
			// Only a positive width marks the width as set; zero or below leaves the tag in
			// charge.
			if (compWidth > 0f) {
				wauto = false;
			}
			final CssKeyword floatDirection = getFloat();
			if ((floatDirection == CssKeyword.LEFT) || (floatDirection == CssKeyword.RIGHT)) {
				floatCustomWidth = compWidth;
			}
		}
		float maxW = -1.0F;
		final CssLength maxWidth = getMaxWidth();
		if (!maxWidth.isUnset()) {
			maxW = maxWidth.resolve(availableWidth, element.isReplaced(),
				element.getLang());
			// max-width lowers the width only when positive.
			if ((maxW > 0f) && (renderWidth > maxW)) {
				renderWidth = maxW;
			}
		}
		float minW = -1.0F;
		final CssLength minWidth = getMinWidth();
		if (!minWidth.isUnset()) {
			minW = minWidth.resolve(availableWidth, element.isReplaced(),
				element.getLang());
			if (minW > 0f) {
				// A min-width beyond the tag's width also needs a splittable canvas. A positive
				// min-width raises the width, wins over a smaller max-width and marks the width as
				// set.
				if (minW > contentWidth) {
					if (canvas.splittable) {
						renderWidth = minW;
					} else {
						return new RenderResult(hSpace + minW);
					}
				}
				if (renderWidth < minW) {
					renderWidth = minW;
				}
				if ((maxW > 0f) && (minW > maxW)) {
					renderWidth = minW;
				}
				wauto = false;
			}
		}
		float floatCustomHeight = -1.0F;
		final CssLength height = getHeight();
		if (!height.isUnset()) {
			final float h = height.resolve(availableWidth, element.isReplaced(),
				element.getLang());
			// A positive height replaces the tag's height and marks the height as set.
			if (h > 0f) {
				renderHeight = h;
				final CssKeyword floatDirection = getFloat();
				if ((floatDirection == CssKeyword.LEFT)
					|| (floatDirection == CssKeyword.RIGHT)) {
					floatCustomHeight = h;
				}
				hauto = false;
			}
		}

		float floatMaxHeight = -1.0F;

		// max-height and then min-height clamp the height, so min-height wins a conflict: height
		// 50, max 40 and min 45 end at 45.
		final CssLength maxHeight = getMaxHeight();
		if (!maxHeight.isUnset()) {
			final float compMaxHeight = maxHeight.resolve(availableWidth,
				element.isReplaced(), element.getLang());
			if ((compMaxHeight > 0f) && (renderHeight > compMaxHeight)) {
				renderHeight = compMaxHeight;
				hauto = false;
			}
		}

		float floatMinHeight = -1.0F;

		final CssLength minHeight = getMinHeight();
		if (!minHeight.isUnset()) {
			final float compMinHeight = minHeight.resolve(availableWidth,
				element.isReplaced(), element.getLang());
			if (compMinHeight > 0f) {
				if (compMinHeight > renderHeight) {
					renderHeight = compMinHeight;
				}
				hauto = false;
			}
		}

		// The height is truncated into top, and outerWidth adds the extras. Overflowing the
		// available width fails only on an unsplittable canvas, before page breaks are rendered.
		contentWidth = renderWidth;
		top = (int) renderHeight;
		outerWidth = (int) contentWidth + hSpace;
		if ((outerWidth > availableWidth) && !canvas.splittable) {
			return new RenderResult(outerWidth);
		}
		renderPageBreaks(canvas);

		final CustomTag tag = ((TagElement) element).getTag();
		// Only sizes fixed by CSS are written to the tag; auto sizes keep the tag's own.
		if (!wauto) {
			tag.setWidth((int) contentWidth);
		}
		if (!hauto) {
			tag.setHeight(top);
		}
		return RenderResult.COMPLETE;
	}

	@Override
	public RenderResult paint(final RenderOutput output) {
		// Pushes the layout offset, then offsetX and the drop from the parent's height to this
		// box's baseline, or 0 with no parent. Both are popped in reverse at the end.
		output.pushCursor(offset);
		output.pushCursor(new Cursor(offsetX, ((style == null) ? 0.0F
			: style.height - getBaseline(output))));
		final Cursor pos = output.getCursor();
		final LayoutContext context = new LayoutContext(pos,
			new Size(output.getAvailableWidth(), output.getHeight()));
		paintBackground(output);

		final CustomTag tag = ((TagElement) element).getTag();
		RgbColor oldColor = output.getColor();
		// The tag draws inside a clip at the laid-out size, and the earlier colour is set back
		// afterwards.
		output.beginClip();
		output.renderTag(context, tag, contentWidth, top);
		output.endClip();
		output.setColor(oldColor);

		finishPaint(output);

		output.popCursor();
		output.popCursor();
		return RenderResult.COMPLETE;
	}

	@Override
	public float getX() {
		return offsetX;
	}

	@Override
	public void setX(final float x) {
		offsetX = x;
	}

	@Override
	public void setParent(final LayoutBox p) {
		style = p;
	}

	@Override
	public int getLayoutKind() {
		return 0;
	}

	@Override
	public int getBaseline(final RenderCanvas canvas) {
		// With no parent the baseline is the outer height. Otherwise vertical-align decides,
		// measured against the ascent of the previous sibling's font, or this element's font when
		// there is none. Middle gives (height + ascent) / 2, e.g. 30 and 12 give 21, or half the
		// ascent for a box no taller than it. Top and text-top use the ascent; anything else the
		// outer height.
		int baseline = 0;
		if (style == null) {
			baseline = getOuterHeight();
		} else {
			final String va = element.getElement()
				.getProperty("vertical-align", null);
			final ElementRender previous = (ElementRender) style.getPreviousChild(this);
			final float pv = previous != null
				? previous.element.getFont()
					.getAscent(canvas.getBaseFontSize())
				: element.getFont()
					.getAscent(canvas.getBaseFontSize());
			if ("middle".equalsIgnoreCase(va) || "absmiddle".equalsIgnoreCase(va)) {
				baseline = getOuterHeight() > pv
					? (int) ((getOuterHeight() + pv) / 2)
					: (int) ((pv) / 2);
			} else if ("bottom".equalsIgnoreCase(va)) {
				baseline = getOuterHeight();
			} else if ("text-bottom".equalsIgnoreCase(va)) {
				baseline = getOuterHeight();
			} else if ("top".equalsIgnoreCase(va)) {
				baseline = (int) pv;
			} else if ("text-top".equalsIgnoreCase(va)) {
				baseline = (int) pv;
			} else {
				baseline = getOuterHeight();
			}
		}
		return baseline;
	}

	@Override
	public float getExtent() {
		return contentWidth;
	}

	@Override
	public float getWidth() {
		// Includes the horizontal extras, unlike getExtent, which gives the content width alone.
		return outerWidth;
	}

	@Override
	public ElementRender attachChild(final ElementRender box) {
		return null;
	}

	@Override
	public StringBuilder describe(final int mask, final int level) {
		final StringBuilder sb = indent(level);
		StringBuilder msg = new StringBuilder(sb);
		msg.append("<")
			.append(element == null ? "anonymous" : element.getTagName());
		// Masks above 4 add position and size, read from offset, so layout must have run first.
		if (mask > 4) {
			msg.append("> ")
				.append(offset.getX() + offsetX)
				.append(", ")
				.append(offset.getY())
				.append(" <-")
				.append((int) contentWidth)
				.append("x")
				.append(top)
				.append("->\n");
		} else {
			msg.append(">\n");
		}
		return msg;
	}

}
