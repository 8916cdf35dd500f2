/*
 * A node in a styled document tree. It keeps the parent link, style, parsed tag and document
 * context, and by default acts as a leaf with no children. Answers read from the style are cached:
 * font and sizes go in float fields, and enum or keyword choices are packed into small bit fields
 * of cachedFlags, which reset clears. Tree walks cover collecting layout children, dropping empty
 * anchors, building text dumps and finding the last text run to join with following text.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.css.CssKeyword;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.CssStyle.FloatSide;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.CssStyle.WhiteSpace;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocElement implements Element
{
  /**
   * getPositionKind returns 0, 1 or 2, which isRelativelyPositioned and isAbsolutelyPositioned
   * compare against KIND_ONE and KIND_TWO.
   */
  public static final int KIND_NONE = 0;
  public static final int KIND_ONE = 1;
  public static final int KIND_TWO = 2;
  public static final int KIND_THREE = 3;
  public static final String LEFT = "left";
  public static final String BOTTOM = "bottom";
  /**
   * FLAG_NEW (zero) in a cachedFlags field means nothing is cached yet. FLAG_FOUR is added to a
   * stored value so that a cached zero answer still leaves a nonzero field.
   */
  protected static final short FLAG_NEW = 0;
  protected static final short FLAG_ONE = 1;
  protected static final short FLAG_TWO = 2;
  protected static final short FLAG_THREE = 3;
  protected static final short FLAG_FOUR = 4;
  protected static final short FLAG_FIVE = 5;
  protected static final int NO_VALUE = -10000;
  private ContainerElement parentNode;
  protected CssStyle style;
  public HtmlElement tag;
  private DocumentContext context;
  protected FontCacheEntry font;
  /**
   * A negative value means the size has not been computed yet.
   */
  protected float fontSize = -1.0F;
  protected float lineHeight = -1.0F;
  protected Length lineHeightUnit;
  /**
   * Bit fields: 0-3 decoration (bit 3 marker), 4-7 text transform (bit 7 marker), 8-9 rtl, 10-12
   * position kind, 13-15 white-space, 16-19 text-align, 20-22 float side, 23-25 vertical writing,
   * 26-30 word break (bit 30 marker). A field of all zeros means not cached.
   */
  protected int cachedFlags;
  
  public DocElement(ContainerElement parent, CssStyle style, HtmlElement type, DocumentContext context) {
    parentNode = parent;
    tag = type;
    this.style = style;
    this.context = context;
    // The element adds itself to the parent's children, so the caller does not add it again.
    if (parent != null) parent.addChild(this); 
  }
  
  /**
   * Null when the element was built without a context.
   */
  public LayoutState getLayoutState(){ return context == null ? null : context.getLayoutState(); }
  /**
   * Each call sets the parent node on the style object before returning it.
   */
  public CssStyle getStyle(){ style.setElement(parentNode); return style; }
  public String getText(){ return ""; }
  public boolean isReplaced(){ return false; }
  public HtmlElement getTag(){ return tag; }
  public HtmlElement getType(){ return tag; }
  public String getTagName(){ return tag.toString(); }
  /**
   * Searches from the last child backwards. The base class has no children, so it returns -1.
   */
  public int indexOfChild(Element child){ for(int i = getChildCount()-1; i >= 0; i--){ if(getChild(i) == child){ return i; } } return -1; }
  public CssKeyword getDisplay(){ return getStyle().getDisplay();  }
  public int getDisplayType(){ return KIND_NONE; }
  public boolean isBlock(){ return false; }
  /**
   * True for any float side other than None (left, right, inline-start or inline-end), and false
   * otherwise.
   */
  public boolean isInline()
  {
    CssStyle.FloatSide side = getFloatSide();
    if(side == CssStyle.FloatSide.Left || side == CssStyle.FloatSide.Right) { return true; }
    if(side == CssStyle.FloatSide.InlineStart) { return true; }
    if(side == CssStyle.FloatSide.InlineEnd) { return true; }
    return false;
  }
  public DocumentContext getContext(){ return context; }
  public List<Element> getChildren(){return null;}
  public Element getChild(int index){return null;}
  public Element getPreviousSibling(Element child){return null;}
  public int getChildCount(){ return 0; }
  public boolean hasChildren(){ return false; }
  public ContainerElement getParent(){ return parentNode; }
  public void addChild(Element child) { }
  /**
   * A BoxElement is its own root. Any other element climbs through its parents to the nearest
   * BoxElement ancestor.
   */
  public BoxElement getRoot()
  {
    if(this instanceof BoxElement) return (BoxElement)this;
    ContainerElement root = getParent();
    while(!(root instanceof BoxElement)) root = root.getParent();
    return (BoxElement)root;
  }
  public void setParent(ContainerElement newParent){ parentNode = newParent; }

  // returns the sibling that precedes this element in its parent, or null
  public Element getPreviousSibling() 
  {
    // One pass over the parent's children remembers the child seen last. The result is null when
    // there is no parent, when this is the first child, or when this element is not in the list.
    ContainerElement parent = getParent(); if(parent == null) return null;
    Element previous = null;
    java.util.Vector children = parent.getChildren();
    int count = children.size();
    for(int i = 0; i < count; i++)
    {
      Element current = (Element)children.get(i);
      if(current == this) return previous; else previous = current; 
    }

    return null;
  }

///////////////////////////////////////////////////////////////////////////////

  public CssStyle getStyleFor(DocumentContext context){ return context.internStyle(style.cloneStyles(!(this instanceof InlineElement))); }

  /**
   * The font is looked up once and then cached. If the lookup fails it stays null, and the next
   * call tries again.
   */
  public FontCacheEntry getFont()
  {
    if(font == null)
    {
      String[] family = getStyle().getStringArray("font-family");
      String fontStyle = getStyle().getStringOr("font-style", "normal");
      String fontWeight = getStyle().getStringOr("font-weight", "normal");
      // 1 = bold, 2 = italic
      int flags = 0;

      // A numeric weight counts as bold only when it is a multiple of 100 above 500. For example,
      // "700" and "600" are bold, but "500" and "650" are not. A keyword such as "lighter" fails
      // to parse and is ignored.
      if(fontWeight.equals("bold") || fontWeight.equals("bolder")) flags |= 1;
      else try { Integer w = Integer.parseInt(fontWeight); if((w % 100) == 0 && w > 500) flags |= 1; } catch(NumberFormatException ex) { }

      if(fontStyle.equals("italic") || fontStyle.equals("oblique")) flags |= 2;
      float size = this.getFontSizeValue();

      // A ForcedTerminationException is swallowed here, leaving font null for this call.
      try{ font = context.getFontCache().getFontMetrics(family, flags, size, null); } catch(ForcedTerminationException ex) { }
    }

    return font;
  }

  public float getFontSizeValue()
  {
    // Negative style sizes are clamped to 0. A zero result is still cached, because only negative
    // values mean not computed.
    if(fontSize < 0) fontSize = Math.max(0.0F, getStyle().getFontSize());
    return fontSize;
  }

  /**
   * The height value is the root font size, not this element's own size.
   */
  public float getHeightValue() { return getRootFontSize(); }

  /**
   * The font size of getFontSizeValue for callers that cannot pass an IOException on.
   */
  public float getFontSize()
  {
    // Runtime exceptions pass straight through to the caller.
    try { return getFontSizeValue(); }
    catch(RuntimeException ex) { throw ex; }
  }

  /** The font size of the document's root element, the base of rem lengths; 16 without a document. */
  public float getRootFontSize() { return context == null ? 16 : context.getFontSize(); }

  public String getName() { return getTagName(); }

  /** The position of this element among its parent's children, or -1 without a parent. */
  public int getIndex() { return parentNode == null ? -1 : parentNode.indexOfChild(this); }

  /** Drops the cached font, sizes and style answers so they are read again from the style. */
  public void reset() { font = null; fontSize = -1.0F; lineHeight = -1.0F; lineHeightUnit = null; cachedFlags = 0; }

  public float getLineHeight()
  {
    // Zero or negative means not computed, so a line height that resolves to 0 is worked out again
    // on each call.
    if(lineHeight <= 0.0F)
    {
      // This call fills the lineHeightUnit field that the branches below test.
      getLineHeightUnit();

      // This call fills the fontSize field, which the branches below read directly. Without it
      // they would multiply by -1.
      getFontSizeValue();

      // With no unit, or with font metrics, the height is max ascent plus max descent. Without
      // metrics it falls back to 1.2 times the size, so a 10pt font gives 12.
      if(lineHeightUnit == null || lineHeightUnit == Length.FONT_METRICS)
      {
        FontCacheEntry font = getFont();

        if(font != null && font.getMetrics() != null) lineHeight = font.getMetrics().getMaxAscent() + font.getMetrics().getMaxDescent();
        else lineHeight = getFontSizeValue() * 1.2F;
      }
      else if(lineHeightUnit == Length.NORMAL) lineHeight = 1.2F * fontSize;
      else if(lineHeightUnit.isFontRelative()) lineHeight = lineHeightUnit.getValue() * fontSize;
      else if(lineHeightUnit.isUnitless()) lineHeight =  lineHeightUnit.getValue() * fontSize;
      else lineHeight = lineHeightUnit.resolveFloat(1.0F, this);

      // The clamp keeps a negative length from producing a negative line height.
      lineHeight = Math.max(0.0F, lineHeight);
    }

    return lineHeight;
  }

  public Length getLineHeightUnit()
  {
    // The value is cached after the first read and is cleared only by reset.
    if(lineHeightUnit == null) lineHeightUnit = getStyle().getLineHeightValue();
    return lineHeightUnit;
  }

  public Length getWidth() { return getStyle().getLength("width"); }

  /**
   * For tag p with style "color:red" and no children, this gives <p style="color:red"/>. Replaced
   * elements get " IMPL" appended.
   */
  public String toString() { return "<" + tag + (style != null && style.toString().length() > 0 ? " style=\"" + style.toString() + "\"" : "") + (getChildCount() == 0 ? "/" : "") + ">" + (isReplaced() ? " IMPL" : ""); }

  // drops childless anchor link nodes that carry both a name and an id
  public void removeEmptyAnchors()
  {
    // Elements tagged UNFILTERED keep all their children.
    if(getTag() == ElementKind.UNFILTERED) return;

    List<Element> children = getChildren(); if(children == null) return;
    // The loop walks backwards so that removing index i does not shift children that are still to
    // be visited.
    for(int i = children.size() - 1; i >= 0; i--)
    {
      Element child = children.get(i);
      if((child instanceof InlineElement) && child.getChildCount() < 1 && child.getStyle().getAttribute("name") != null
          && child.getStyle().getAttribute("id") != null) children.remove(i);
    }
  }

  /**
   * A new list is made when target is null. The renderer may be null, in which case no ids are
   * added or removed.
   */
  public List<Element> layoutChildren(List<Element> target, PageRenderer renderer)
  {
    if(target == null) target = new ArrayList<Element>();

    List<Element> children = getChildren(); if(children == null) return target;
    for(Element element : children)
    {
      CssValue href = element.getStyle().getCssValue("href");
      // A child's href is registered with the renderer, while its id and name are taken off the
      // renderer's list. Flattened inline children repeat this for their own children.
      if(href != null && renderer != null) renderer.addId(href.toString());

      CssValue id = element.getStyle().getCssValue("id");
      if(id != null && renderer != null) renderer.removeId(id.toString());

      CssValue name = element.getStyle().getCssValue("name");
      if(name != null && renderer != null) renderer.removeId(name.toString());

          // Non-positioned InlineElement children are flattened into the target list in place of the
          // node itself.
          if((element instanceof InlineElement) && !element.getStyle().isPositioned()) ((InlineElement)element).layoutChildren(target, renderer);
          else target.add(element);
    }

    return target;
  }

  /**
   * Passes the same pair to each child. The base class has no children and returns at once.
   */
  public void setText(String val, String oldval)
  {
    List<Element> children = getChildren(); if(children == null) return;
    for(int i = 0, count = children.size(); i < count; i++) children.get(i).setText(val, oldval);
  }

  /**
   * Rendering is handed to each child in order, with the same layout state and pending map.
   */
  public void render(LayoutState rough, Map<String, String> pending)
  {
    List<Element> children = getChildren(); if(children == null) return;
    for(int i = 0, count = children.size(); i < count; i++) children.get(i).render(rough, pending);
  }

  /**
   * Builds a tag-style text dump. For children [box, text], a newline goes before the box and
   * another before the text that follows a box. A box that is the last child, or a line break,
   * also gets a newline after it.
   */
  public String getText(int offset)
  {
    StringBuilder sb = new StringBuilder();

    sb.append(toString());

    if(getChildCount() > 0)
    {
      Element prevElement = null;
      for(int i = 0; i < getChildCount(); i++)
      {
        Element child = getChild(i);
        if(child instanceof BoxElement || child instanceof LineBreakElement || !(child instanceof BoxElement) && prevElement instanceof BoxElement) sb.append('\n');
        sb.append(child.getText(offset));
        if((child instanceof BoxElement) && i == getChildCount() - 1 || child instanceof LineBreakElement) sb.append('\n');

        prevElement = child;
      }
      sb.append("</").append(getTag()).append(">");
    }

    // LINE_ENDED elements end with a newline even when they have no children.
    if(getTag() == ElementKind.LINE_ENDED) sb.append('\n');

    return sb.toString();
  }

  /**
   * An element with children searches its own subtree. A leaf climbs to the nearest BoxElement
   * ancestor and searches that instead, returning null if it reaches a parentless node first.
   */
  public ContentElement getLastText()
  {
    Element root = this; if(getChildCount() > 0) return findText();
    while(!(root instanceof BoxElement)){ if(root.getParent() == null) return null; root = root.getParent(); }
    return ((DocElement)root).findText();
  }
  
  public ContentElement findText()
  {
    // Only containers have children to search.
    if(!(this instanceof ContainerElement)) return null;
    Vector children = ((ContainerElement) this).getChildren(); if(children == null) return null;
    for(int i = children.size()-1; i>= 0; i--)
    {
      Element child = (Element) children.get(i);
      // Children that float, are positioned or have display none are skipped. Inline-like
      // children, links and wrappers are searched recursively. Any other block child ends the
      // search with null. In an inline block the search goes on into its last block, so the text
      // after it does not collapse its space against the text before it.
      if(child instanceof ContentElement){ ContentElement ret = (ContentElement) child; if(ret.getText().length() != 0) return ret; }
      else if(!child.isInline() && !child.getStyle().isPositioned() && child.getDisplay() != CssKeyword.none)
      {
        if((child instanceof InlineElement) || (child.getDisplay() != null && child.getDisplay().toString().indexOf("inline") >= 0) || (child instanceof NoteElement)) { ContentElement ret = ((DocElement)child).findText();
          // In an inline block, if nothing was found, the search keeps stepping into the last
          // child of each level until text turns up or a level has no children.
          for(Element in = child; ret == null && child.getDisplay() == CssKeyword.inlineBlock && in.getChildCount() > 0; ret = ((DocElement)in).findText()) in = in.getChild(in.getChildCount() - 1);
          if(ret != null) return ret; }
        else return null;
      }
    }
    return null;
  }

///////////////////////////////////////////////////////////////////////////////

  public boolean isFloating() { return false; }
  /**
   * The base element has no border, so isBorderVisible is false unless a subclass returns edges.
   */
  public Edges getBorder() { return Edges.ZERO; }
  public boolean isBorderVisible() { return !getBorder().isEmpty(); }
  public boolean isPercentWidth(){ return false; }

  public LengthFactory getFactory(){ return getContext().getLengthFactory(); }
  /**
   * An Integer 12 gives Fixed 12, a Double 2.5 gives Fixed 2.5, a Length is returned as is, and
   * auto gives Auto 0. Any other value, including null, gives Fixed 0. The height flag is not
   * read.
   */
  public Length toLength(Object value, boolean height) 
  {
    if(value instanceof Integer) return getFactory().create(Length.LengthType.Fixed, (Integer)value);
    if(value instanceof Double) return getFactory().create(Length.LengthType.Fixed, ((Double)value).floatValue());
    if(value instanceof Length) return (Length)value;
    if(value == CssKeyword.auto) return getFactory().create(Length.LengthType.Auto, 0F);

    return getFactory().create(Length.LengthType.Fixed, 0.0F);
  }
	/**
	 * True only for position kind 1 (relative). isAbsolutelyPositioned is true only for kind 2.
	 */
	public boolean isRelativelyPositioned() { return getPositionKind() == KIND_ONE; }
  public boolean isAbsolutelyPositioned() { return getPositionKind() == KIND_TWO; }
  /**
   * Static gives 0, relative gives 1, and absolute, fixed or running give 2. Bits 10-12 store
   * result plus 4. For example, absolute stores 6, and 6 & 3 reads back as 2.
   */
  public int getPositionKind()
  {
    int result = 0;

    // The field holds 4, 5 or 6 once cached, so zero means the style has not been read.
    if((cachedFlags >>> 10 & 7) == FLAG_NEW)
    {
      Object value = getStyle().getStyle("position");
          if(value == CssKeyword.relative) result++;
      else if(value == CssKeyword.absolute || value == CssKeyword.fixed || value == CssKeyword.getOrCreate("running")) result += 2;

      cachedFlags |= ((result + FLAG_FOUR) << 10);
    }
    else result = (cachedFlags >>> 10) & 3;

    return result;
  }

  /**
   * Bits 23-25 hold 4 or 5 once cached, and bit 0 of that field carries the answer.
   */
  public boolean isVerticalWritingMode()
  {
    int state = 0;

    if(((cachedFlags >>> 23) & 7) == 0)
    {
      if(getStyle().isVerticalWritingMode()) state++;
      cachedFlags |= ((state + FLAG_FOUR) << 23);
    }
    else state = (cachedFlags >>> 23) & 1;

    return state > 0;
  }

///////////////////////////////////////////////////////////////////////////////

  public CssValue getPageBreakBefore(){ return getStyle().getCssValue("page-break-before"); }
  public CssValue getPageBreakAfter(){ return getStyle().getCssValue("page-break-after"); }

	/**
	 * An offset is needed on both axes. For example, left 10px with top and bottom both auto gives
	 * false.
	 */
	public boolean isRelative() 
  { 
    Length left = getStyle().getLength(LEFT);
    Length right = getStyle().getLength("right");
    Length top = getStyle().getLength("top");
    Length bottom = getStyle().getLength(BOTTOM);
    if((left.isAuto() && right.isAuto()) || (top.isAuto() && bottom.isAuto())) return false;
    return true;
  }

  /**
   * Bits 8-9 hold 2 (ltr) or 3 (rtl) once cached, so the low bit is the answer and zero means not
   * read.
   */
  public boolean isRtl()
  {
    int isRtl;

    if(((cachedFlags >>> 8) & 3) == 0)
    {
      isRtl = getStyle().isRtl() ? 1 : 0; //1 is rtl, 0 is not
      cachedFlags |= (isRtl + 2) << 8;
    }
    else isRtl = (cachedFlags >>> 8) & 1;

    return isRtl != 0;
  }

  public boolean isRtlText() { return false; }

  /**
   * Codes 1-6 in bits 13-15 stand for the six values. If the style's value matches no case, the
   * code stays 0, nothing is cached, and the next call reads the style again.
   */
  public WhiteSpace getWhiteSpace()
  {
    WhiteSpace result;

    if(((cachedFlags >>> 13) & 7) == 0)
    {
      int code = 0;
      result = getStyle().getWhiteSpace();

      switch (result)
      {
                   case Normal: code = 1; break;
                   case Pre: code = 2; break;
                   case Nowrap: code = 3; break;
                   case PreWrap: code = 4; break;
                   case PreLine: code = 5; break;
                   case BreakSpaces: code = 6; break;
      }

      cachedFlags |= (code << 13);
    }
    else {
      switch ((cachedFlags >>> 13) & 7)
      {
        case 1: result = WhiteSpace.Normal; break;
        case 2: result = WhiteSpace.Pre; break;
        case 3: result = WhiteSpace.Nowrap; break;
        case 4: result = WhiteSpace.PreWrap; break;
        case 5: result = WhiteSpace.PreLine; break;
        case 6: result = WhiteSpace.BreakSpaces; break;
        default: result = WhiteSpace.Normal;
      }
    }
    return result;
  }

  /**
   * Codes 1-8 in bits 16-19 stand for the alignments. A value matching no case is left uncached,
   * as in getWhiteSpace.
   */
  public TextAlign getTextAlign()
  {
    TextAlign result;

    if((cachedFlags >>> 16 & 15) == 0)
    {
      int code = 0; 
      result = getStyle().getTextAlign();
      
      switch (result) 
      {
        case Unset: code = 1; break;
        case Start: code = 2; break;
        case End: code = 3; break;
        case Left: code = 4; break;
        case Right: code = 5; break;
        case Center: code = 6; break;
        case Justify: code = 7; break;
        case MatchParent: code = 8; break;
      }
      
      cachedFlags |= (code << 16);
    }
    else {
      switch ((cachedFlags >>> 16) & 15)
      {
        case 1: result = TextAlign.Unset; break;
        case 2: result = TextAlign.Start; break;
        case 3: result = TextAlign.End; break;
        case 4: result = TextAlign.Left; break;
        case 5: result = TextAlign.Right; break;
        case 6: result = TextAlign.Center; break;
        case 7: result = TextAlign.Justify; break;
        case 8: result = TextAlign.MatchParent; break;
        default: result = TextAlign.Unset;
      }
    }

    return result;
  }

  /**
   * Unset defers to the inherited alignment. Any other value, including Start and End, is returned
   * unchanged.
   */
  public TextAlign resolveTextAlign(TextAlign inherited)
  {
    TextAlign value = getTextAlign();
    return value == TextAlign.Unset ? inherited : value;
  }

  /**
   * Codes 1-5 in bits 20-22 stand for the float sides. Unknown codes decode as None.
   */
  public FloatSide getFloatSide()
  {
    FloatSide result;

    if((cachedFlags >> 20 & 7) == 0)
    {
      int code = 0; 
      result = getStyle().getFloatSide();

      switch (result)
      {
        case None: code = 1; break;
        case Left: code = 2; break;
        case Right: code = 3; break;
        case InlineStart: code = 4; break;
        case InlineEnd: code = 5; break;
      }

      cachedFlags |= (code << 20);
    }
    else {

      switch ((cachedFlags >> 20) & 7)
      {
        case 1: result = FloatSide.None; break;
        case 2: result = FloatSide.Left; break;
        case 3: result = FloatSide.Right; break;
        case 4: result = FloatSide.InlineStart; break;
        case 5: result = FloatSide.InlineEnd; break;
        default: result = FloatSide.None;
      }
    }

    return result;
  }
  
  /**
   * The low three bits hold the style's decoration flags and bit 3 marks them as cached. For
   * example, state 5 is stored as 13 and read back as 5.
   */
  public int getDecorationFlags()
  {
    if((cachedFlags & 15) == 0)
    {
      int state = getStyle().getTextDecorationFlags(); 
      cachedFlags |= (state + 8);
    }

    return (cachedFlags & 7);
  }

  /**
   * Bit 0 is break-all and bit 1 is keep-all (only one is set). Bit 2 is overflow-wrap break-word
   * and bit 3 is word-wrap break-word, and 16 marks the field as cached. For example, keep-all
   * with word-wrap break-word gives 2|8 = 10.
   */
  public int getWordBreakFlags()
  {
    int result;

    if((cachedFlags >>> 26 & 31) == 0)
    {
      String value = getStyle().getWordBreak();
      int flags = 0;

      if(value != null)
      {
        if("break-all".equalsIgnoreCase(value)) flags = 1;
        else
          if("keep-all".equalsIgnoreCase(value)) flags = 2;
      }

      value = getStyle().getOverflowWrap();

      flags |= "break-word".equalsIgnoreCase(value) ? 4 : 0;

      value = getStyle().getWordWrap();

      cachedFlags |= ((result = flags | ("break-word".equalsIgnoreCase(value) ? 8 : 0)) + 16) << 26;
    }
    else result = (cachedFlags >>> 26) & 15;

    return result;
  }
  /**
   * Break-all is checked before keep-all. The cached flags never set both.
   */
  public String getWordBreak()
  {
    int flags = getWordBreakFlags();
    
    if((flags & 1) != 0) return "break-all";
    if((flags & 2) != 0) return "keep-all";
    return "normal";
  }
  /**
   * Reports only overflow-wrap, not the separate word-wrap bit.
   */
  public String getOverflowWrap()
  {
    if((getWordBreakFlags() & 4) != 0) return "break-word";
    return "normal";
  }
  public String getWordWrap()
  {
    if((getWordBreakFlags() & 8) != 0) return "break-word";
    return "normal";
  }

  /**
   * Uppercase is 1, lowercase 2 and capitalize 4, plus 8 as the cached marker in bits 4-7. For
   * example, lowercase stores 10 and returns 2. Any other or null value gives 0.
   */
  public int getTextTransformFlags()
  {
    int result;

    if((cachedFlags >>> 4 & 15) == 0)
    {
            result = 0;
      String transform = getStyle().getTextTransform();

      if(transform != null)
        if("uppercase".equalsIgnoreCase(transform)) result++;
        else
          if("lowercase".equalsIgnoreCase(transform)) result += 2;
          else
            if("capitalize".equalsIgnoreCase(transform)) result += 4;

      cachedFlags |= (result + FLAG_FOUR + FLAG_FOUR) << 4;
    }
    else result = (cachedFlags >> 4) & 7;

    return result;
  }

  public String getTextTransform()
  {
    String result;

    // Fills the cache before the flags are decoded below.
    if((cachedFlags >> 4 & 15) == 0) getTextTransformFlags();

    int flags = (cachedFlags >> 4) & 7;

    if(flags > 0) result = (flags & 1) != 0 ? "uppercase" : (flags & 2) != 0 ? "lowercase" : (flags & 4) != 0 ? "capitalize" : "normal";
    else result = "normal";

    return result;
  }

  /** The parse report of MELVATRO.dump: this element and its subtree, one element a line, indented by depth. */
  public String formatReport(int dumpType)
  {
    StringBuilder sb = new StringBuilder();
    // The walk starts at depth 0, so this element is not indented.
    appendReport(sb, 0);
    return sb.toString();
  }

  /**
   * Each depth level adds two spaces. Children that are not DocElements are not written, and
   * neither is anything below them.
   */
  private void appendReport(StringBuilder sb, int depth)
  {
    for (int i = 0; i < depth; i++) sb.append("  ");
    sb.append(this).append('\n');
    for (int i = 0; i < getChildCount(); i++)
    {
      Element child = getChild(i);
      if (child instanceof DocElement) ((DocElement) child).appendReport(sb, depth + 1);
    }
  }

  /** The child of this element that is, or holds, the given element; null when the element is not below this one. */
  public Element findChild(Element descendant)
  {
    // Walks up from the descendant until it reaches a node whose parent is this element. A direct
    // child is returned as itself, and if the walk runs out of parents the result is null.
    for(Element e = descendant; e != null; e = e.getParent()) if(e.getParent() == this) return e;
    return null;
  }
}
