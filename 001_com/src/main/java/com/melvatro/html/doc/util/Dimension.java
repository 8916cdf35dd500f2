/*
 * Mutable float x and y pair that setters, moves, translate and subtract change in place; copy
 * gives a separate instance, so later moves leave the original unchanged.
 */
package com.melvatro.html.doc.util;

public class Dimension {
	private float x;
	private float y;

	public Dimension(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return x + ", " + y;
	}

	public void setX(float _x0) {
		x = _x0;
	}

	public void setY(float _y0) {
		y = _y0;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setLocation(float _x, float _y) {
		this.x = _x;
		this.y = _y;
	}

	/**
	 * Adds componentwise into this instance, so (1, 2) translated by (3, 4) becomes (4, 6).
	 */
	public void translate(Dimension point2) {
		x += point2.getX();
		y += point2.getY();
	}

	public void subtract(Dimension p) {
		x -= p.getX();
		y -= p.getY();
	}

	public void moveX(float x0) {
		x += x0;
	}

	public void moveY(float y0) {
		y += y0;
	}

	public Dimension getNullPoint() {
		return null;
	}

	public Dimension copy() {
		return new Dimension(x, y);
	}

}
