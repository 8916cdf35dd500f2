/*
 * A mutable float point with setters and in-place offsets; add and subtract change this point and
 * leave the argument as it is, while copy returns a new instance.
 */
package com.melvatro.html.doc.util;

public class Point2 {
	
	private float x;
	 
	private float y;
	 
	public Point2(float x, float y) {
		this.x = x;
		this.y = y;
	};
	
	public Point2 getParent() {
		return null;
	}
	
	public Point2 copy() {
		return (Point2) new Point2(x, y);
	}
	
	public String toString() {
		return "" + x + ", " + y;
	}

	public void setX(float value) {
		x = value;
	};
	
	public void setY(float value) {
		y = value;
	};
	
	public float getX() {
		return x;
	};
	
	public float getY() {
		return y;
	};
	
	public void set(float newX, float newY) {
		x = newX;
		y = newY;
	};

	/**
	 * Adds component by component, e.g. (1,2) plus (3,4) leaves this at (4,6).
	 */
	public void add(Point2 point) {
		this.x += point.getX();
		this.y += point.getY();
	}

	public void subtract(Point2 point) {
		this.x -= point.getX();
		this.y -= point.getY();
	}

	public void offsetX(float dx) {
		this.x += dx;
	}

	public void offsetY(float dy) {
		this.y += dy;
	}

}
