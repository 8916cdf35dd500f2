/*
 * Holds four mutable margin values in points. MM or PX input is converted once, at construction.
 * rotate returns the landscape variant by swapping sides.
 */
package com.melvatro;

/**
 * Page margins in points. Like {@link PageSize}, MM input is multiplied by 2.835 and PX input is
 * divided by 1.35.
 */
public class PageMargins implements Dimensions {

	/**
	 * The margins used when none are set (left 50, top 25, right 25, bottom 25 pt, as the legacy
	 * API's default insets). Renderers recognize this instance by identity.
	 */
	public final static PageMargins DEFAULT_PAGE_MARGINS = new PageMargins(50f, 25f, 25f, 25f);

	public float left;
	public float top;
	public float right;
	public float bottom;

	public PageMargins(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public PageMargins(float left, float top, float right, float bottom, Units units) {
		this(left, top, right, bottom);
		// With MM, 10 mm becomes 28.35 pt. With PX, 135 px becomes 100 pt. PT, or null units,
		// leaves the values as given.
		float k = units == Units.MM ? 2.835f : units == Units.PX ? 1 / 1.35f : 1f;
		this.left *= k;
		this.top *= k;
		this.right *= k;
		this.bottom *= k;
	}

	public String toString() {
		return "left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom;
	}

	/**
	 * The margins of the page turned to landscape: left and top trade places, and so do right and
	 * bottom, as PageSize.rotate() swaps width and height.
	 */
	public PageMargins rotate() {
		// A new instance is returned and this one is left unchanged.
		return new PageMargins(top, left, bottom, right);
	}
}
