/*
 * Table-cell renderer that either wraps a BlockElement and takes its order from it, or stands
 * alone with an explicit order and an optional width override. Width comes from the override
 * first, then the element. Height comes from the element. Both fall back to an auto length of zero
 * when there is no element. Most other members return fixed defaults: no created box, layout kind
 * 0, no parent, and false for the flag queries.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.util.CssLength;

public final class CellBox extends BaseRenderer
{
  public boolean forced;
  private int order = 1;
  private CssLength sizeOverride;

  public CellBox(BlockElement element)
  {
    super(element);
    this.order = element.getOrder();
  }

  public CellBox(int order) {
    super(null);
    this.order = order;
  }

  public CellBox(int order, CssLength sizeOverride) { super(null);
    this.order = order;
    this.sizeOverride = sizeOverride;
  }

  @Override
  public ElementRender createBox(ElementRender box)
  {
    return null;
  }

  @Override
  public int getLayoutKind()
  {
    return 0;
  }

  public int getOrder()
  {
    return this.order;
  }

  public void resetState()
  {
  }

  public boolean isNew()
  {
    return false;
  }

  public CssLength getSpecifiedWidth() {
    if (this.sizeOverride != null) return this.sizeOverride;
    if (this.element == null) {
      return CssLength.of(CssLength.LengthUnit.Auto, 0.0F);
    }
    return ((BlockElement)this.element).getWidthLength();
  }

  @Override
  public CssLength getHeightLength() {
    if (this.element == null) {
      return CssLength.of(CssLength.LengthUnit.Auto, 0.0F);
    }
    return ((BlockElement)this.element).getHeightLength();
  }

  public boolean isReplaced2()
  {
    return false;
  }

  public boolean isFloating2()
  {
    return false;
  }

  public CellBox getParent() {
    return null;
  }
}
