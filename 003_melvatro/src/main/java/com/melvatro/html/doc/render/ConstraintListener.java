/*
 * Wraps an existing element renderer so that it is drawn and measured inside an extra translation
 * taken from a fresh LayoutContext. The constructor splices the wrapper between the wrapped
 * renderer and that renderer's parent. Size queries are forwarded to the child. Each render or
 * height call brackets the child's work with c1.enter(savedState.save()) and c1.exit(), so the
 * child sees the shifted position and the output's offset stack is restored afterwards.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.LayoutContext;

import java.io.IOException;
import java.util.List;

class ConstraintListener extends BaseRenderer {

  public BaseRenderer child;
  public LayoutContext savedState;
  public LayoutBox container;
  public float verticalOffset;

  public ConstraintListener(ElementRender rd, LayoutBox container) {
    super(rd.element);
    // When the wrapped renderer already sits under another ConstraintListener, the new wrapper
    // attaches to that wrapper's parent, so it takes the old wrapper's place instead of nesting
    // inside it.
    if (rd.getParentRender() instanceof ConstraintListener) {
      setParent(rd.getParentRender().getParentRender());
    } else {
      setParent(rd.getParentRender());
    }
    // Re-parenting must come after the parent lookups above, which still read the renderer's old
    // parent.
    rd.setParent(this);
    child = (BaseRenderer)rd;
    this.container = container;
    savedState = new LayoutContext();
    offset = savedState.save();
    // Vertical position of the container's current line plus the container height, for example 12
    // + 40 = 52; 0 when there is no container.
    verticalOffset = (container!=null)?
      container.currentLine.getOffset() + container.getHeight(): 0;

  }

  @Override
  public int getTopOffset() {
    if (container != null && !(container instanceof LayoutBox)) {
      return (offset != null?  (int)offset.getY() : 0 ) + container.getTopOffset();
    } else if (getParentRender() != null){
      return (offset != null? (int)offset.getY() : 0)  + getParentRender().getTopOffset();
    }

    return offset==null? computeTopOffset((float) availableWidth) :  (int)offset.getY();
  }

  @Override
  public int getContentHeight(RenderOutput c1, RenderCanvas.ContextEntry entry) throws IOException {
    // only measure the wrapped child when the entry refers to something else than its first part
    if (entry != null && (entry.box!=child || entry.index!=0)) {
      c1.enter(savedState.save());
      final int result = child.getContentHeight(c1, entry);
      c1.exit();
      return result;
    } else {
      return c1.getDepth();
    }
  }

  @Override
  public RenderResult renderChildren(RenderOutput c1, List<RenderCanvas.ContextEntry> entries, int start, int height) throws IOException {
    RenderResult res = RenderResult.NONE;
    if (child != null) {
      c1.enter(savedState.save());
      res = child.renderChildren(c1, entries, start, height);
      c1.exit();
    } else {
      res = RenderResult.NONE;
    }
    return res;
  }

  @Override
  public RenderResult render(RenderOutput c1) throws IOException {
    RenderResult res = RenderResult.NONE;
    if (child != null) {
      c1.enter(savedState.save());
      res = child.render(c1);
      c1.exit();
    } else {
      res = RenderResult.NONE;
    }
    return res;
  }

  @Override
  public RenderResult renderTo(ElementRender.AlignMode alignMode, RenderCanvas o1) {
    return null;
  }



  /**
   * Widens the child's width by the size of any negative minimum or maximum width. For example,
   * min −5, max 3 and width 100 give 105; min −5, max −3 give 108.
   */
  @Override
  public float getContentWidth() {
    float minMaxDiff = 0;
    float minW = child.computeMinWidth(child.availableWidth);
    float maxW = child.computeMaxWidthTotal((float) child.availableWidth);
    if (minW < 0) {
      minMaxDiff -= minW;
    }
    if (maxW < 0) {
      minMaxDiff -= maxW;
    }
    return child.getWidth() + minMaxDiff;
  }

  @Override
  public float getWidth() {
    return child.getWidth();
  }

  @Override
  public int getYOffset(float availW) throws ForcedTerminationException {
    return child.getYOffset(availW);
  }

  @Override
  public int getOuterHeight() {
    return child.getOuterHeight();
  }

  @Override
  public int getHeight() {
    return child.getHeight();
  }

  @Override
  public int getRemainingWidth() {
    return 0;
  }

  @Override
  public ElementRender createBox(ElementRender rd) {
    return null;
  }

  @Override
  public int getLayoutKind() {
    return 0;
  }
}
