/*
 * Mutable axis-aligned rectangle stored as a float origin and size; the right and bottom edges are
 * derived as x plus width and y plus height rather than stored. Setters, translation and inflation
 * change it in place, while getLocation and getCenter build new Dimension objects.
 */
package com.melvatro.html.doc.util;

public class Rect {

	private float x, y, width, height;

	public Rect(Rect other)
	{
	}

	public Rect() {
		this(0.0F, 0.0F, 0.0F, 0.0F);
	}

	public Rect(float x0, float y0, float width0, float height0) {
		x = x0;
		y = y0;
		width = width0;
		height = height0;
	}

	public Rect(Dimension location, Point2 size) {
		x = location.getX();
		y = location.getY();
		width = size.getWidth();
		height = size.getHeight();
	}

	@Override
	public String toString() {
		return x + ", " + y + ", " + width + ", " + height;
	}

	public Dimension getLocation() {
		return new Dimension(x, y);
	}

	public void setLocation(Dimension pos) {
		x = pos.getX();
		y = pos.getY();
	}

	public void setSize(Point2 size) {
		width = size.getWidth();
		height = size.getHeight();
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getMaxX() {
		return x + width;
	}

	public float getMaxY() {
		return y + height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setX(float x0) {
		x = x0;
	}

	public void setY(float y0) {
		y = y0;
	}

	public void setWidth(float width0) {
		width = width0;
	}

	public void setHeight(float height0) {
		height = height0;
	}

	public boolean isEmpty() {
		return width == 0 && height == 0;
	}

	Dimension getCenter() {
		return new Dimension(getX() + getWidth() / 2, getY() + getHeight() / 2);
	}

	public void translate(Point2 pt) {
		x += pt.getWidth();
		y += pt.getHeight();
	}

	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Writes into the argument, not into this rectangle: pt grows by this rectangle's width and
	 * height.
	 */
	public void addSizeTo(Point2 pt) {
		pt.setWidth(getWidth() + pt.getWidth());
		pt.setHeight(getHeight() + pt.getHeight());
	}

	public void setLocation(float x0, float y0) {
		setX(x0);
		setY(y0);
	}

	public void subtract(Point2 pt) {
		setWidth(getWidth() - pt.getWidth());
		setHeight(getHeight() - pt.getHeight());
	}

	public void shrink(float dx, float dy) {
		setWidth(getWidth() - dx);
		setHeight(getHeight() - dy);
	}

	/**
	 * Moves the left edge while the right edge stays fixed, with width clamped at zero; x 10 width
	 * 20 with setMinX(15) gives x 15 width 15, and setMinX(40) gives width 0.
	 */
	public void setMinX(float x0) {
		float delta = x0 - getX();
		setX(x0);
		setWidth(Math.max(0.0F, getWidth() - delta));
	}

	/**
	 * Moves only the right edge: x stays, and a new edge left of x leaves width 0.
	 */
	public void setMaxX(float x0) {
		float delta = x0 - getMaxX();
		setWidth(Math.max(0.0F, getWidth() + delta));
	}

	public void moveX(float x0) {
		setX(getX() + x0);
	}

	public void moveY(float y0) {
		setY(getY() + y0);
	}

	public void setMinY(float y0) {
		float delta = y0 - getY();
		setY(y0);
		setHeight(Math.max(0.0F, getHeight() - delta));
	}

	public void setMaxY(float y0) {
		float delta = y0 - getMaxY();
		setHeight(Math.max(0.0F, getHeight() + delta));
	}

	public void union(Rect r0) {

	}

	/**
	 * Half-open test where the left and top edges count as inside but the right and bottom edges
	 * do not, so a zero-size rectangle contains no point.
	 */
	public boolean contains(float x0, float y0) {
		return x0 >= getX() && x0 < getMaxX() && y0 >= getY() && y0 < getMaxY();
	}

	public boolean contains(Dimension pos) {
		return contains(pos.getX(), pos.getY());
	}

	/**
	 * Grows by d on each side, keeping the center; a negative d shrinks it.
	 */
	public void inflateHorizontal(float d) {
		x -= d;
		width += 2 * d;
	}

	public void inflateVertical(float d) {
		y -= d;
		height += 2 * d;
	}

	public void inflate(float d) {
		inflateHorizontal(d);
		inflateVertical(d);
	}

}
