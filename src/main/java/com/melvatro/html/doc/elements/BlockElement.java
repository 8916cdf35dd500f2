/*
 * Block-level document element with no children, whose width, height, border, margins and padding
 * are read from its style on first request and cached in fields. Margins and padding first map the
 * logical block-start and block-end values onto left or right according to isRtl. Physical left
 * and right values then override them, and any side still missing is filled through
 * toLength(null). Every inset set is built by the factory in left, top, right, bottom order.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlElement;

import java.io.IOException;
import java.util.Vector;

public class BlockElement extends DocElement {
  private Length width;
  private Length height;
  /**
   * Null until getBorder builds it from the four border widths.
   */
  protected Edges borderCache;
  /**
   * Display keyword given to the constructor.
   */
  protected CssKeyword explicitDisplay;
  protected Edges cachedPadding;
  private Edges cachedMargin;
  
  public BlockElement(ContainerElement parent, CssStyle style,
                  HtmlElement type, CssKeyword display, DocumentContext context) {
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
  @Override
  public Vector getChildren() {return null;}

  /**
   * Children passed in are dropped, matching the zero child count and null child list reported
   * above.
   */
  @Override
  public void addChild(Element child) {
  }

  @Override
  public Length getWidth() {
    // If the style yields null, nothing is cached and the style is asked again on the next call.
    if (width == null) {
      width = getStyle().getLength("width");
    }
    return width;
  }

  public Length getHeight() throws IOException {
    if (height == null) {
      height = getStyle().getLength("height");
    }
    return height;
  }

  @Override
  public String getText() {return "";}
  @Override
  public boolean isBorderVisible() {return !getBorder().isEmpty();}
  

  @Override
  public Edges getBorder() {
    if (borderCache == null) {
      // The same isPercentWidth flag is passed for every side.
      Length left  = toLength(getStyle().getStyle("border-left-width"  ), isPercentWidth());
      Length right = toLength(getStyle().getStyle("border-right-width" ), isPercentWidth());
      Length top   = toLength(getStyle().getStyle("border-top-width"   ), isPercentWidth());
      Length btm   = toLength(getStyle().getStyle("border-bottom-width"), isPercentWidth());
      borderCache = getFactory().createInsets(left, top, right, btm);
    }
    return borderCache;
  }

  /** Margins from the element's style; table cells and page-break containers have none. */
  public Edges getMargins() {
    // A cached value, including Edges.ZERO, skips all style lookups.
    if ((cachedMargin != null)){
     return cachedMargin;
    }
    // Table cells and page-break containers always get Edges.ZERO, whatever their style says.
    if (this instanceof TableCell || this instanceof TableRow) {
      cachedMargin = Edges.ZERO;
      return cachedMargin;
    }
    Object resolve_end  = getStyle().getStyle("margin-block-end");
    Object resolve_start= getStyle().getStyle("margin-block-start");
    Object resolve_left = getStyle().getStyle("margin-left");
    Object resolve_right = getStyle().getStyle("margin-right");

    Length l = null, r= null;
    // Logical values are applied first so the physical checks below win: in RTL,
    // margin-block-start 5 sets r to 5, and a margin-right of 8 then replaces it with 8.
    if (resolve_start != null){
      if (isRtl()) {
        r = toLength(resolve_start, isPercentWidth());
      } else {
        l = toLength(resolve_start, isPercentWidth());
      }
    }
    // Block-end lands on the side opposite block-start: right in left-to-right, left in RTL.
    if (resolve_end != null){
      if (isRtl()) {
        l = toLength(resolve_end, isPercentWidth());
      } else {
        r = toLength(resolve_end, isPercentWidth());
      }
    }
    if (resolve_left != null){
      l = toLength(resolve_left, isPercentWidth());
    }
    if (resolve_right != null){
      r = toLength(resolve_right, isPercentWidth());
    }
    // A side with no style still goes through toLength(null), so the insets never get a null side.
    if(l == null) { l = toLength(null, isPercentWidth());}
    if(r == null) { r = toLength(null, isPercentWidth());}
    // Top and bottom come straight from style; a missing value reaches toLength as null.
    Length t = toLength(getStyle().getStyle("margin-top"), isPercentWidth());
    Length b = toLength(getStyle().getStyle("margin-bottom"), isPercentWidth());
    cachedMargin = getFactory().createInsets(l, t, r, b);
    return cachedMargin;
  }


  /**
   * Same test as isBorderVisible; both build the border cache if it is still empty.
   */
  public boolean hasBorder(){return !getBorder().isEmpty();}

  /**
   * This uses the same side resolution as getMargins. The result is cached in cachedPadding, which
   * TableCell fills with its own rules.
   */
  public Edges getPadding() {
    if (cachedPadding == null) {
      Length l = null, r = null;

      Object resolve_end  = getStyle().getStyle("padding-block-end");
      Object resolve_start= getStyle().getStyle("padding-block-start");
      Object resolve_left = getStyle().getStyle("padding-left");
      Object resolve_right = getStyle().getStyle("padding-right");
      // Same precedence as margins: logical start and end first, physical left and right last.
      if (resolve_start != null){
        if (isRtl()) {
          r = toLength(resolve_start, isPercentWidth());
        } else {
          l = toLength(resolve_start, isPercentWidth());
        }
      }
      if (resolve_end != null){
        if (isRtl()) {
          l = toLength(resolve_end, isPercentWidth());
        } else {
          r = toLength(resolve_end, isPercentWidth());
        }
      }
      if (resolve_left != null){
        l = toLength(resolve_left, isPercentWidth());
      }
      if (resolve_right != null){
        r = toLength(resolve_right, isPercentWidth());
      }
      if(l == null) { l = toLength(null, isPercentWidth());}
      if(r == null) { r = toLength(null, isPercentWidth());}

      // Unlike margins, a missing top or bottom padding resolves to Length.ZERO.
      Length pt = toLength(getStyle().resolveValue("padding-top", Length.ZERO), isPercentWidth());
      Length pb = toLength(getStyle().resolveValue("padding-bottom", Length.ZERO), isPercentWidth());
      cachedPadding = getFactory().createInsets(l, pt, r, pb);
    }
    return cachedPadding;
  }

}
