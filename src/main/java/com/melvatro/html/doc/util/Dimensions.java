/*
 * Holds a movable position and a fixed size: start and offset change through setters and shifts,
 * while width and height are final.
 */
package com.melvatro.html.doc.util;

/**
 * Where a line (or flex row) is placed and how much room it has: its start (x) and offset (y) in the
 * container, the width available to its items and its height.
 */
public class Dimensions {

	private float start;
	private float offset;
	private final float width;
	private final float height;

	public Dimensions(float x, float y, float width, float height) {
		this.start = x;
		this.offset = y;
		this.width = width;
		this.height = height;
	}

	public float getStart() {
		return start;
	}

	public float getOffset() {
		return offset;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/** The width the line's items may fill. */
	public float getAvailableWidth() {
		// Same value as getWidth; width is final, so the available width never changes after
		// construction.
		return width;
	}

	/** The line's top-left corner. */
	public FloatPoint getPosition() {
		// A new point on every call, so changing it leaves this line where it is.
		return new FloatPoint(start, offset);
	}

	/**
	 * A line split inside an item continues below the part already rendered: the offset moves down by
	 * that part's height.
	 */
	public void addLeftover(float height) {
		// Same effect as shiftOffset; for example, offset 100 with a 40-high part gives 140.
		offset += height;
	}

	/** Moves the line to a new offset, e.g. after the collapsed margins above it are known. */
	public void setOffset(float offset) {
		this.offset = offset;
	}

	/** Moves the line up or down by d. */
	public void shiftOffset(float d) {
		offset += d;
	}

	/** Moves the line's start, e.g. back by the overflow of an item wider than the space left. */
	public void setStart(float start) {
		this.start = start;
	}

	/** Moves the line's start right by d, e.g. past a float placed inside the line. */
	public void shiftStart(float d) {
		start += d;
	}
}
