package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.Document2;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlElement;

import java.io.IOException;
import java.util.Vector;

/**
 * A block with no children: child queries report none and added children are dropped.
 */
public class BlockElement extends DocElement {
  private Length width;
  private Length height;
  protected Edges borderCache;
  protected CssKeyword explicitDisplay;
  protected Edges cachedPadding;
  private Edges cachedMargin;
  
  public BlockElement(ContainerElement parent, CssStyle style,
                  HtmlElement type, CssKeyword display, Document2 context) {
    super(parent, style, type, context);
    explicitDisplay = display;
  }

  @Override
  public boolean isBlock() {return true;}
  @Override
  public Element getChild(int idx) {return null;}
  @Override
  public int getChildCount() {return 0;}
  @Override
  public boolean hasChildren() {return false;}
  /**
   * This returns null, not an empty Vector, so callers must check for null.
   */
  @Override
  public Vector getChildren() {return null;}

  @Override
  public void addChild(Element child) {
  }

  @Override
  public Length getWidth() {
    // The length is cached once it is non-null; a null result is looked up again on every call.
    if (width == null) {
      width = getDocument().getLength("width");
    }
    return width;
  }

  public Length getHeight() throws IOException {
    if (height == null) {
      height = getDocument().getLength("height");
    }
    return height;
  }

  @Override
  public String getText() {return "";}
  @Override
  public boolean isBorderVisible() {return !getBorder().isEmpty();}
  

  @Override
  public Edges getBorder() {
    // Borders are resolved once from the four border-*-width styles and cached.
    if (borderCache == null) {
      Length left  = toNumber(getDocument().getStyle("border-left-width"  ), isPercentWidth());
      Length right = toNumber(getDocument().getStyle("border-right-width" ), isPercentWidth());
      Length top   = toNumber(getDocument().getStyle("border-top-width"   ), isPercentWidth());
      Length btm   = toNumber(getDocument().getStyle("border-bottom-width"), isPercentWidth());
      borderCache = getFactory().createInsets(left, top, right, btm);
    }
    return borderCache;
  }

  /** Margins from the element's style; table cells and page-break containers have none. */
  public Edges getMargin2() {
    if ((cachedMargin != null)){
     return cachedMargin;
    }
    // Table cells and page-break containers always get Edges.ZERO, whatever their style says.
    if (this instanceof TableCell || this instanceof PageBreakContainer) {
      cachedMargin = Edges.ZERO;
      return cachedMargin;
    }
    Object resolve_end  = getDocument().getStyle("margin-block-end");
    Object resolve_start= getDocument().getStyle("margin-block-start");
    Object resolve_left = getDocument().getStyle("margin-left");
    Object resolve_right = getDocument().getStyle("margin-right");

    // Order matters. Logical start and end are applied first, then margin-left and margin-right
    // override them. In RTL, start maps to the right side and end to the left. For example, RTL
    // with margin-block-start 5 and margin-right 10 gives r = 10.
    Length l = null, r= null;
    if (resolve_start != null){
      if (isRtl()) {
        r = toNumber(resolve_start, isPercentWidth());
      } else {
        l = toNumber(resolve_start, isPercentWidth());
      }
    }
    if (resolve_left != null){
      l = toNumber(resolve_left, isPercentWidth());
    }
    if (resolve_end != null){
      if (isRtl()) {
        l = toNumber(resolve_end, isPercentWidth());
      } else {
        r = toNumber(resolve_end, isPercentWidth());
      }
    }
    if (resolve_right != null){
      r = toNumber(resolve_right, isPercentWidth());
    }
    // A side with no style still goes through toNumber(null), so the insets never get a null side.
    if(l == null) { l = toNumber(null, isPercentWidth());}
    if(r == null) { r = toNumber(null, isPercentWidth());}
    // Top and bottom come straight from style; a missing value reaches toNumber as null.
    Length t = toNumber(getDocument().getStyle("margin-top"), isPercentWidth());
    Length b = toNumber(getDocument().getStyle("margin-bottom"), isPercentWidth());
    cachedMargin = getFactory().createInsets(l, t, r, b);
    return cachedMargin;
  }


  public boolean hasBorder(){return !getBorder().isEmpty();}

  /**
   * This uses the same side resolution as getMargin2. The result is cached in cachedPadding, which
   * TableCell fills with its own rules.
   */
  public Edges getPadding() {
    if (cachedPadding == null) {
      Length l = null, r = null;

      Object resolve_end  = getDocument().getStyle("padding-block-end");
      Object resolve_start= getDocument().getStyle("padding-block-start");
      Object resolve_left = getDocument().getStyle("padding-left");
      Object resolve_right = getDocument().getStyle("padding-right");
      if (resolve_start != null){
        if (isRtl()) {
          r = toNumber(resolve_start, isPercentWidth());
        } else {
          l = toNumber(resolve_start, isPercentWidth());
        }
      }
      if (resolve_left != null){
        l = toNumber(resolve_left, isPercentWidth());
      }
      if (resolve_end != null){
        if (isRtl()) {
          l = toNumber(resolve_end, isPercentWidth());
        } else {
          r = toNumber(resolve_end, isPercentWidth());
        }
      }
      if (resolve_right != null){
        r = toNumber(resolve_right, isPercentWidth());
      }
      if(l == null) { l = toNumber(null, isPercentWidth());}
      if(r == null) { r = toNumber(null, isPercentWidth());}

      // Unlike margins, a missing top or bottom padding resolves to Length.ZERO.
      Length pt = toNumber(getDocument().resolveValue("padding-top", Length.ZERO), isPercentWidth());
      Length pb = toNumber(getDocument().resolveValue("padding-bottom", Length.ZERO), isPercentWidth());
      cachedPadding = getFactory().createInsets(l, pt, r, pb);
    }
    return cachedPadding;
  }

}
