package com.melvatro;

import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.util.Base;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class CustomTag extends Base {

	protected String innerCode;
	protected FontCache fontCache;
	protected CustomTag parentTag;
	/**
	 * The default size is 50 x 20 pixels, used until a setter is called.
	 */
	protected int width = 50;
	protected int height = 20;
	
	protected Element element;

	/**
	 * Factory method: the receiver becomes the parent of the new tag. This base version always
	 * returns a plain CustomTag, whatever the receiver's class.
	 */
	public CustomTag  getInstance(String innerCode, FontCache fontCache) {
		return new CustomTag(innerCode, fontCache, this);
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public CustomTag() {}

	public CustomTag(String innerCode, FontCache fontCache, CustomTag parentTag) {
		this.innerCode = innerCode;
		this.fontCache = fontCache;
		this.parentTag = parentTag;
	}

	public String getInnerCode() {
		return innerCode;
	}

	public void setInnerCode(String value) {
		innerCode = value;
	}

	/**
	 * @return the configured width in pixels; the argument is ignored
	 */
	public int getWidth(int unused) {
		return width;
	}

	/**
	 * @return the configured height in pixels; the argument is ignored
	 */
	public int getHeight(int unused) {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Paints the tag at the given position; the additional coordinates are ignored.
	 *
	 * @param x the x position of that tag in the canvas
	 * @param y the y position of that tag in the canvas
	 */
	public void paint(float x, float y, float canvasStart, float canvasEnd, float vx, float vy, Graphics2D ig) {
		paint(x, y, ig);
	}

	/**
	 * Draws a placeholder box labelled "DUMMY".
	 *
	 * @param x the x position of that tag in the canvas
	 * @param y the y position of that tag in the canvas
	 */
	public void paint(float x, float y, Graphics2D ig) {
		ig.setColor(new Color(255,99,71));
		// The box size comes from getWidth and getHeight, so overriding those also changes the
		// painted box.
		ig.drawRect((int)x, (int)y, getWidth(0), getHeight(0));
		Font myFont = new Font("Courier New", Font.BOLD, 14);
		ig.setFont(myFont);
		// The baseline sits 14 px below the top, matching the 14 pt font, so the label lies inside
		// the box. The 5 px offset keeps it off the left edge.
		ig.drawString("DUMMY", x + 5, y + 14);
	}

	public boolean isEmptyTag() {
		return false;
	}
}
