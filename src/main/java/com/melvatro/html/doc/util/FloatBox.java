/*
 * Holds an axis-aligned box as float x, y, width and height. Right and bottom are derived as x
 * plus width and y plus height, and are never stored. The edge setters move one edge while the
 * opposite edge stays put, and they clamp the extent at zero. The shrink, inflate and translate
 * methods change fields with no clamping, so width and height can go negative. getPoint returns a
 * new FloatPoint, so changing that point leaves the box as it was.
 */
package com.melvatro.html.doc.util;

public class FloatBox
{
  private float x;
  private float y;
  private float width;
  private float height;

  public FloatBox()
  {
    this(0.0F, 0.0F, 0.0F, 0.0F);
  }

  public FloatBox(FloatBox rhs) {
  }

  public FloatBox(float x, float y, float width, float height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public FloatBox(FloatPoint origin, FloatSize sz) {
    this.x = origin.getX();
    this.y = origin.getY();
    this.width = sz.getWidth();
    this.height = sz.getHeight();
  }

  public String toString() {
    return this.x + ", " + this.y + ", " + this.width + ", " + this.height;
  }

  public void assign(FloatBox rhs) {
  }

  public FloatPoint getPoint() {
    return new FloatPoint(this.x, this.y);
  }

  public void setPoint(FloatPoint p) {
    this.x = p.getX();
    this.y = p.getY();
  }

  public void setSize(FloatSize sz) {
    this.width = sz.getWidth();
    this.height = sz.getHeight();
  }

  public float getX() {
    return this.x;
  }

  public float getY() {
    return this.y;
  }

  public float getRight() {
    return this.x + this.width;
  }

  public float getBottom() {
    return this.y + this.height;
  }

  public float getWidth() {
    return this.width;
  }

  public float getHeight() {
    return this.height;
  }

  public void setX(float x) {
    this.x = x;
  }

  public void setY(float y) {
    this.y = y;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public void setHeight(float height) {
    this.height = height;
  }

  /**
   * Empty only when both sides are exactly zero, so a box 0 wide and 10 high is not empty, and
   * neither is one with negative sides.
   */
  public boolean isEmpty() {
    return (this.width == 0.0F) && (this.height == 0.0F);
  }

  /**
   * Center is x plus half the width, so x 10 with width 20 gives 20.
   */
  FloatPoint getCenter() {
    return new FloatPoint(getX() + getWidth() / 2.0F, getY() + getHeight() / 2.0F);
  }

  /**
   * Moves the bottom edge to bottom and keeps y, clamping height at zero. Example: y 10, height
   * 20, bottom 25 gives height 15, while bottom 5 gives 0.
   */
  public void setMaxY(float bottom) {
    float delta = bottom - getBottom();
    setHeight(Math.max(0.0F, getHeight() + delta));
  }

  /**
   * Moves the top edge to top and keeps the bottom where it was, clamping height at zero.
   * Example: y 10, height 20, top 15 gives y 15, height 15.
   */
  public void setMinY(float top) {
    float delta = top - getY();
    setY(top);
    setHeight(Math.max(0.0F, getHeight() - delta));
  }

  public void moveY(float dy) {
    setY(getY() + dy);
  }

  public void moveX(float dx) {
    setX(getX() + dx);
  }

  /**
   * Same as setMaxY but on the right edge: x 10, width 20 and right 25 give width 15.
   */
  public void setMaxX(float right) {
    float delta = right - getRight();
    setWidth(Math.max(0.0F, getWidth() + delta));
  }

  /**
   * Example: x 10, width 20 and left 15 give x 15 and width 15. A left beyond the old right edge
   * still moves x there, with width 0.
   */
  public void setMinX(float left) {
    float delta = left - getX();
    setX(left);
    setWidth(Math.max(0.0F, getWidth() - delta));
  }

  /**
   * Nothing is clamped here, so subtracting more than the current size leaves negative sides,
   * which isEmpty does not report as empty.
   */
  public void subtractSize(float width, float height) {
    setWidth(getWidth() - width);
    setHeight(getHeight() - height);
  }

  public void shrinkBy(FloatSize size) {
    setWidth(getWidth() - size.getWidth());
    setHeight(getHeight() - size.getHeight());
  }

  public void shrinkBy(float dx, float dy) {
    subtractSize(dx, dy);
  }

  // adds this box's size to the given size
  public void addTo(FloatSize size) {
    // Only the argument is changed; this box keeps its size.
    size.setWidth(getWidth() + size.getWidth());
    size.setHeight(getHeight() + size.getHeight());
  }

  public void translate(float deltaX, float deltaY) {
    this.x += deltaX;
    this.y += deltaY;
  }

  public void translate(FloatSize offset) {
    this.x += offset.getWidth();
    this.y += offset.getHeight();
  }

  public boolean contains(FloatPoint point) {
    return contains(point.getX(), point.getY());
  }

  /**
   * Half-open test: the left and top edges count as inside, while the right and bottom do not.
   * With x 0 and width 10, x 10 is outside, and a zero-width box contains no point.
   */
  public boolean contains(float x, float y) {
    return (x >= getX()) && (x < getRight()) && (y >= getY()) && (y < getBottom());
  }

  /**
   * Grows by width on each side: x 10, width 20 and 5 give x 5 and width 30. A negative value
   * shrinks the box instead.
   */
  public void inflateX(float width)
  {
    this.x -= width;
    this.width += 2.0f*width;
  }

  public void inflateY(float height)
  {
    this.y -= height;
    this.height += 2.0f*height;
  }

  public void inflate(float size)
  {
    inflateX(size);
    inflateY(size);
  }
}
