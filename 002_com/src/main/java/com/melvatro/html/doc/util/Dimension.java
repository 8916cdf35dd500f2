/*
 * Holds a mutable float width and height, with in-place arithmetic (grow, shrink, scale,
 * clampNonNegative, growToFit) and methods that return new instances (max, min, transposed, fit).
 * Nothing checks the values, so callers test isInvalid or isZero themselves.
 */
package com.melvatro.html.doc.util;

public final class Dimension {


	private float height;
  
	private float width;
  
	// constructors section:
  
  
	public Dimension() {
		this.width = 0;
		this.height = 0;
	}

	public Dimension(float width, float height) {
		this.width = width;
		this.height = height;
	}
  
	// toString section:
  
  
	/** 
	 * @return String 
	 */
	public String toString() {
		return "" + width + ", " + height; //$NON-NLS-1$ //$NON-NLS-2$
	}
  
	// getters-setters section:
  
  
	/** 
	 * @return float width 
	 */
	public float getWidth() {
		return width;
	}

	/** 
	 * @return float height 
	 */
	public float getHeight() {
		return height;
	}

	/** 
	 * @param value width 
	 */
	public void setWidth(float value) {
		width = value;
	}

	/** 
	 * @param value height 
	 */
	public void setHeight(float value) {
		height = value;
	}

	/**
	 * True when either side is zero or negative, so 0x5 is invalid though isZero is false for it;
	 * NaN sides compare false and are not reported.
	 */
	public boolean isInvalid() {
		return getWidth() <= 0 || getHeight() <= 0;
	}

	public boolean isZero() {
		return getWidth() == 0 && getHeight() == 0;
	}
  
	/**
	 * Float division: a zero height gives infinity, or NaN when the width is also zero, rather
	 * than throwing.
	 */
	public float getAspectRatio() {
		return getWidth() / getHeight();
	}
  
	public void grow(float dw, float dh) {
		width += dw;
		height += dh;
	}

	public void shrink(float dw, float dh) {
		width -= dw;
		height -= dh;
	}

	public void scale(float ratio) {
		width *= ratio;
		height *= ratio;
	}

	public void scale(float ratioWidth, float ratioHeight) {
		width *= ratioWidth;
		height *= ratioHeight;
	}

	/**
	 * Each side is taken separately, so 10x2 against 4x8 gives 10x8; neither operand is changed.
	 */
	public Dimension max(Dimension other) {
		return new Dimension(width > other.width ? width : other.width, 
				height > other.height ? height : other.height);
	}

	public Dimension min(Dimension other) {
		return new Dimension(width < other.width ? width : other.width, 
				height < other.height ? height : other.height);
	}

	public void clampNonNegative() {
		width = width > 0 ? width : 0;
		height = height > 0 ? height : 0;
	}

	public void growToFit(Dimension that) {
		if (width < that.getWidth()) {
			width = that.getWidth();
		}
		if (height < that.getHeight()) {
			height = that.getHeight();
		}
	}

	public Dimension transposed() {
		return new Dimension(getHeight(), getWidth());
	}

	public enum ScaleMode {
		AspectRatioFitShrink,
		AspectRatioFitGrow
	};

	/**
	 * Returns a size with toFit's proportions that matches this size on one side. With this 100x50
	 * and toFit 40x40, aspectRatio is 1.25 and the width ratio 2.5 exceeds it. Shrink then fits by
	 * height, giving 50x50 inside this box, and Grow fits by width, giving 100x100, which covers
	 * it.
	 */
	public Dimension fit(Dimension toFit, ScaleMode mode) {
		float aspectRatio = (getHeight() / toFit.getHeight());
		if ((getWidth() / toFit.getWidth() > aspectRatio) != (mode == ScaleMode.AspectRatioFitGrow)) {
			// fit into rectangle by height 
			return new Dimension(getHeight() * toFit.getWidth() / toFit.getHeight(), getHeight());
		} 
		// fit into rectangle by width 
		return new Dimension(getWidth(), getWidth() * toFit.getHeight() / toFit.getWidth());
	}

}
