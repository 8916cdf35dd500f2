/*
 * Lays out and draws an inline box for an image element whose size and drawing come from its
 * CustomTag, with CSS width, height and their min/max limits applied on top. doLayout must run
 * before render: it fills contentWidth, positionX (used as the box height) and outerWidth, which
 * render, dump and getOuterWidth read back. render shifts the drawing origin by the border size
 * and a vertical offset from getBorderSpacing. SVG elements become a data URI image when the
 * renderer supports images; every other element is drawn through the tag itself.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ImageElement;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.doc.util.Rect2;
import com.melvatro.html.doc.util.Size2;
import com.melvatro.html.parser.ElementKind;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * ImageRenderBox.
 * Inline render box for an element drawn through its CustomTag; SVG content is drawn as an image.
 */
public final class ImageRenderBox extends LayoutBox implements Layoutable {

	/**
	 * Horizontal offset applied before drawing; set through setWidth and also returned as the
	 * minimum width.
	 */
	private float xOffset;
	/**
	 * Lazily filled cache key; -1 means it has not been fetched yet.
	 */
	protected int cachedValue = -1;


	public ImageRenderBox(Element node) { super(node); }


	@Override
	public int getOuterWidth(float containingBlockWidth) {
		// Outer width is the value from computeHeight, which is a width, plus horizontal space.
		return computeHeight(containingBlockWidth) + getHorizontalSpace(containingBlockWidth);
	}


	/**
	 * Returns the larger of the tag's width and a CSS-derived width. A non-percent min-width
	 * replaces a non-percent width. A float also takes the max with its resolved width, percent
	 * included.
	 */
	@Override
	public int computeHeight(float containingBlockWidth) {
		int width = 0;

		// Get image size
		int marginWidth = ((ImageElement)node).getTag().getWidth((int) containingBlockWidth);

		// Resolved against the availableWidth field, not the argument, so it reflects the last
		// doLayout.
		Length cssLength = getCssWidth();

		// Get width override from CSS
		if (!cssLength.isNull()) {
			if (!cssLength.isPercent())
				width = cssLength.resolveLength(availableWidth, node);
		}

		cssLength = getCssMinWidth();

		if (!cssLength.isNull()) {
			if (!cssLength.isPercent())
				width = cssLength.resolveLength(containingBlockWidth, node);
		}

		if (isFloating()) {
			cssLength = getCssWidth();

			if (!cssLength.isNull())
				width = Math.max(width, cssLength.resolveLength(containingBlockWidth, node));
		}

		width = Math.max(marginWidth, width);

		return width;
	}


	/**
	 * Without allowOverflow, a required width larger than the tag's width returns early with that
	 * width, so the caller can retry with more room. Example: tag width 100, CSS width 150,
	 * horizontal space 10 gives RenderResult(160).
	 */
	@Override
	public RenderResult doLayout(ElementRenderer.WidthPass req) {
		Pagination pd4Mlr = getRenderContext();
		availableWidth = (int) pd4Mlr.getAvailableWidth();


		borderSize = new Point2(getBorderWidth(availableWidth), getBorderHeight((float)availableWidth));

		int horizontalSpace = getHorizontalSpace((float)availableWidth);

		boolean autoWidth = true;
		// Tag size is the starting point; CSS values below only override it.
		float width = ((ImageElement)node).getTag().getWidth(availableWidth);
		float height = ((ImageElement)node).getTag().getHeight(availableWidth);
		boolean autoHeight = true;
		contentWidth = ((ImageElement)node).getTag().getWidth(availableWidth);

		float maxWidth = -1;
		Length cssLength = getCssWidth();

		if (!cssLength.isNull()) {
			float cssWidth = cssLength.resolve(availableWidth, node);
			if (cssWidth > contentWidth) {
				if (!pd4Mlr.allowOverflow)
					return new RenderResult(cssWidth + horizontalSpace);
				else
					width = cssWidth;
			} else {
				if (cssWidth > 0)
					width = cssWidth;
			}
			if (cssWidth > 0)
				autoWidth = false;
			if (isFloating())
				maxWidth = cssWidth;
		}

		// Max-width clamps the chosen width; for example, width 200 with max 120 becomes 120.
		cssLength = getCssMaxWidth();

		if (!cssLength.isNull()) {
			maxWidth = cssLength.resolve(availableWidth, node);
			if (maxWidth > 0 && width > maxWidth)
				width = maxWidth;
		}

		cssLength = getCssMinWidth();

		// A positive min-width raises the width and marks it explicit even when equal to the tag
		// size.
		float minWidth = -1;
		if (!cssLength.isNull()) {
			minWidth = cssLength.resolve(availableWidth, node);
			if (minWidth > 0) {
				if (minWidth > contentWidth) {
					if (!pd4Mlr.allowOverflow)
						return new RenderResult(minWidth + horizontalSpace);
					else
						width = minWidth;
				}
				if (width < minWidth)
					width = minWidth;

				if (maxWidth > 0 && minWidth > maxWidth)
					minWidth = maxWidth;
				autoWidth = false;
			}
		}

		cssLength = getCssHeight();

		// For floats, a positive height also acts as the cap until max-height replaces it.
		float maxHeight = -1;
		if (!cssLength.isNull() && !cssLength.isAuto()) {
			float cssHeight = cssLength.resolve(availableWidth, node);

			if (cssHeight > 0) {
				autoHeight = false;
				if (isFloating())
					maxHeight = cssHeight;
				height = cssHeight;
			}
		}

		cssLength = getCssMaxHeight();
		if (!cssLength.isNull()) {
			maxHeight = cssLength.resolve(availableWidth, node);
			if (maxHeight > 0 && height > maxHeight) {
				autoHeight = false;
				height = maxHeight;
			}
		}

		// Min-height applies after max-height, so it wins when the two conflict.
		cssLength = getCssMinHeight();
		float minHeight = -1;
		if (!cssLength.isNull()) {
			minHeight = cssLength.resolve(availableWidth, node);
			if (minHeight > 0) {
				if (minHeight > height) {
					height = minHeight;
				}
				autoHeight = false;
			}
		}

		contentWidth = width;
		// positionX stores the final height, not a position; render and dump read it as such.
		positionX	 = (int)height;

		outerWidth = (int) contentWidth + horizontalSpace;
		// Final check on the total box width, including padding and border space.
		if (outerWidth > availableWidth && !pd4Mlr.allowOverflow)
			return new RenderResult(outerWidth);
		finishLayout(pd4Mlr);

		CustomTag ct = ((ImageElement)node).getTag();

		// Only explicit sizes are written back to the tag, so auto dimensions keep the tag's own
		// values.
		if (!autoWidth) {
			ct.setWidth((int)contentWidth);
		}
		if (!autoHeight) {
			ct.setHeight(positionX);
		}
		return RenderResult.OK;
	}


	/**
	 * Returns -1 when the renderer has caching disabled; otherwise fetches the key once and reuses
	 * it on later calls.
	 */
	public int getCachedValue(Pagination pdr) {
		if (pdr.isDisabled())
			return -1;
		if (cachedValue < 0)
			cachedValue = pdr.getCacheKey();
		return cachedValue;
	}


	@Override
	public RenderResult render() {
		BaseRenderer2 pd4Mlr = (BaseRenderer2) getRenderContext();

		pd4Mlr.offsetBy(borderSize);
		// The vertical shift is the parent's used height minus the computed border spacing, or
		// zero without a parent.
		pd4Mlr.offsetBy(new Point2(xOffset, parentBlock != null ? parentBlock.usedHeight - getBorderSpacing(pd4Mlr) : 0.0f));

		Point2 pos = pd4Mlr.getPosition();
		Rect2 bounds = new Rect2(pos, new Size2(pd4Mlr.getWidth(), pd4Mlr.getHeight()));

		paintBackground(pd4Mlr);

		boolean altVisible = false;

		// Alt text falls back to the title attribute, then to null.
		String alt     = node.getAttributes().getAttribute("alt",
							node.getAttributes().getAttribute("title", null));

		// pushAlt and popAlt run under the same visibility test so they stay paired.
		if (isVisibleFor(pd4Mlr)) {
			altVisible = pd4Mlr.pushAlt(alt, getOuterWidth(), getVerticalOffset(), getLanguage(), null);
		}

		CustomTag tag = ((ImageElement)node).getTag();

		if (pd4Mlr.isImageSupported() && node.getKind() == ElementKind.SVG) {
			try {
				// The SVG markup is URL-encoded so it fits in a data URI handed to the image
				// loader.
				String code = URLEncoder.encode(tag.getInnerCode(), "UTF8");
				pd4Mlr.drawImage(node.getDocument().getImageLoader().getImage("data:image/svg+xml," + code),
						(int) pos.getX(),
						(int) pos.getY(),
						(int) getContentWidth(),
						getPositionX(),
						getCachedValue(pd4Mlr),
						getTitle(pd4Mlr),
						alt,
						getLanguage(),
						"", isVisibleFor(pd4Mlr));
			} catch (ImageLoadException ile) {
			} catch (ForcedTerminationException fte) {
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			// The current colour is saved and restored around tag drawing.
			RgbaColor orc = pd4Mlr.getColor();

			pd4Mlr.beginRenderTag();
			pd4Mlr.renderTag(bounds, tag, contentWidth, positionX);
			pd4Mlr.endRenderTag();
			pd4Mlr.setColor(orc);
		}

		if (isVisibleFor(pd4Mlr))
			pd4Mlr.popAlt(altVisible);

		postRender(pd4Mlr);
		pd4Mlr.endRender();

		pd4Mlr.endRender();

		return RenderResult.OK;
	}


	@Override
	public float getMinWidth() {
		return xOffset;
	}


	/**
	 * Picks a vertical offset from the element's vertical-align attribute, measured against the
	 * previous sibling's font ascent, or this element's own when there is none.
	 */
	@Override
	public int getBorderSpacing(Pagination pdr) {
		float previousBaseline = 0;

		if (parentBlock == null) {
			return getVerticalOffset();
		}

		String prevAlign = node.getAttributes().getAttribute("vertical-align", null);

		ElementRenderer prev;

		if (parentBlock != null)
			prev = (ElementRenderer) parentBlock.getPreviousChild(this);
		else
			prev = null;

		if (prev != null) {
			previousBaseline = prev.node.getFont().getAscent(pdr.getBaseFontSize());
		} else {
			previousBaseline = node.getFont().getAscent(pdr.getBaseFontSize());
		}

		// Middle alignment averages the offset and the ascent when the offset is larger; for
		// example, offset 20 and ascent 12 give 16. Otherwise it uses half the ascent: offset 8
		// and ascent 12 give 6.
		if ("middle".equalsIgnoreCase(prevAlign) || "absmiddle".equalsIgnoreCase(prevAlign)) {
			if (getVerticalOffset() > previousBaseline) {
				return (int)((getVerticalOffset() + previousBaseline)/2);
			} else {
				return (int) (previousBaseline / 2);
			}
		}

		// Bottom, text-bottom and unknown values all fall back to the plain vertical offset.
		if ("bottom".equalsIgnoreCase(prevAlign))
			return getVerticalOffset();

		if ("text-bottom".equalsIgnoreCase(prevAlign))
			return getVerticalOffset();
		if ("top".equalsIgnoreCase(prevAlign))
			return (int)previousBaseline;
		if ("text-top".equalsIgnoreCase(prevAlign))
			return (int)previousBaseline;
		return getVerticalOffset();
	}


	@Override
	public float getContentWidth() {
		return contentWidth;
	}

	@Override
	public float getOuterWidth() {
		return outerWidth;
	}

	@Override
	public ElementRenderer findAncestorBox(ElementRenderer b) {
		return null;
	}

	@Override
	public int getExtraHeight() {
		return 0;
	}


	@Override
	public StringBuilder dump(int level, int offs) {
		StringBuilder is = createIndent(offs);
		StringBuilder sb = new StringBuilder(is);

		sb.append("<").append(node == null ? "anonymous" : node.getKind());

		// Levels above 4 add the drawing offset and the laid-out size, so layout must have run
		// first.
		if (level > 4)
			sb.append("> ").
					append(borderSize.getX() + xOffset).
					append(", ").
					append(borderSize.getY()).
					append(" <-").
					append((int) contentWidth).
					append("x").
					append(positionX).
					append("->\n");
		else
			sb.append(">\n");

		return sb;
	}


	@Override
	public void setWidth(float width) {
		xOffset = width;
	}


	@Override
	public void setParent(FlexContainer parentBlockBox) {
		this.parentBlock = parentBlockBox;
	}


	@Override
	public char getMarker() {
		return ' ';
	}
}
