/*
 * Mutable float width and height pair used as a size; add, subtract, scale and the clamps change
 * it in place, while max, min, transpose and fitAspectRatio return new instances and leave both
 * operands unchanged.
 */
package com.melvatro.html.doc.util;

public final class Point2 {

	public enum AspectRatioMode {
		AspectRatioFitShrink, AspectRatioFitGrow
	};

	private float width;
	private float height;

	public Point2() {
		width = 0;
		height = 0;
	}

	public Point2(float width0, float height0) {
		width = width0;
		height = height0;
	}

	@Override
	public String toString() {
		return width + ", " + height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setWidth(float w) {
		width = w;
	}

	public void setHeight(float h) {
		height = h;
	}

	/**
	 * True when either side is zero or negative, so a 0 by 5 size counts as non-positive, while
	 * isZero needs both sides at zero.
	 */
	public boolean isNonPositive() {
		return width <= 0 || height <= 0;
	}

	public boolean isZero() {
		return width == 0 && height == 0;
	}

	/**
	 * Float division, so a zero height gives infinity or NaN rather than an exception.
	 */
	public float getAspectRatio() {
		return width / height;
	}

	public void add(float _width, float _height) {
		width += _width;
		height += _height;
	}

	public void subtract(float _width, float _height) {
		width -= _width;
		height -= _height;
	}

	public void scale(float f) {
		width *= f;
		height *= f;
	}

	public void scale(float fx, float fy) {
		width *= fx;
		height *= fy;
	}

	public Point2 max(Point2 p) {
		return new Point2((width > p.width) ? width : p.width, (height > p.height) ? height : p.height);
	}

	public Point2 min(Point2 p) {
		return new Point2((width < p.width) ? width : p.width, (height < p.height) ? height : p.height);
	}

	public void clampToZero() {
		width = width > 0.0F ? width : 0.0F;
		height = height > 0.0F ? height : 0.0F;
	}

	public void ensureMinimum(Point2 p0) {
		if (width < p0.getWidth()) {
			width = p0.getWidth();
		}
		if (height < p0.getHeight()) {
			height = p0.getHeight();
		}
	}

	public Point2 transpose() {
		return new Point2(height, width);
	}

	/**
	 * Returns a size with ratio's shape that keeps one side of this size: shrink mode keeps the
	 * side that makes the result fit inside, and grow mode keeps the side that makes it cover. For
	 * 200 by 100 with ratio 1 by 1, rect ratio 200 exceeds ref ratio 100; shrink keeps height for
	 * 100 by 100, and grow keeps width for 200 by 200.
	 */
	public Point2 fitAspectRatio(Point2 ratio, AspectRatioMode mode) {
		float ref_aspect_ratio = getHeight() / ratio.getHeight();
		float rect_aspect_ratio = getWidth() / ratio.getWidth();
		boolean keep_heigth = (rect_aspect_ratio > ref_aspect_ratio) ^ (mode == AspectRatioMode.AspectRatioFitGrow);
		if (keep_heigth) {
			return new Point2(getHeight() * ratio.getWidth() / ratio.getHeight(), getHeight());
		} else {
			return new Point2(getWidth(), getWidth() * ratio.getHeight() / ratio.getWidth());
		}
	}

}
