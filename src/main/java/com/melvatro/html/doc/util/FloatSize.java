/*
 * Mutable width and height pair in floats. Most operations change this size in place, while
 * maxWith, minWith and transpose build new instances and leave both operands as they were.
 * fitAspectRatio uses FitMode to choose between scaling another size to fit inside this one or to
 * cover it.
 */
package com.melvatro.html.doc.util;

public final class FloatSize
{
  private float width;
  private float height;

  public FloatSize() {
    this.width = 0.0F;
    this.height = 0.0F;
  }

  public FloatSize(float w, float h) {
    this.width = w;
    this.height = h;
  }

  public String toString() {
    return this.width + ", " + this.height;
  }

  public float getWidth() {
    return this.width;
  }

  public float getHeight() {
    return this.height;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public void setHeight(float height) {
    this.height = height;
  }

  /**
   * Degenerate if either side is zero or negative, whereas isZero needs both sides exactly zero: 0
   * by 5 is degenerate but not zero.
   */
  public boolean isDegenerate() {
    return (this.width <= 0.0F) || (this.height <= 0.0F);
  }

  public boolean isZero() {
    return (this.width == 0.0F) && (this.height == 0.0F);
  }

  public float getAspectRatio() {
    // A zero height gives infinity or NaN under float division, with no exception.
    return this.width / this.height;
  }

  public void add(float dx, float dy) {
    this.width += dx;
    this.height += dy;
  }

  public void subtract(float dx, float dy) {
    this.width -= dx;
    this.height -= dy;
  }

  public void scale(float s) {
    this.width *= s;
    this.height *= s;
  }

  public void multiply(float xc, float yc) {
    this.width *= xc;
    this.height *= yc;
  }

  public static enum FitMode
  {
    AspectRatioFitShrink,
    AspectRatioFitGrow;
  }

  public FloatSize maxWith(FloatSize other)
  {
    // Works per component, so the result can mix both inputs: (10, 2) with (5, 8) gives (10, 8).
    return new FloatSize(this.width > other.width ? this.width : other.width, this.height > other.height ? this.height : other.height);
  }

  public FloatSize minWith(FloatSize other)
  {
    return new FloatSize(this.width < other.width ? this.width : other.width, this.height < other.height ? this.height : other.height);
  }

  public void clampNonNegative() {
    this.width = (this.width > 0.0F ? this.width : 0.0F);
    this.height = (this.height > 0.0F ? this.height : 0.0F);
  }

  /**
   * In-place version of maxWith: each side only grows, never shrinks.
   */
  public void expandTo(FloatSize other) {
    if (this.width < other.getWidth()) {
      this.width = other.getWidth();
    }
    if (this.height < other.getHeight()) {
      this.height = other.getHeight();
    }
  }

  public FloatSize transpose() {
    return new FloatSize(this.height, this.width);
  }

  // scales the other size's aspect ratio to fit (or cover) this size
  public FloatSize fitAspectRatio(FloatSize other, FitMode fitMode)
  {
    // Example: this 100x50 and other 4x3 give ratios 25 by width and about 16.7 by height, so the
    // condition is true. Shrink then takes the height branch, giving about 66.7x50, which fits
    // inside. Grow takes the width branch, giving 100x75, which covers this size.
    float byHeightRatio = getHeight() / other.getHeight();
    boolean ratioConditionMatched = getWidth() / other.getWidth() > byHeightRatio;
    if (ratioConditionMatched != (fitMode == FitMode.AspectRatioFitGrow)) {
      return new FloatSize(
          getHeight() * other.getWidth() / other.getHeight(), getHeight());
    }
    return new FloatSize(getWidth(),
        getWidth() * other.getHeight() / other.getWidth());
  }
}
