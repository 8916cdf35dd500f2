/*
 * Declares what each document-tree node offers: access to its style, tag, font and context,
 * navigation among parent and children, conversion of style values to lengths, and the layout and
 * render entry points. BlockElement shows one pattern of use, resolving its edges through
 * getStyle, toLength and getFactory and caching the results.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssValue;
import com.melvatro.css.CssKeyword;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlElement;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A node in the document tree, with style, layout and rendering access.
 */
public interface Element extends ElementNode {
  LayoutState getLayoutState();
  float getLineHeight() throws IOException;
  float getFontSizeValue() throws IOException;
  float getHeightValue() throws IOException;
  CssStyle getStyle();
  HtmlElement getTag();
  String getText();
  LengthFactory getFactory();
  @Override
  ContainerElement getParent();
  ContainerElement getRoot();
  DocumentContext getContext();
  FontCacheEntry getFont() throws IOException;
  /**
   * Implementations may return null here instead of an empty list, as BlockElement does.
   */
  List<Element> getChildren();
  @Override
  Element getChild(int index);
  @Override
  int getChildCount();
  Element getPreviousSibling(Element child);
  int indexOfChild(Element child);
  Element getPreviousSibling();
  /**
   * BlockElement drops the child without any signal, so it never shows up in getChildCount
   * afterwards.
   */
  void addChild(Element child);
  void setParent(ContainerElement parent);
  boolean isReplaced();
  boolean isBlock();
  boolean isRelative() throws IOException;
  int getDisplayType();
  CssValue getPageBreakBefore();
  CssValue getPageBreakAfter();
  /**
   * In BlockElement, isBorderVisible is true exactly when these edges are not empty.
   */
  Edges getBorder();
  boolean isBorderVisible();
  CssStyle.TextAlign resolveTextAlign(CssStyle.TextAlign pos);
  CssStyle.WhiteSpace getWhiteSpace();
  CssStyle.FloatSide getFloatSide();
  boolean hasChildren();
  /**
   * Callers pass null for absent style values and expect a usable Length back. They pass
   * isPercentWidth() as the second argument.
   */
  Length toLength(Object val, boolean percentIsValid);
  void setText(String characters, String entity);
  String getText(int ww);
  /**
   * In BlockElement, true sends logical block-start to the right edge and block-end to the left
   * when margins and padding are resolved; explicit left and right values still win.
   */
  boolean isRtl();
  boolean isRtlText();
  /**
   * BlockElement passes this as the percent flag on every border, margin and padding toLength
   * call.
   */
  boolean isPercentWidth();
  boolean isAbsolutelyPositioned();
  boolean isInline();
  HtmlElement getType();
  void render(LayoutState canvas, Map<String, String> map);
  public CssStyle.TextAlign getTextAlign();
  List<Element> layoutChildren(List<Element> existingChildren, final PageRenderer canvas);
  void reset();
  ContentElement getLastText();
  boolean isRelativelyPositioned();
  Length getWidth() throws IOException;
  CssKeyword getDisplay();
  float getFontSize();
  float getRootFontSize();
}
