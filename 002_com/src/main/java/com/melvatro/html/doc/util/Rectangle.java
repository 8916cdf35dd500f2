/*
 * Stores an axis-aligned float rectangle as origin plus size, with the far edges derived as
 * x+width and y+height. The edge setters move one side and keep the opposite side where it was,
 * clamping the size at zero. Inflate, reduceSize and translate change fields with no clamping, so
 * a size can go negative.
 */
package com.melvatro.html.doc.util;

public class Rectangle {
	
	private float x; // the X coordinate 
	
	private float y; // the Y coordinate 
	
	private float width; // the width dimension 
	
	private float height; // the height dimension 
	
	/**
	 * @constructor 
	 */
	public Rectangle() {
		this(0, 0, 0, 0);
	}
	
	/**
	 * @constructor 
	 */
	public Rectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * @param origin 
	 * @param size 
	 * @constructor 
	 */
	public Rectangle(Point2 origin, Dimension size) {
		this(origin.getX(), origin.getY(), size.getWidth(), size.getHeight());
	}
	
	/**
	 * @constructor; copies nothing, all fields stay zero 
	 */
	public Rectangle(Rectangle other) {
	}
	
	/**
	 * @return String 'x, y, width, height' 
	 */
	public String toString() {
		return "" + x + ", " + y + ", " + width + ", " + height; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/** 
	 * @return Point2 
	 */
	public Point2 getOrigin() {
		return new Point2(getX(), getY());
	}
	
	/**
	 * @param origin 
	 */
	public void setOrigin(Point2 origin) {
		x = origin.getX();
		y = origin.getY();
	}
	
	/**
	 * @param size 
	 */
	public void setSize(Dimension size) {
		width = size.getWidth();
		height = size.getHeight();
	}
	
	/** 
	 * @return float X 
	 */
	public float getX() {
		return x;
	}
	
	/** 
	 * @return float Y 
	 */
	public float getY() {
		return y;
	}
	
	public float getMaxX() {
		return x + width;
	}

	public float getMaxY() {
		return y + height;
	}
	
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
	 * @param value X  
	 */
	public void setX(float value) {
		x = value;
	}
	
	/** 
	 * @param value Y  
	 */
	public void setY(float value) {
		y = value;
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
	 * Only both sides at zero count as empty; a 0x5 rectangle is not empty.
	 */
	public boolean isEmpty() {
		return (getWidth() == 0) && (getHeight() == 0);
	}

	Point2 getCenter() {
		return new Point2(getX() + getWidth() / 2.0f, getY() + getHeight() / 2.0f);
	}
	
	public void translate(Dimension size) {
		x += size.getWidth();
		y += size.getHeight();
	}
	
	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
	}
	
	/**
	 * Adds this rectangle's width and height onto newSize in place and ignores the position.
	 */
	public void copyMaxTo(Dimension newSize) {
		newSize.setWidth(getWidth() + newSize.getWidth()); 
		newSize.setHeight(getHeight() + newSize.getHeight());
	}
	
	public void setPosition(float newX, float newY) {
		setX(newX);
		setY(newY);
	}

	public void reduceSize(Dimension size) {
		setWidth(getWidth() - size.getWidth());
		setHeight(getHeight() - size.getHeight());
	}
	
	public void reduceSize(float dw, float dh) {
		setWidth(getWidth() - dw);
		setHeight(getHeight() - dh);
	}

	public void copyFrom(Rectangle rectangle) {
		// no-op 
	}
		
	/**
	 * Keeps the right edge fixed while the width stays positive: x=10,w=20 with setLeft(15) gives
	 * x=15,w=15, but setLeft(40) clamps the width to 0, so the right edge moves to 40.
	 */
	public void setLeft(float newLeft) {
		float dw = newLeft - getX(); 
		setX(newLeft);
		setWidth(Math.max(0f, getWidth() - dw));
	}
	
	/**
	 * Only the width changes; x stays, and a new right edge left of x clamps the width to zero.
	 */
	public void setRight(float newRight) {
		float dw = newRight - getMaxX(); 
		setWidth(Math.max(0f, getWidth() + dw));
	}

	public void shiftX(float dW) {
		setX(getX() + dW);
	}

	public void shiftY(float dH) {
		setY(getY() + dH);
	}

	/**
	 * Works like setLeft on the vertical axis: the bottom edge stays put unless the height clamps
	 * to zero.
	 */
	public void setTop(float newTop) {
		float dh = newTop - getY(); 
		setY(newTop);
		setHeight(Math.max(0f, getHeight() - dh));
	}
	
	public void setBottom(float newBottom) {
		float dh = newBottom - getMaxY(); 
		setHeight(Math.max(0f, getHeight() + dh));
	}

	/**
	 * Half-open test: the left and top edges are inside, the right and bottom are not, so
	 * 0,0,10,10 contains (0,0) but not (10,5); a negative size contains nothing.
	 */
	public boolean contains(float px, float py) {
		return px >= getX() && px < getMaxX() && py >= getY() && py < getMaxY(); 
	}

	public boolean contains(Point2 point) {
		return contains(point.getX(), point.getY());
	}

	/**
	 * Grows symmetrically about the centre: x=10,w=20 with inflateX(5) gives x=5,w=30; a negative
	 * dx shrinks it and can make the width negative.
	 */
	public void inflateX(float dx) {
		x -= dx;
		width += dx + dx;
	}

	public void inflateY(float dy) {
		y -= dy;
		height += dy + dy;
	}

	public void inflate(float dXY) {
		inflateX(dXY);
		inflateY(dXY);
	}
	

}
