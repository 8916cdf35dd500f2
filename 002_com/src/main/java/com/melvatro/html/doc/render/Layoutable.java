/*
 * Contract for boxes placed by a FlexContainer: width limits and the chosen width, row span and
 * height, border spacing for a given pagination, visibility, a marker character and a tree text.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Pagination;

public abstract interface Layoutable
{
  public abstract int getBorderSpacing(Pagination pagination);

  public abstract float getMaxWidth();

  public abstract float getPreferredWidth();

  public abstract int getRowSpan();

  public abstract int getRowHeight();

  public abstract void setWidth(float width);

  public abstract float getMinWidth();

  public abstract void setParent(FlexContainer parent);

  public abstract StringBuilder toTreeString(int verbose, int indentLevel);

  public abstract boolean isVisible();

  public abstract char getMarker();
}
