/*
 * Mutable 2D point in floats. The add, subtract and translate methods change this point in place.
 * copy returns a separate point with the same coordinates.
 */
package com.melvatro.html.doc.util;

public class FloatPoint
{
  private float x;
  private float y;

  public FloatPoint(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public String toString() {
    return this.x + ", " + this.y;
  }

  /**
   * Returns null whatever this point holds.
   */
  public FloatPoint nullPoint()
  {
    return null;
  }

  public FloatPoint copy() {
    return new FloatPoint(this.x, this.y);
  }

  /**
   * Only this point changes; p is read and left as it is.
   */
  public void add(FloatPoint p) {
    this.x += p.getX();
    this.y += p.getY();
  }

  public void subtract(FloatPoint p) {
    this.x -= p.getX();
    this.y -= p.getY();
  }

  public float getX() {
    return this.x;
  }

  public float getY() {
    return this.y;
  }

  public void translateX(float x)
  {
    this.x += x;
  }

  public void translateY(float y)
  {
    this.y += y;
  }

  public void setX(float x)
  {
    this.x = x;
  }

  public void setY(float y)
  {
    this.y = y;
  }

  public void setLocation(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
