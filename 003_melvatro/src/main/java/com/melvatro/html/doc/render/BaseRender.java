/*
 * Abstract base for renderers bound to a TableBox given at construction. Subclasses supply layout
 * for a width, box creation and rendering to a canvas with an alignment mode. reset, afterRender
 * and onLayout are empty hooks, and getOffset returns 0 unless it is overridden.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Box;

public abstract class BaseRender
{
  protected static final int MAX_SIZE = 1000000;
  protected TableBox element;
  protected float offsetX = -3.276800E+004F;
  protected float offsetY = 0.0F;

  public BaseRender(TableBox box)
  {
    this.element = box;
  }

  public void reset()
  {
  }

  public abstract Box layout(float width)
    throws ForcedTerminationException;

  public int getOffset()
  {
    return 0;
  }

  public abstract Box createBox(float width, float height);

  public abstract RenderResult render(ElementRender.AlignMode alignMode, RenderCanvas canvas)
    throws ForcedTerminationException;

  public void afterRender()
  {
  }

  public void onLayout(float width)
    throws ForcedTerminationException
  {
  }
}
