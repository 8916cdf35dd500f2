/*
 * Models CSS keyword values that print, compare, hash and sort by their trimmed text. A long run
 * of static fields builds the shared instances. A static block puts every one of them except
 * notAName, top, landscape and portrait into a synchronized map keyed by text, and getOrCreate
 * answers lookups from that map, adding a new instance for any text it has not seen. Static
 * initialization runs in source order: the map first, then the instances, then the block that
 * fills the map, then upper-case aliases pointing at the same objects, and last one more keyword
 * made through getOrCreate. Because equals and hashCode look only at the text, an instance built
 * outside the map still matches the shared one with the same text.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyword value compared by its text. The shared constants below, plus the registry, let callers
 * compare common keywords by reference, while equals and hashCode still match any two instances
 * with the same text.
 */
public class CssKeyword extends CssValue implements Comparable {
   /**
    * Holds the keyword text after trim and intern. Only the constructor assigns it, so the hash
    * stays fixed for as long as a keyword sits in a hash-based collection; writeTo, toString,
    * hashCode, equals and compareTo all read it.
    */
   private String value;
   /**
    * Interning table used by getOrCreate, keyed by trimmed text. It is declared before the static
    * block at the bottom. Java runs static initializers in source order, so moving this field
    * below that block would leave it null when the block runs. The map is synchronized for single
    * calls only; a get followed by a put is not one atomic step.
    */
   public static Map<String, CssKeyword> registry = Collections.synchronizedMap(new HashMap<>(200));
   /**
    * Each constant is built by the package-private constructor and is not in the registry on its
    * own. Only the ones listed in the static block at the end are returned by getOrCreate. For any
    * other text, getOrCreate makes and stores a separate instance that is equal by value but not
    * the same reference.
    */
   public static final CssKeyword notAName = new CssKeyword("NOT-A-NAME");
   /**
    * The texts in this part of the list include property names such as font-family and margin-top,
    * and the later ones include value keywords such as auto and bold. Both kinds share one type
    * and one registry key space, and their position in this list does not change how getOrCreate
    * finds them.
    */
   public static final CssKeyword fontFamily = new CssKeyword("font-family");
   public static final CssKeyword fontStyle = new CssKeyword("font-style");
   public static final CssKeyword fontVariant = new CssKeyword("font-variant");
   public static final CssKeyword fontWeight = new CssKeyword("font-weight");
   public static final CssKeyword fontSize = new CssKeyword("font-size");
   /**
    * getOrCreate("font") returns this instance. Lookup uses the whole string, so font, font-family
    * and font-size are three separate keys, with nothing linking them in this class.
    */
   public static final CssKeyword font = new CssKeyword("font");
   public static final CssKeyword rules = new CssKeyword("rules");
   public static final CssKeyword frame = new CssKeyword("frame");
   public static final CssKeyword color = new CssKeyword("color");
   public static final CssKeyword text = new CssKeyword("text");
   public static final CssKeyword password = new CssKeyword("password");
   public static final CssKeyword signature = new CssKeyword("signature");
   public static final CssKeyword cellPadding = new CssKeyword("cellpadding");
   public static final CssKeyword cellSpacing = new CssKeyword("cellspacing");
   public static final CssKeyword marginWidth = new CssKeyword("marginwidth");
   public static final CssKeyword marginHeight = new CssKeyword("marginheight");
   public static final CssKeyword backgroundColor = new CssKeyword("background-color");
   public static final CssKeyword backgroundImage = new CssKeyword("background-image");
   public static final CssKeyword backgroundRepeat = new CssKeyword("background-repeat");
   public static final CssKeyword backgroundAttachment = new CssKeyword("background-attachment");
   public static final CssKeyword backgroundPosition = new CssKeyword("background-position");
   public static final CssKeyword background = new CssKeyword("background");
   public static final CssKeyword backgroundPositionX = new CssKeyword("background-position-x");
   public static final CssKeyword backgroundPositionY = new CssKeyword("background-position-y");
   public static final CssKeyword wordSpacing = new CssKeyword("word-spacing");
   public static final CssKeyword letterSpacing = new CssKeyword("letter-spacing");
   public static final CssKeyword textDecoration = new CssKeyword("text-decoration");
   /**
    * The keys text-decoration-u, text-decoration-s and text-decoration-o are distinct from
    * text-decoration and from each other; nothing in this class derives one from another.
    */
   public static final CssKeyword textDecorationU = new CssKeyword("text-decoration-u");
   public static final CssKeyword textDecorationS = new CssKeyword("text-decoration-s");
   public static final CssKeyword textDecorationO = new CssKeyword("text-decoration-o");
   public static final CssKeyword verticalAlign = new CssKeyword("vertical-align");
   public static final CssKeyword textTransform = new CssKeyword("text-transform");
   public static final CssKeyword dateFormat = new CssKeyword("date-format");
   public static final CssKeyword textAlign = new CssKeyword("text-align");
   public static final CssKeyword textIndent = new CssKeyword("text-indent");
   public static final CssKeyword lineHeight = new CssKeyword("line-height");
   /**
    * margin-top, margin-right, margin-bottom, margin-left and margin are five independent
    * keywords. This class does not expand the shorthand into the side names or map a side back to
    * the shorthand, and the same holds for the padding and border groups below.
    */
   public static final CssKeyword marginTop = new CssKeyword("margin-top");
   public static final CssKeyword marginRight = new CssKeyword("margin-right");
   public static final CssKeyword marginBottom = new CssKeyword("margin-bottom");
   public static final CssKeyword marginLeft = new CssKeyword("margin-left");
   public static final CssKeyword margin = new CssKeyword("margin");
   public static final CssKeyword paddingTop = new CssKeyword("padding-top");
   public static final CssKeyword paddingRight = new CssKeyword("padding-right");
   public static final CssKeyword paddingBottom = new CssKeyword("padding-bottom");
   public static final CssKeyword paddingLeft = new CssKeyword("padding-left");
   public static final CssKeyword padding = new CssKeyword("padding");
   /**
    * Each border side has width, color and style keys declared in separate groups.
    * border-top-width here and border-top-color further down are unrelated registry entries, each
    * looked up by its full text.
    */
   public static final CssKeyword borderTopWidth = new CssKeyword("border-top-width");
   public static final CssKeyword borderRightWidth = new CssKeyword("border-right-width");
   public static final CssKeyword borderBottomWidth = new CssKeyword("border-bottom-width");
   public static final CssKeyword borderLeftWidth = new CssKeyword("border-left-width");
   public static final CssKeyword borderWidth = new CssKeyword("border-width");
   public static final CssKeyword borderColor = new CssKeyword("border-color");
   public static final CssKeyword borderSpacing = new CssKeyword("border-spacing");
   public static final CssKeyword borderStyle = new CssKeyword("border-style");
   public static final CssKeyword borderTop = new CssKeyword("border-top");
   public static final CssKeyword borderRight = new CssKeyword("border-right");
   public static final CssKeyword borderBottom = new CssKeyword("border-bottom");
   public static final CssKeyword borderLeft = new CssKeyword("border-left");
   public static final CssKeyword borderCollapse = new CssKeyword("border-collapse");
   public static final CssKeyword border = new CssKeyword("border");
   public static final CssKeyword width = new CssKeyword("width");
   public static final CssKeyword height = new CssKeyword("height");
   public static final CssKeyword maxWidth = new CssKeyword("max-width");
   public static final CssKeyword maxContent = new CssKeyword("max-content");
   public static final CssKeyword maxHeight = new CssKeyword("max-height");
   /**
    * The field is cssFloat but its text is float, which is what writeTo prints and what
    * getOrCreate matches; its upper-case alias is FLOAT.
    */
   public static final CssKeyword cssFloat = new CssKeyword("float");
   public static final CssKeyword clear = new CssKeyword("clear");
   public static final CssKeyword display = new CssKeyword("display");
   public static final CssKeyword visibility = new CssKeyword("visibility");
   public static final CssKeyword whiteSpace = new CssKeyword("white-space");
   public static final CssKeyword wordWrap = new CssKeyword("word-wrap");
   /**
    * list-style-type, list-style-image, list-style-position and list-style are four separate keys.
    * List marker values such as disc and lower-roman appear further down as constants of their
    * own.
    */
   public static final CssKeyword listStyleType = new CssKeyword("list-style-type");
   public static final CssKeyword listStyleImage = new CssKeyword("list-style-image");
   public static final CssKeyword listStylePosition = new CssKeyword("list-style-position");
   public static final CssKeyword listStyle = new CssKeyword("list-style");
   public static final CssKeyword emptyCells = new CssKeyword("empty-cells");
   public static final CssKeyword position = new CssKeyword("position");
   public static final CssKeyword writingMode = new CssKeyword("writing-mode");
   public static final CssKeyword relativeOffsetY = new CssKeyword("relative-offset-y");
   public static final CssKeyword relativeOffsetX = new CssKeyword("relative-offset-x");
   /**
    * The fields are cssId and cssClass while the texts are id and class. getOrCreate("class")
    * returns cssClass, and CLASS below is the same object.
    */
   public static final CssKeyword cssId = new CssKeyword("id");
   public static final CssKeyword cssClass = new CssKeyword("class");
   public static final CssKeyword style = new CssKeyword("style");
   public static final CssKeyword selfHAlign = new CssKeyword("self-h-align");
   public static final CssKeyword borderTopColor = new CssKeyword("border-top-color");
   public static final CssKeyword borderRightColor = new CssKeyword("border-right-color");
   public static final CssKeyword borderBottomColor = new CssKeyword("border-bottom-color");
   public static final CssKeyword borderLeftColor = new CssKeyword("border-left-color");
   public static final CssKeyword borderTopStyle = new CssKeyword("border-top-style");
   public static final CssKeyword borderRightStyle = new CssKeyword("border-right-style");
   public static final CssKeyword borderBottomStyle = new CssKeyword("border-bottom-style");
   public static final CssKeyword borderLeftStyle = new CssKeyword("border-left-style");
   /**
    * The melvatro- prefix is part of each text and of each registry key.
    * getOrCreate("page-break-border-top") misses this entry and creates a new, unequal keyword,
    * while getOrCreate("melvatro-page-break-border-top") returns this one.
    */
   public static final CssKeyword pageBreakBorderTop = new CssKeyword("melvatro-page-break-border-top");
   public static final CssKeyword pageBreakBorderBottom = new CssKeyword("melvatro-page-break-border-bottom");
   public static final CssKeyword pageBreakBorderTopColor = new CssKeyword("melvatro-page-break-border-top-color");
   public static final CssKeyword pageBreakBorderBottomColor = new CssKeyword("melvatro-page-break-border-bottom-color");
   public static final CssKeyword pageBreakBorderTopStyle = new CssKeyword("melvatro-page-break-border-top-style");
   public static final CssKeyword pageBreakBorderBottomStyle = new CssKeyword("melvatro-page-break-border-bottom-style");
   public static final CssKeyword pageBreakBorderTopWidth = new CssKeyword("melvatro-page-break-border-top-width");
   public static final CssKeyword pageBreakBorderBottomWidth = new CssKeyword("melvatro-page-break-border-bottom-width");
   public static final CssKeyword newPageTableHeaderCopy = new CssKeyword("melvatro-new-page-table-header-copy");
   public static final CssKeyword tableBorder = new CssKeyword("table-border");
   public static final CssKeyword anchorHref = new CssKeyword("melvatro-anchor-href");
   public static final CssKeyword anchorName = new CssKeyword("melvatro-anchor-name");
   public static final CssKeyword destinationName = new CssKeyword("melvatro-destination-name");
   public static final CssKeyword anchorTitle = new CssKeyword("melvatro-anchor-title");
   public static final CssKeyword melvatroVisibility = new CssKeyword("melvatro-visibility");
   public static final CssKeyword melvatroDisplay = new CssKeyword("melvatro-display");
   public static final CssKeyword bookmarkVisibility = new CssKeyword("melvatro-bookmark-visibility");
   public static final CssKeyword tocVisibility = new CssKeyword("melvatro-toc-visibility");
   /**
    * The page-break-inside, page-break-before and page-break-after texts have no prefix, unlike
    * the melvatro-page-break-border keys above, so the two groups share no registry entries.
    */
   public static final CssKeyword pageBreakInside = new CssKeyword("page-break-inside");
   public static final CssKeyword pageBreakBefore = new CssKeyword("page-break-before");
   public static final CssKeyword pageBreakAfter = new CssKeyword("page-break-after");
   public static final CssKeyword overflow = new CssKeyword("overflow");
   public static final CssKeyword transform = new CssKeyword("transform");
   /**
    * These axis and writing-mode values are registered, so getOrCreate("vertical-rl") returns
    * verticalRl. horizontal and vertical are separate keys from their suffixed forms.
    */
   public static final CssKeyword inlineAxis = new CssKeyword("inline-axis");
   public static final CssKeyword blockAxis = new CssKeyword("block-axis");
   public static final CssKeyword horizontal = new CssKeyword("horizontal");
   public static final CssKeyword horizontalTb = new CssKeyword("horizontal-tb");
   public static final CssKeyword horizontalBt = new CssKeyword("horizontal-bt");
   public static final CssKeyword vertical = new CssKeyword("vertical");
   public static final CssKeyword verticalLr = new CssKeyword("vertical-lr");
   public static final CssKeyword verticalRl = new CssKeyword("vertical-rl");
   /**
    * Like every other registered constant, auto is one registry entry keyed by its text; it is
    * returned by getOrCreate("auto") and is the same object as AUTO.
    */
   public static final CssKeyword auto = new CssKeyword("auto");
   public static final CssKeyword fixed = new CssKeyword("fixed");
   /**
    * inherit, unset and initial get no special treatment here: equals, compareTo and writeTo
    * handle them like any other text.
    */
   public static final CssKeyword inherit = new CssKeyword("inherit");
   public static final CssKeyword baseline = new CssKeyword("baseline");
   public static final CssKeyword unset = new CssKeyword("unset");
   public static final CssKeyword initial = new CssKeyword("initial");
   public static final CssKeyword hidden = new CssKeyword("hidden");
   public static final CssKeyword none = new CssKeyword("none");
   public static final CssKeyword avoid = new CssKeyword("avoid");
   public static final CssKeyword always = new CssKeyword("always");
   public static final CssKeyword never = new CssKeyword("never");
   /**
    * The field is statik while the text is static. writeTo prints static, getOrCreate("static")
    * returns this object, and STATIC below refers to it.
    */
   public static final CssKeyword statik = new CssKeyword("static");
   public static final CssKeyword both = new CssKeyword("both");
   public static final CssKeyword contain = new CssKeyword("contain");
   public static final CssKeyword cover = new CssKeyword("cover");
   public static final CssKeyword relative = new CssKeyword("relative");
   public static final CssKeyword absolute = new CssKeyword("absolute");
   public static final CssKeyword sticky = new CssKeyword("sticky");
   public static final CssKeyword middle = new CssKeyword("middle");
   public static final CssKeyword left = new CssKeyword("left");
   public static final CssKeyword right = new CssKeyword("right");
   public static final CssKeyword inlineStart = new CssKeyword("inline-start");
   public static final CssKeyword inlineEnd = new CssKeyword("inline-end");
   public static final CssKeyword bottom = new CssKeyword("bottom");
   /**
    * top is one of the four constants the static block never registers, along with notAName,
    * landscape and portrait. getOrCreate("top") therefore builds and stores a second instance
    * whose equals and hashCode match top, although the two are different objects. A later
    * getOrCreate("top") returns that stored instance, not this one.
    */
   public static final CssKeyword top = new CssKeyword("top");
   public static final CssKeyword center = new CssKeyword("center");
   public static final CssKeyword justify = new CssKeyword("justify");
   public static final CssKeyword matchParent = new CssKeyword("match-parent");
   public static final CssKeyword normal = new CssKeyword("normal");
   public static final CssKeyword plaintext = new CssKeyword("plaintext");
   public static final CssKeyword italic = new CssKeyword("italic");
   public static final CssKeyword thin = new CssKeyword("thin");
   public static final CssKeyword bold = new CssKeyword("bold");
   public static final CssKeyword bolder = new CssKeyword("bolder");
   public static final CssKeyword medium = new CssKeyword("medium");
   public static final CssKeyword larger = new CssKeyword("larger");
   public static final CssKeyword smaller = new CssKeyword("smaller");
   public static final CssKeyword pre = new CssKeyword("pre");
   public static final CssKeyword nowrap = new CssKeyword("nowrap");
   public static final CssKeyword preWrap = new CssKeyword("pre-wrap");
   public static final CssKeyword preLine = new CssKeyword("pre-line");
   public static final CssKeyword breakSpaces = new CssKeyword("break-spaces");
   public static final CssKeyword ellipsis = new CssKeyword("ellipsis");
   public static final CssKeyword sub = new CssKeyword("sub");
   /**
    * The field is super_ and its text is super; the registry holds it under super, and the alias
    * SUPER points to it.
    */
   public static final CssKeyword super_ = new CssKeyword("super");
   public static final CssKeyword lineThrough = new CssKeyword("line-through");
   public static final CssKeyword underline = new CssKeyword("underline");
   public static final CssKeyword overline = new CssKeyword("overline");
   public static final CssKeyword transparent = new CssKeyword("transparent");
   public static final CssKeyword solid = new CssKeyword("solid");
   public static final CssKeyword outset = new CssKeyword("outset");
   public static final CssKeyword inset = new CssKeyword("inset");
   public static final CssKeyword blink = new CssKeyword("blink");
   public static final CssKeyword dotted = new CssKeyword("dotted");
   public static final CssKeyword image = new CssKeyword("image");
   public static final CssKeyword checkbox = new CssKeyword("checkbox");
   public static final CssKeyword radio = new CssKeyword("radio");
   public static final CssKeyword repeat = new CssKeyword("repeat");
   public static final CssKeyword repeatX = new CssKeyword("repeat-x");
   public static final CssKeyword repeatY = new CssKeyword("repeat-y");
   public static final CssKeyword noRepeat = new CssKeyword("no-repeat");
   public static final CssKeyword scaleX = new CssKeyword("scale-x");
   public static final CssKeyword scaleY = new CssKeyword("scale-y");
   public static final CssKeyword scaleXy = new CssKeyword("scale-xy");
   public static final CssKeyword submit = new CssKeyword("submit");
   public static final CssKeyword reset = new CssKeyword("reset");
   public static final CssKeyword rotate = new CssKeyword("rotate");
   /**
    * landscape and portrait are not put in the registry, so getOrCreate("landscape") creates a
    * separate instance that is equal to this one by text but is not the same reference.
    */
   public static final CssKeyword landscape = new CssKeyword("landscape");
   public static final CssKeyword portrait = new CssKeyword("portrait");
   public static final CssKeyword button = new CssKeyword("button");
   public static final CssKeyword embed = new CssKeyword("embed");
   public static final CssKeyword rtl = new CssKeyword("rtl");
   public static final CssKeyword ltr = new CssKeyword("ltr");
   public static final CssKeyword isolate = new CssKeyword("isolate");
   public static final CssKeyword bidiOverride = new CssKeyword("bidi-override");
   public static final CssKeyword cite = new CssKeyword("cite");
   public static final CssKeyword separate = new CssKeyword("separate");
   public static final CssKeyword start = new CssKeyword("start");
   public static final CssKeyword end = new CssKeyword("end");
   public static final CssKeyword collapse = new CssKeyword("collapse");
   public static final CssKeyword contentBox = new CssKeyword("content-box");
   public static final CssKeyword borderBox = new CssKeyword("border-box");
   public static final CssKeyword openQuote = new CssKeyword("open-quote");
   public static final CssKeyword closeQuote = new CssKeyword("close-quote");
   public static final CssKeyword disc = new CssKeyword("disc");
   public static final CssKeyword circle = new CssKeyword("circle");
   public static final CssKeyword square = new CssKeyword("square");
   /**
    * The list numbering texts are all registered, so getOrCreate("lower-roman") returns lowerRoman
    * itself rather than a new instance.
    */
   public static final CssKeyword decimal = new CssKeyword("decimal");
   public static final CssKeyword decimalLeadingZero = new CssKeyword("decimal-leading-zero");
   public static final CssKeyword lowerRoman = new CssKeyword("lower-roman");
   public static final CssKeyword upperRoman = new CssKeyword("upper-roman");
   public static final CssKeyword lowerGreek = new CssKeyword("lower-greek");
   public static final CssKeyword lowerLatin = new CssKeyword("lower-latin");
   public static final CssKeyword upperLatin = new CssKeyword("upper-latin");
   public static final CssKeyword lowerAlpha = new CssKeyword("lower-alpha");
   public static final CssKeyword upperAlpha = new CssKeyword("upper-alpha");
   /**
    * These four texts differ only in case. Registry keys and equals are case-sensitive, so
    * getOrCreate("A") returns letterAUpper, getOrCreate("a") returns letterA, and
    * letterA.equals(letterAUpper) is false.
    */
   public static final CssKeyword letterA = new CssKeyword("a");
   public static final CssKeyword letterAUpper = new CssKeyword("A");
   public static final CssKeyword letterI = new CssKeyword("i");
   public static final CssKeyword letterIUpper = new CssKeyword("I");
   public static final CssKeyword outside = new CssKeyword("outside");
   public static final CssKeyword inside = new CssKeyword("inside");
   public static final CssKeyword fillAvailableInline = new CssKeyword("fill-available-inline");
   /**
    * inline, block and the other single-word display values are separate from combined texts such
    * as inline-block and inline-flex, so a lookup must give the combined text exactly.
    */
   public static final CssKeyword inline = new CssKeyword("inline");
   public static final CssKeyword block = new CssKeyword("block");
   public static final CssKeyword flex = new CssKeyword("flex");
   /**
    * box and box-flex are registered. inline-box is not among these constants; it is created
    * through getOrCreate at the very end of the class.
    */
   public static final CssKeyword box = new CssKeyword("box");
   public static final CssKeyword boxFlex = new CssKeyword("box-flex");
   public static final CssKeyword grid = new CssKeyword("grid");
   /**
    * Each table display value has its own key. table and table-row are distinct entries even
    * though one text starts with the other.
    */
   public static final CssKeyword table = new CssKeyword("table");
   public static final CssKeyword tableRow = new CssKeyword("table-row");
   public static final CssKeyword tableCaption = new CssKeyword("table-caption");
   public static final CssKeyword tableColumn = new CssKeyword("table-column");
   public static final CssKeyword tableColumnGroup = new CssKeyword("table-column-group");
   public static final CssKeyword tableRowGroup = new CssKeyword("table-row-group");
   public static final CssKeyword tableHeaderGroup = new CssKeyword("table-header-group");
   public static final CssKeyword tableFooterGroup = new CssKeyword("table-footer-group");
   public static final CssKeyword tableCell = new CssKeyword("table-cell");
   public static final CssKeyword listItem = new CssKeyword("list-item");
   public static final CssKeyword inlineBlock = new CssKeyword("inline-block");
   public static final CssKeyword flowRoot = new CssKeyword("flow-root");
   public static final CssKeyword inlineFlex = new CssKeyword("inline-flex");
   public static final CssKeyword inlineTable = new CssKeyword("inline-table");
   public static final CssKeyword inlineGrid = new CssKeyword("inline-grid");
   public static final CssKeyword runIn = new CssKeyword("run-in");
   /**
    * The row, column, wrap and alignment texts are registered near the end of the static block.
    * Their aliases spell the text in upper snake case, so row-reverse becomes ROW_REVERSE.
    */
   public static final CssKeyword row = new CssKeyword("row");
   public static final CssKeyword rowReverse = new CssKeyword("row-reverse");
   public static final CssKeyword column = new CssKeyword("column");
   public static final CssKeyword columnReverse = new CssKeyword("column-reverse");
   public static final CssKeyword wrap = new CssKeyword("wrap");
   public static final CssKeyword wrapReverse = new CssKeyword("wrap-reverse");
   public static final CssKeyword stretch = new CssKeyword("stretch");
   public static final CssKeyword flexStart = new CssKeyword("flex-start");
   public static final CssKeyword flexEnd = new CssKeyword("flex-end");
   public static final CssKeyword spaceAround = new CssKeyword("space-around");
   public static final CssKeyword spaceBetween = new CssKeyword("space-between");
   /**
    * New constants must stay above the static block. The block reads them through the qualified
    * name CssKeyword.x, which the compiler accepts even for a field declared further down. Such a
    * field would still be null when the block runs, and its toString call would throw
    * NullPointerException.
    */
   public static final CssKeyword spaceEvenly = new CssKeyword("space-evenly");

   /**
    * Trims and interns the text, so equal keywords share one String and the stored value matches
    * the trimmed registry key. Null is kept as null here. getOrCreate never passes null, because
    * it turns null into an empty string first.
    */
   CssKeyword(String text) {
      // trim runs before intern, so "  bold " and "bold" both become one pooled String. Since
      // intern returns the pooled object, keywords built from equal text hold the same String
      // reference, while equals still compares contents.
      this.value = text != null ? text.trim().intern() : null;
   }

   @Override
   public void writeTo(PrintWriter writer) {
      // Writes the stored text exactly as held, already trimmed and without quotes or escaping. A
      // keyword from getOrCreate(null) holds an empty string, so nothing appears in the output.
      writer.print(this.value);
   }

   @Override
   public int hashCode() {
      // Hashes the text alone, so two keywords with the same text give the same hash, in line with
      // equals.
      return this.value.hashCode();
   }

   @Override
   public String toString() {
      // Returns the stored text, which the static block uses as each registry key and compareTo
      // uses for non-keyword arguments. For an instance from getOrCreate("  auto ") this is auto,
      // not the untrimmed input.
      return this.value;
   }

   /**
    * Two keywords are equal when they have the same runtime class and the same text, even if they
    * are different objects. An instance of a subclass never equals a plain CssKeyword.
    */
   @Override
   public boolean equals(Object other) {
      // A shared constant compared with itself returns true here without reading either text.
      if (other == this) {
         return true;
      } else if (other != null && (this.value != null || ((CssKeyword) other).value == null)) {
         // The class test runs before other is cast, so an argument of another class, such as the
         // String "bold", gives false. When the classes match, the texts decide: a second instance
         // from getOrCreate("top") equals the constant top because both hold top.
         return other.getClass() == this.getClass() && this.value.equals(((CssKeyword) other).value);
      } else {
         // Reached when other is null, and when this keyword's text is null while other's is not.
         return false;
      }
   }

   /**
    * Returns the single registered instance for the trimmed text, creating and registering one on
    * first use. For example, getOrCreate("  bold ") returns the constant bold itself, because
    * "bold" was put in the registry at class load. Null is treated as an empty string, so the
    * result's value is never null.
    */
   public static CssKeyword getOrCreate(String text) {
      // Mapping null to an empty string makes it an ordinary key. getOrCreate(null),
      // getOrCreate("") and getOrCreate("   ") all end up with the text "", and once the first of
      // these calls creates that instance, they all share it.
      if(text == null)
         text = "";
      // Trimming here must match the trimming in the constructor; otherwise the registry key and
      // the keyword's stored text could differ.
      text = text.trim();
      // The key is the trimmed text. trim removes leading and trailing characters up to the space
      // character, tabs and newlines included, so "bold", " bold" and "bold\n" all find the
      // constant bold.
      CssKeyword result = registry.get(text);
      // A miss passes the already trimmed text to the constructor, which trims it again with no
      // change and interns it, so the new keyword's text equals the key it is stored under.
      if(result == null) {
         result = new CssKeyword(text);
         // From now on the same trimmed text returns this instance. Nothing in this class removes
         // entries, so each distinct text passed in stays in the map.
         registry.put(text, result);
      }
      // For example, the inlineBox field below is the first caller with inline-box, so it gets the
      // instance created above. Later calls with that text return the same object from the map.
      return result;
   }

   /**
    * Orders keywords by their text. Any other object is compared through its toString, so a String
    * such as "bold" compares as equal (0) to the constant bold. The comparison uses String order,
    * which is case-sensitive: "A" sorts before "a".
    */
   @Override
   public int compareTo(Object o) {
      // Returns 0 without reading the text.
      if(o == this) {
         return 0;
      } else if(o instanceof CssKeyword) {
         // Keyword against keyword uses String order on the texts. Example:
         // letterAUpper.compareTo(letterA) compares "A" with "a"; the first characters differ, so
         // the result is 65 minus 97, that is -32.
         return this.value.compareTo(((CssKeyword)o).value);
      } else {
         // bold.compareTo("bold") gives 0 here, although bold.equals("bold") is false. A sorted
         // collection, which goes by compareTo, and a hash collection, which goes by equals,
         // therefore treat that pair differently.
         return this.value.compareTo(o.toString());
      }
   }

   // registers the predefined keywords so getOrCreate returns the shared instances
   static {
      // Each registered key is the constant's own trimmed, interned text, so a lookup through
      // getOrCreate with the same text finds this exact instance. A constant added above must also
      // be listed here, or getOrCreate will not return it. If two constants had the same text, the
      // one put later would replace the earlier one.
      registry.put(CssKeyword.normal.toString(),
                CssKeyword.normal);
      // The order of the puts does not matter for lookups as long as each constant's text is
      // different; pre is found by getOrCreate("pre") wherever its put sits in the block.
      registry.put(CssKeyword.pre.toString(),
                CssKeyword.pre);
      registry.put(CssKeyword.sub.toString(),
                CssKeyword.sub);
      registry.put(CssKeyword.super_.toString(),
                CssKeyword.super_);
      registry.put(CssKeyword.lineThrough.toString(),
                CssKeyword.lineThrough);
      registry.put(CssKeyword.decimal.toString(),
                CssKeyword.decimal);
      registry.put(CssKeyword.decimalLeadingZero.toString(),
                CssKeyword.decimalLeadingZero);
      registry.put(CssKeyword.lowerRoman.toString(),
                CssKeyword.lowerRoman);
      registry.put(CssKeyword.upperRoman.toString(),
                CssKeyword.upperRoman);
      registry.put(CssKeyword.lowerGreek.toString(),
                CssKeyword.lowerGreek);
      registry.put(CssKeyword.lowerLatin.toString(),
                CssKeyword.lowerLatin);
      registry.put(CssKeyword.upperLatin.toString(),
                CssKeyword.upperLatin);
      registry.put(CssKeyword.lowerAlpha.toString(),
                CssKeyword.lowerAlpha);
      registry.put(CssKeyword.upperAlpha.toString(),
                CssKeyword.upperAlpha);
      // These are four entries with the keys a, A, i and I. The map compares keys
      // case-sensitively, so none of them replaces another.
      registry.put(CssKeyword.letterA.toString(),
                CssKeyword.letterA);
      registry.put(CssKeyword.letterAUpper.toString(),
                CssKeyword.letterAUpper);
      registry.put(CssKeyword.letterI.toString(),
                CssKeyword.letterI);
      registry.put(CssKeyword.letterIUpper.toString(),
                CssKeyword.letterIUpper);
      registry.put(CssKeyword.inside.toString(),
                CssKeyword.inside);
      registry.put(CssKeyword.outside.toString(),
                CssKeyword.outside);
      registry.put(CssKeyword.contain.toString(),
                CssKeyword.contain);
      registry.put(CssKeyword.cover.toString(),
                CssKeyword.cover);
      registry.put(CssKeyword.transparent.toString(),
                CssKeyword.transparent);
      registry.put(CssKeyword.underline.toString(),
                CssKeyword.underline);
      registry.put(CssKeyword.overline.toString(),
                CssKeyword.overline);
      registry.put(CssKeyword.center.toString(),
                CssKeyword.center);
      registry.put(CssKeyword.justify.toString(),
                CssKeyword.justify);
      registry.put(CssKeyword.matchParent.toString(),
                CssKeyword.matchParent);
      registry.put(CssKeyword.none.toString(),
                CssKeyword.none);
      registry.put(CssKeyword.solid.toString(),
                CssKeyword.solid);
      registry.put(CssKeyword.avoid.toString(),
                CssKeyword.avoid);
      registry.put(CssKeyword.never.toString(),
                CssKeyword.never);
      registry.put(CssKeyword.always.toString(),
                CssKeyword.always);
      registry.put(CssKeyword.image.toString(),
                CssKeyword.image);
      registry.put(CssKeyword.checkbox.toString(),
                CssKeyword.checkbox);
      registry.put(CssKeyword.radio.toString(),
                CssKeyword.radio);
      registry.put(CssKeyword.submit.toString(),
                CssKeyword.submit);
      registry.put(CssKeyword.reset.toString(),
                CssKeyword.reset);
      registry.put(CssKeyword.rotate.toString(),
                CssKeyword.rotate);
      registry.put(CssKeyword.button.toString(),
                CssKeyword.button);
      registry.put(CssKeyword.outset.toString(),
                CssKeyword.outset);
      registry.put(CssKeyword.hidden.toString(),
                CssKeyword.hidden);
      registry.put(CssKeyword.repeat.toString(),
                CssKeyword.repeat);
      registry.put(CssKeyword.repeatX.toString(),
                CssKeyword.repeatX);
      registry.put(CssKeyword.repeatY.toString(),
                CssKeyword.repeatY);
      registry.put(CssKeyword.noRepeat.toString(),
                CssKeyword.noRepeat);
      registry.put(CssKeyword.scaleX.toString(),
                CssKeyword.scaleX);
      registry.put(CssKeyword.scaleY.toString(),
                CssKeyword.scaleY);
      registry.put(CssKeyword.scaleXy.toString(),
                CssKeyword.scaleXy);
      registry.put(CssKeyword.rtl.toString(),
                CssKeyword.rtl);
      registry.put(CssKeyword.embed.toString(),
                CssKeyword.embed);
      registry.put(CssKeyword.ltr.toString(),
                CssKeyword.ltr);
      registry.put(CssKeyword.isolate.toString(),
                CssKeyword.isolate);
      registry.put(CssKeyword.bidiOverride.toString(),
                CssKeyword.bidiOverride);
      registry.put(CssKeyword.plaintext.toString(),
                CssKeyword.plaintext);
      // block is registered here. block-axis is a different key and has its own put further down.
      registry.put(CssKeyword.block.toString(),
                CssKeyword.block);
      registry.put(CssKeyword.italic.toString(),
                CssKeyword.italic);
      registry.put(CssKeyword.cite.toString(),
                CssKeyword.cite);
      registry.put(CssKeyword.thin.toString(),
                CssKeyword.thin);
      registry.put(CssKeyword.bold.toString(),
                CssKeyword.bold);
      registry.put(CssKeyword.medium.toString(),
                CssKeyword.medium);
      registry.put(CssKeyword.separate.toString(),
                CssKeyword.separate);
      registry.put(CssKeyword.left.toString(),
                CssKeyword.left);
      registry.put(CssKeyword.right.toString(),
                CssKeyword.right);
      registry.put(CssKeyword.inlineStart.toString(),
                CssKeyword.inlineStart);
      registry.put(CssKeyword.inlineEnd.toString(),
                CssKeyword.inlineEnd);
      // end is put before start, but nothing depends on that order, because getOrCreate looks each
      // text up on its own.
      registry.put(CssKeyword.end.toString(),
                CssKeyword.end);
      registry.put(CssKeyword.start.toString(),
                CssKeyword.start);
      registry.put(CssKeyword.inset.toString(),
                CssKeyword.inset);
      registry.put(CssKeyword.collapse.toString(),
                CssKeyword.collapse);
      registry.put(CssKeyword.tableCaption.toString(),
                CssKeyword.tableCaption);
      registry.put(CssKeyword.borderBox.toString(),
                CssKeyword.borderBox);
      registry.put(CssKeyword.contentBox.toString(),
                CssKeyword.contentBox);
      registry.put(CssKeyword.fixed.toString(),
                CssKeyword.fixed);
      registry.put(CssKeyword.relative.toString(),
                CssKeyword.relative);
      registry.put(CssKeyword.absolute.toString(),
                CssKeyword.absolute);
      registry.put(CssKeyword.sticky.toString(),
                CssKeyword.sticky);
      registry.put(CssKeyword.auto.toString(),
                CssKeyword.auto);
      registry.put(CssKeyword.inline.toString(),
                CssKeyword.inline);
      registry.put(CssKeyword.inlineTable.toString(),
                CssKeyword.inlineTable);
      registry.put(CssKeyword.inlineBlock.toString(),
                CssKeyword.inlineBlock);
      registry.put(CssKeyword.flowRoot.toString(),
                CssKeyword.flowRoot);
      registry.put(CssKeyword.inlineFlex.toString(),
                CssKeyword.inlineFlex);
      registry.put(CssKeyword.flex.toString(),
                CssKeyword.flex);
      registry.put(CssKeyword.box.toString(),
                CssKeyword.box);
      registry.put(CssKeyword.boxFlex.toString(),
                CssKeyword.boxFlex);
      registry.put(CssKeyword.inlineGrid.toString(),
                CssKeyword.inlineGrid);
      registry.put(CssKeyword.grid.toString(),
                CssKeyword.grid);
      registry.put(CssKeyword.runIn.toString(),
                CssKeyword.runIn);
      // table and table-row are separate keys. table-caption was put earlier in the block, and the
      // remaining table- values follow a few puts later.
      registry.put(CssKeyword.table.toString(),
                CssKeyword.table);
      registry.put(CssKeyword.tableRow.toString(),
                CssKeyword.tableRow);
      // inherit, unset and initial go into the same map as ordinary values, so getOrCreate gives
      // them no special handling.
      registry.put(CssKeyword.inherit.toString(),
                CssKeyword.inherit);
      registry.put(CssKeyword.unset.toString(),
                CssKeyword.unset);
      registry.put(CssKeyword.initial.toString(),
                CssKeyword.initial);
      registry.put(CssKeyword.baseline.toString(),
                CssKeyword.baseline);
      registry.put(CssKeyword.tableColumn.toString(),
                CssKeyword.tableColumn);
      registry.put(CssKeyword.tableColumnGroup.toString(),
                CssKeyword.tableColumnGroup);
      registry.put(CssKeyword.tableRowGroup.toString(),
                CssKeyword.tableRowGroup);
      registry.put(CssKeyword.middle.toString(),
                CssKeyword.middle);
      registry.put(CssKeyword.tableHeaderGroup.toString(),
                CssKeyword.tableHeaderGroup);
      registry.put(CssKeyword.tableFooterGroup.toString(),
                CssKeyword.tableFooterGroup);
      registry.put(CssKeyword.tableCell.toString(),
                CssKeyword.tableCell);
      registry.put(CssKeyword.openQuote.toString(),
                CssKeyword.openQuote);
      registry.put(CssKeyword.closeQuote.toString(),
                CssKeyword.closeQuote);
      registry.put(CssKeyword.bolder.toString(),
                CssKeyword.bolder);
      registry.put(CssKeyword.blink.toString(),
                CssKeyword.blink);
      registry.put(CssKeyword.larger.toString(),
                CssKeyword.larger);
      registry.put(CssKeyword.smaller.toString(),
                CssKeyword.smaller);
      registry.put(CssKeyword.nowrap.toString(),
                CssKeyword.nowrap);
      registry.put(CssKeyword.preWrap.toString(),
                CssKeyword.preWrap);
      registry.put(CssKeyword.preLine.toString(),
                CssKeyword.preLine);
      registry.put(CssKeyword.breakSpaces.toString(),
                CssKeyword.breakSpaces);
      registry.put(CssKeyword.dotted.toString(),
                CssKeyword.dotted);
      registry.put(CssKeyword.disc.toString(),
                CssKeyword.disc);
      registry.put(CssKeyword.listItem.toString(),
                CssKeyword.listItem);
      registry.put(CssKeyword.circle.toString(),
                CssKeyword.circle);
      registry.put(CssKeyword.square.toString(),
                CssKeyword.square);
      // The key here is the text static, not the field name. getOrCreate("statik") would miss this
      // entry and create a new keyword with that text.
      registry.put(CssKeyword.statik.toString(),
                CssKeyword.statik);
      // bottom is registered, but the block has no put for top, so getOrCreate("top") never
      // returns the constant top.
      registry.put(CssKeyword.bottom.toString(),
                CssKeyword.bottom);
      registry.put(CssKeyword.both.toString(),
                CssKeyword.both);
      // From here the puts register property-name texts such as font-family. They share one map
      // with the value keywords above, so a property text and a value text that were equal would
      // share one entry.
      registry.put(CssKeyword.fontFamily.toString(),
                CssKeyword.fontFamily);
      registry.put(CssKeyword.fontStyle.toString(),
                CssKeyword.fontStyle);
      registry.put(CssKeyword.fontVariant.toString(),
                CssKeyword.fontVariant);
      registry.put(CssKeyword.fontWeight.toString(),
                CssKeyword.fontWeight);
      registry.put(CssKeyword.fontSize.toString(),
                CssKeyword.fontSize);
      registry.put(CssKeyword.font.toString(),
                CssKeyword.font);
      registry.put(CssKeyword.rules.toString(),
                CssKeyword.rules);
      registry.put(CssKeyword.frame.toString(),
                CssKeyword.frame);
      registry.put(CssKeyword.inlineAxis.toString(),
                CssKeyword.inlineAxis);
      registry.put(CssKeyword.blockAxis.toString(),
                CssKeyword.blockAxis);
      registry.put(CssKeyword.horizontal.toString(),
                CssKeyword.horizontal);
      registry.put(CssKeyword.horizontalBt.toString(),
                CssKeyword.horizontalBt);
      registry.put(CssKeyword.horizontalTb.toString(),
                CssKeyword.horizontalTb);
      registry.put(CssKeyword.vertical.toString(),
                CssKeyword.vertical);
      registry.put(CssKeyword.verticalLr.toString(),
                CssKeyword.verticalLr);
      registry.put(CssKeyword.verticalRl.toString(),
                CssKeyword.verticalRl);
      // color is registered under its plain text, so getOrCreate("color") returns it, while
      // border-color and background-color are entries of their own.
      registry.put(CssKeyword.color.toString(),
                CssKeyword.color);
      registry.put(CssKeyword.text.toString(),
                CssKeyword.text);
      registry.put(CssKeyword.password.toString(),
                CssKeyword.password);
      registry.put(CssKeyword.signature.toString(),
                CssKeyword.signature);
      registry.put(CssKeyword.cellPadding.toString(),
                CssKeyword.cellPadding);
      registry.put(CssKeyword.cellSpacing.toString(),
                CssKeyword.cellSpacing);
      registry.put(CssKeyword.marginWidth.toString(),
                CssKeyword.marginWidth);
      registry.put(CssKeyword.marginHeight.toString(),
                CssKeyword.marginHeight);
      registry.put(CssKeyword.backgroundColor.toString(),
                CssKeyword.backgroundColor);
      registry.put(CssKeyword.backgroundImage.toString(),
                CssKeyword.backgroundImage);
      registry.put(CssKeyword.backgroundRepeat.toString(),
                CssKeyword.backgroundRepeat);
      registry.put(CssKeyword.backgroundAttachment.toString(),
                CssKeyword.backgroundAttachment);
      registry.put(CssKeyword.backgroundPosition.toString(),
                CssKeyword.backgroundPosition);
      registry.put(CssKeyword.background.toString(),
                CssKeyword.background);
      registry.put(CssKeyword.backgroundPositionX.toString(),
                CssKeyword.backgroundPositionX);
      registry.put(CssKeyword.backgroundPositionY.toString(),
                CssKeyword.backgroundPositionY);
      registry.put(CssKeyword.wordSpacing.toString(),
                CssKeyword.wordSpacing);
      registry.put(CssKeyword.letterSpacing.toString(),
                CssKeyword.letterSpacing);
      registry.put(CssKeyword.textDecoration.toString(),
                CssKeyword.textDecoration);
      // The three suffixed text-decoration keys follow text-decoration itself, and each is looked
      // up by its full text.
      registry.put(CssKeyword.textDecorationU.toString(),
                CssKeyword.textDecorationU);
      registry.put(CssKeyword.textDecorationS.toString(),
                CssKeyword.textDecorationS);
      registry.put(CssKeyword.textDecorationO.toString(),
                CssKeyword.textDecorationO);
      registry.put(CssKeyword.verticalAlign.toString(),
                CssKeyword.verticalAlign);
      registry.put(CssKeyword.textTransform.toString(),
                CssKeyword.textTransform);
      registry.put(CssKeyword.dateFormat.toString(),
                CssKeyword.dateFormat);
      registry.put(CssKeyword.textAlign.toString(),
                CssKeyword.textAlign);
      registry.put(CssKeyword.textIndent.toString(),
                CssKeyword.textIndent);
      registry.put(CssKeyword.lineHeight.toString(),
                CssKeyword.lineHeight);
      registry.put(CssKeyword.marginTop.toString(),
                CssKeyword.marginTop);
      registry.put(CssKeyword.marginRight.toString(),
                CssKeyword.marginRight);
      registry.put(CssKeyword.marginBottom.toString(),
                CssKeyword.marginBottom);
      registry.put(CssKeyword.marginLeft.toString(),
                CssKeyword.marginLeft);
      registry.put(CssKeyword.margin.toString(),
                CssKeyword.margin);
      registry.put(CssKeyword.paddingTop.toString(),
                CssKeyword.paddingTop);
      registry.put(CssKeyword.paddingRight.toString(),
                CssKeyword.paddingRight);
      registry.put(CssKeyword.paddingBottom.toString(),
                CssKeyword.paddingBottom);
      registry.put(CssKeyword.paddingLeft.toString(),
                CssKeyword.paddingLeft);
      registry.put(CssKeyword.padding.toString(),
                CssKeyword.padding);
      registry.put(CssKeyword.borderTopWidth.toString(),
                CssKeyword.borderTopWidth);
      registry.put(CssKeyword.borderRightWidth.toString(),
                CssKeyword.borderRightWidth);
      registry.put(CssKeyword.borderBottomWidth.toString(),
                CssKeyword.borderBottomWidth);
      registry.put(CssKeyword.borderLeftWidth.toString(),
                CssKeyword.borderLeftWidth);
      registry.put(CssKeyword.borderWidth.toString(),
                CssKeyword.borderWidth);
      registry.put(CssKeyword.borderColor.toString(),
                CssKeyword.borderColor);
      registry.put(CssKeyword.borderSpacing.toString(),
                CssKeyword.borderSpacing);
      registry.put(CssKeyword.borderStyle.toString(),
                CssKeyword.borderStyle);
      registry.put(CssKeyword.borderTop.toString(),
                CssKeyword.borderTop);
      registry.put(CssKeyword.borderRight.toString(),
                CssKeyword.borderRight);
      registry.put(CssKeyword.borderBottom.toString(),
                CssKeyword.borderBottom);
      registry.put(CssKeyword.borderLeft.toString(),
                CssKeyword.borderLeft);
      registry.put(CssKeyword.borderCollapse.toString(),
                CssKeyword.borderCollapse);
      registry.put(CssKeyword.border.toString(),
                CssKeyword.border);
      registry.put(CssKeyword.width.toString(),
                CssKeyword.width);
      registry.put(CssKeyword.height.toString(),
                CssKeyword.height);
      registry.put(CssKeyword.maxWidth.toString(),
                CssKeyword.maxWidth);
      registry.put(CssKeyword.maxContent.toString(),
                CssKeyword.maxContent);
      registry.put(CssKeyword.maxHeight.toString(),
                CssKeyword.maxHeight);
      // The key is float, the text of cssFloat.
      registry.put(CssKeyword.cssFloat.toString(),
                CssKeyword.cssFloat);
      registry.put(CssKeyword.clear.toString(),
                CssKeyword.clear);
      registry.put(CssKeyword.display.toString(),
                CssKeyword.display);
      registry.put(CssKeyword.visibility.toString(),
                CssKeyword.visibility);
      registry.put(CssKeyword.whiteSpace.toString(),
                CssKeyword.whiteSpace);
      registry.put(CssKeyword.wordWrap.toString(),
                CssKeyword.wordWrap);
      registry.put(CssKeyword.listStyleType.toString(),
                CssKeyword.listStyleType);
      registry.put(CssKeyword.listStyleImage.toString(),
                CssKeyword.listStyleImage);
      registry.put(CssKeyword.listStylePosition.toString(),
                CssKeyword.listStylePosition);
      registry.put(CssKeyword.listStyle.toString(),
                CssKeyword.listStyle);
      registry.put(CssKeyword.emptyCells.toString(),
                CssKeyword.emptyCells);
      registry.put(CssKeyword.position.toString(),
                CssKeyword.position);
      registry.put(CssKeyword.writingMode.toString(),
                CssKeyword.writingMode);
      registry.put(CssKeyword.relativeOffsetY.toString(),
                CssKeyword.relativeOffsetY);
      registry.put(CssKeyword.relativeOffsetX.toString(),
                CssKeyword.relativeOffsetX);
      // The keys id and class come from cssId and cssClass, so getOrCreate("id") returns cssId.
      registry.put(CssKeyword.cssId.toString(),
                CssKeyword.cssId);
      registry.put(CssKeyword.cssClass.toString(),
                CssKeyword.cssClass);
      registry.put(CssKeyword.style.toString(),
                CssKeyword.style);
      registry.put(CssKeyword.selfHAlign.toString(),
                CssKeyword.selfHAlign);
      registry.put(CssKeyword.borderTopColor.toString(),
                CssKeyword.borderTopColor);
      registry.put(CssKeyword.borderRightColor.toString(),
                CssKeyword.borderRightColor);
      registry.put(CssKeyword.borderBottomColor.toString(),
                CssKeyword.borderBottomColor);
      registry.put(CssKeyword.borderLeftColor.toString(),
                CssKeyword.borderLeftColor);
      registry.put(CssKeyword.borderTopStyle.toString(),
                CssKeyword.borderTopStyle);
      registry.put(CssKeyword.borderRightStyle.toString(),
                CssKeyword.borderRightStyle);
      registry.put(CssKeyword.borderBottomStyle.toString(),
                CssKeyword.borderBottomStyle);
      registry.put(CssKeyword.borderLeftStyle.toString(),
                CssKeyword.borderLeftStyle);
      // Each melvatro- key is put with its prefix, so only lookups that include the prefix find
      // these instances.
      registry.put(CssKeyword.pageBreakBorderTop.toString(),
                CssKeyword.pageBreakBorderTop);
      registry.put(CssKeyword.pageBreakBorderBottom.toString(),
                CssKeyword.pageBreakBorderBottom);
      registry.put(CssKeyword.pageBreakBorderTopColor.toString(),
                CssKeyword.pageBreakBorderTopColor);
      registry.put(CssKeyword.pageBreakBorderBottomColor.toString(),
                CssKeyword.pageBreakBorderBottomColor);
      registry.put(CssKeyword.pageBreakBorderTopStyle.toString(),
                CssKeyword.pageBreakBorderTopStyle);
      registry.put(CssKeyword.pageBreakBorderBottomStyle.toString(),
                CssKeyword.pageBreakBorderBottomStyle);
      registry.put(CssKeyword.pageBreakBorderTopWidth.toString(),
                CssKeyword.pageBreakBorderTopWidth);
      registry.put(CssKeyword.pageBreakBorderBottomWidth.toString(),
                CssKeyword.pageBreakBorderBottomWidth);
      registry.put(CssKeyword.newPageTableHeaderCopy.toString(),
                CssKeyword.newPageTableHeaderCopy);
      registry.put(CssKeyword.tableBorder.toString(),
                CssKeyword.tableBorder);
      registry.put(CssKeyword.anchorHref.toString(),
                CssKeyword.anchorHref);
      registry.put(CssKeyword.anchorName.toString(),
                CssKeyword.anchorName);
      registry.put(CssKeyword.destinationName.toString(),
                CssKeyword.destinationName);
      registry.put(CssKeyword.anchorTitle.toString(),
                CssKeyword.anchorTitle);
      registry.put(CssKeyword.melvatroVisibility.toString(),
                CssKeyword.melvatroVisibility);
      registry.put(CssKeyword.melvatroDisplay.toString(),
                CssKeyword.melvatroDisplay);
      registry.put(CssKeyword.bookmarkVisibility.toString(),
                CssKeyword.bookmarkVisibility);
      registry.put(CssKeyword.tocVisibility.toString(),
                CssKeyword.tocVisibility);
      registry.put(CssKeyword.pageBreakInside.toString(),
                CssKeyword.pageBreakInside);
      registry.put(CssKeyword.pageBreakBefore.toString(),
                CssKeyword.pageBreakBefore);
      registry.put(CssKeyword.pageBreakAfter.toString(),
                CssKeyword.pageBreakAfter);
      // overflow is a property-name text and ellipsis, put next, is a value; both sit in the one
      // map.
      registry.put(CssKeyword.overflow.toString(),
                CssKeyword.overflow);
      registry.put(CssKeyword.ellipsis.toString(),
                CssKeyword.ellipsis);
      // fill-available-inline is registered, so getOrCreate("fill-available-inline") returns
      // fillAvailableInline rather than creating another instance.
      registry.put(CssKeyword.fillAvailableInline.toString(),
                CssKeyword.fillAvailableInline);
      registry.put(CssKeyword.transform.toString(),
                CssKeyword.transform);
      // row through space-evenly are the last registrations in the block.
      registry.put(CssKeyword.row.toString(),
                CssKeyword.row);
      registry.put(CssKeyword.rowReverse.toString(),
                CssKeyword.rowReverse);
      registry.put(CssKeyword.column.toString(),
                CssKeyword.column);
      registry.put(CssKeyword.columnReverse.toString(),
                CssKeyword.columnReverse);
      registry.put(CssKeyword.wrap.toString(),
                CssKeyword.wrap);
      registry.put(CssKeyword.wrapReverse.toString(),
                CssKeyword.wrapReverse);
      registry.put(CssKeyword.stretch.toString(),
                CssKeyword.stretch);
      registry.put(CssKeyword.flexStart.toString(),
                CssKeyword.flexStart);
      registry.put(CssKeyword.flexEnd.toString(),
                CssKeyword.flexEnd);
      registry.put(CssKeyword.spaceAround.toString(),
                CssKeyword.spaceAround);
      registry.put(CssKeyword.spaceBetween.toString(),
                CssKeyword.spaceBetween);
      // After this put, the block has registered every constant except notAName, top, landscape
      // and portrait. getOrCreate on those texts, or on any other new text, adds a fresh entry.
      registry.put(CssKeyword.spaceEvenly.toString(),
                CssKeyword.spaceEvenly);
   }

   // The same constants under the UPPER_SNAKE names that other callers use.
   public static final CssKeyword NOT_A_NAME = notAName;
   /**
    * Each alias is assigned the instance already built above, so FONT_FAMILY == fontFamily holds
    * and getOrCreate("font-family") returns that same object. These fields are set after the
    * static block, so any code in that block or above it that read an alias would see null.
    */
   public static final CssKeyword FONT_FAMILY = fontFamily;
   public static final CssKeyword FONT_STYLE = fontStyle;
   public static final CssKeyword FONT_VARIANT = fontVariant;
   public static final CssKeyword FONT_WEIGHT = fontWeight;
   public static final CssKeyword FONT_SIZE = fontSize;
   public static final CssKeyword FONT = font;
   public static final CssKeyword RULES = rules;
   public static final CssKeyword FRAME = frame;
   /**
    * COLOR and color are one object, so comparing them with == or with equals gives the same
    * answer.
    */
   public static final CssKeyword COLOR = color;
   public static final CssKeyword TEXT = text;
   public static final CssKeyword PASSWORD = password;
   public static final CssKeyword SIGNATURE = signature;
   public static final CssKeyword CELL_PADDING = cellPadding;
   public static final CssKeyword CELL_SPACING = cellSpacing;
   public static final CssKeyword MARGIN_WIDTH = marginWidth;
   public static final CssKeyword MARGIN_HEIGHT = marginHeight;
   public static final CssKeyword BACKGROUND_COLOR = backgroundColor;
   public static final CssKeyword BACKGROUND_IMAGE = backgroundImage;
   public static final CssKeyword BACKGROUND_REPEAT = backgroundRepeat;
   public static final CssKeyword BACKGROUND_ATTACHMENT = backgroundAttachment;
   public static final CssKeyword BACKGROUND_POSITION = backgroundPosition;
   public static final CssKeyword BACKGROUND = background;
   public static final CssKeyword BACKGROUND_POSITION_X = backgroundPositionX;
   public static final CssKeyword BACKGROUND_POSITION_Y = backgroundPositionY;
   public static final CssKeyword WORD_SPACING = wordSpacing;
   public static final CssKeyword LETTER_SPACING = letterSpacing;
   public static final CssKeyword TEXT_DECORATION = textDecoration;
   public static final CssKeyword TEXT_DECORATION_U = textDecorationU;
   public static final CssKeyword TEXT_DECORATION_S = textDecorationS;
   public static final CssKeyword TEXT_DECORATION_O = textDecorationO;
   public static final CssKeyword VERTICAL_ALIGN = verticalAlign;
   public static final CssKeyword TEXT_TRANSFORM = textTransform;
   public static final CssKeyword DATE_FORMAT = dateFormat;
   public static final CssKeyword TEXT_ALIGN = textAlign;
   public static final CssKeyword TEXT_INDENT = textIndent;
   public static final CssKeyword LINE_HEIGHT = lineHeight;
   public static final CssKeyword MARGIN_TOP = marginTop;
   public static final CssKeyword MARGIN_RIGHT = marginRight;
   public static final CssKeyword MARGIN_BOTTOM = marginBottom;
   public static final CssKeyword MARGIN_LEFT = marginLeft;
   public static final CssKeyword MARGIN = margin;
   public static final CssKeyword PADDING_TOP = paddingTop;
   public static final CssKeyword PADDING_RIGHT = paddingRight;
   public static final CssKeyword PADDING_BOTTOM = paddingBottom;
   public static final CssKeyword PADDING_LEFT = paddingLeft;
   public static final CssKeyword PADDING = padding;
   public static final CssKeyword BORDER_TOP_WIDTH = borderTopWidth;
   public static final CssKeyword BORDER_RIGHT_WIDTH = borderRightWidth;
   public static final CssKeyword BORDER_BOTTOM_WIDTH = borderBottomWidth;
   public static final CssKeyword BORDER_LEFT_WIDTH = borderLeftWidth;
   public static final CssKeyword BORDER_WIDTH = borderWidth;
   public static final CssKeyword BORDER_COLOR = borderColor;
   public static final CssKeyword BORDER_SPACING = borderSpacing;
   public static final CssKeyword BORDER_STYLE = borderStyle;
   public static final CssKeyword BORDER_TOP = borderTop;
   public static final CssKeyword BORDER_RIGHT = borderRight;
   public static final CssKeyword BORDER_BOTTOM = borderBottom;
   public static final CssKeyword BORDER_LEFT = borderLeft;
   public static final CssKeyword BORDER_COLLAPSE = borderCollapse;
   public static final CssKeyword BORDER = border;
   public static final CssKeyword WIDTH = width;
   public static final CssKeyword HEIGHT = height;
   public static final CssKeyword MAX_WIDTH = maxWidth;
   public static final CssKeyword MAX_CONTENT = maxContent;
   public static final CssKeyword MAX_HEIGHT = maxHeight;
   /**
    * FLOAT refers to cssFloat, whose text is float.
    */
   public static final CssKeyword FLOAT = cssFloat;
   public static final CssKeyword CLEAR = clear;
   public static final CssKeyword DISPLAY = display;
   public static final CssKeyword VISIBILITY = visibility;
   public static final CssKeyword WHITE_SPACE = whiteSpace;
   public static final CssKeyword WORD_WRAP = wordWrap;
   public static final CssKeyword LIST_STYLE_TYPE = listStyleType;
   public static final CssKeyword LIST_STYLE_IMAGE = listStyleImage;
   public static final CssKeyword LIST_STYLE_POSITION = listStylePosition;
   public static final CssKeyword LIST_STYLE = listStyle;
   public static final CssKeyword EMPTY_CELLS = emptyCells;
   public static final CssKeyword POSITION = position;
   public static final CssKeyword WRITING_MODE = writingMode;
   public static final CssKeyword RELATIVE_OFFSET_Y = relativeOffsetY;
   public static final CssKeyword RELATIVE_OFFSET_X = relativeOffsetX;
   /**
    * ID and CLASS are the same objects as cssId and cssClass, whose texts are id and class.
    */
   public static final CssKeyword ID = cssId;
   public static final CssKeyword CLASS = cssClass;
   public static final CssKeyword STYLE = style;
   public static final CssKeyword SELF_H_ALIGN = selfHAlign;
   public static final CssKeyword BORDER_TOP_COLOR = borderTopColor;
   public static final CssKeyword BORDER_RIGHT_COLOR = borderRightColor;
   public static final CssKeyword BORDER_BOTTOM_COLOR = borderBottomColor;
   public static final CssKeyword BORDER_LEFT_COLOR = borderLeftColor;
   public static final CssKeyword BORDER_TOP_STYLE = borderTopStyle;
   public static final CssKeyword BORDER_RIGHT_STYLE = borderRightStyle;
   public static final CssKeyword BORDER_BOTTOM_STYLE = borderBottomStyle;
   public static final CssKeyword BORDER_LEFT_STYLE = borderLeftStyle;
   /**
    * The alias adds the MELVATRO_ prefix that the field name pageBreakBorderTop leaves out; both
    * name one object whose text starts with melvatro-.
    */
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP = pageBreakBorderTop;
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM = pageBreakBorderBottom;
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP_COLOR = pageBreakBorderTopColor;
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM_COLOR = pageBreakBorderBottomColor;
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP_STYLE = pageBreakBorderTopStyle;
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM_STYLE = pageBreakBorderBottomStyle;
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP_WIDTH = pageBreakBorderTopWidth;
   public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM_WIDTH = pageBreakBorderBottomWidth;
   public static final CssKeyword MELVATRO_NEW_PAGE_TABLE_HEADER_COPY = newPageTableHeaderCopy;
   /**
    * TABLE_BORDER has no MELVATRO_ prefix, matching its text table-border.
    */
   public static final CssKeyword TABLE_BORDER = tableBorder;
   public static final CssKeyword MELVATRO_ANCHOR_HREF = anchorHref;
   public static final CssKeyword MELVATRO_ANCHOR_NAME = anchorName;
   public static final CssKeyword MELVATRO_DESTINATION_NAME = destinationName;
   public static final CssKeyword MELVATRO_ANCHOR_TITLE = anchorTitle;
   public static final CssKeyword MELVATRO_VISIBILITY = melvatroVisibility;
   public static final CssKeyword MELVATRO_DISPLAY = melvatroDisplay;
   public static final CssKeyword MELVATRO_BOOKMARK_VISIBILITY = bookmarkVisibility;
   public static final CssKeyword MELVATRO_TOC_VISIBILITY = tocVisibility;
   public static final CssKeyword PAGE_BREAK_INSIDE = pageBreakInside;
   public static final CssKeyword PAGE_BREAK_BEFORE = pageBreakBefore;
   public static final CssKeyword PAGE_BREAK_AFTER = pageBreakAfter;
   public static final CssKeyword OVERFLOW = overflow;
   public static final CssKeyword TRANSFORM = transform;
   public static final CssKeyword INLINE_AXIS = inlineAxis;
   public static final CssKeyword BLOCK_AXIS = blockAxis;
   public static final CssKeyword HORIZONTAL = horizontal;
   public static final CssKeyword HORIZONTAL_TB = horizontalTb;
   public static final CssKeyword HORIZONTAL_BT = horizontalBt;
   public static final CssKeyword VERTICAL = vertical;
   public static final CssKeyword VERTICAL_LR = verticalLr;
   public static final CssKeyword VERTICAL_RL = verticalRl;
   /**
    * AUTO is the registered constant auto, so AUTO == getOrCreate("auto") is true.
    */
   public static final CssKeyword AUTO = auto;
   public static final CssKeyword FIXED = fixed;
   public static final CssKeyword INHERIT = inherit;
   public static final CssKeyword BASELINE = baseline;
   public static final CssKeyword UNSET = unset;
   public static final CssKeyword INITIAL = initial;
   public static final CssKeyword HIDDEN = hidden;
   public static final CssKeyword NONE = none;
   public static final CssKeyword AVOID = avoid;
   public static final CssKeyword ALWAYS = always;
   public static final CssKeyword NEVER = never;
   /**
    * STATIC refers to the field statik, whose text is static.
    */
   public static final CssKeyword STATIC = statik;
   public static final CssKeyword BOTH = both;
   public static final CssKeyword CONTAIN = contain;
   public static final CssKeyword COVER = cover;
   public static final CssKeyword RELATIVE = relative;
   public static final CssKeyword ABSOLUTE = absolute;
   public static final CssKeyword STICKY = sticky;
   public static final CssKeyword MIDDLE = middle;
   public static final CssKeyword LEFT = left;
   public static final CssKeyword RIGHT = right;
   public static final CssKeyword INLINE_START = inlineStart;
   public static final CssKeyword INLINE_END = inlineEnd;
   public static final CssKeyword BOTTOM = bottom;
   /**
    * TOP is the unregistered constant top, so TOP == getOrCreate("top") is false while
    * TOP.equals(getOrCreate("top")) is true.
    */
   public static final CssKeyword TOP = top;
   public static final CssKeyword CENTER = center;
   public static final CssKeyword JUSTIFY = justify;
   public static final CssKeyword MATCH_PARENT = matchParent;
   public static final CssKeyword NORMAL = normal;
   public static final CssKeyword PLAINTEXT = plaintext;
   public static final CssKeyword ITALIC = italic;
   public static final CssKeyword THIN = thin;
   public static final CssKeyword BOLD = bold;
   public static final CssKeyword BOLDER = bolder;
   public static final CssKeyword MEDIUM = medium;
   public static final CssKeyword LARGER = larger;
   public static final CssKeyword SMALLER = smaller;
   public static final CssKeyword PRE = pre;
   public static final CssKeyword NOWRAP = nowrap;
   public static final CssKeyword PRE_WRAP = preWrap;
   public static final CssKeyword PRE_LINE = preLine;
   public static final CssKeyword BREAK_SPACES = breakSpaces;
   public static final CssKeyword ELLIPSIS = ellipsis;
   public static final CssKeyword SUB = sub;
   /**
    * SUPER refers to super_, whose text is super.
    */
   public static final CssKeyword SUPER = super_;
   public static final CssKeyword LINE_THROUGH = lineThrough;
   public static final CssKeyword UNDERLINE = underline;
   public static final CssKeyword OVERLINE = overline;
   public static final CssKeyword TRANSPARENT = transparent;
   public static final CssKeyword SOLID = solid;
   public static final CssKeyword OUTSET = outset;
   public static final CssKeyword INSET = inset;
   public static final CssKeyword BLINK = blink;
   public static final CssKeyword DOTTED = dotted;
   public static final CssKeyword IMAGE = image;
   public static final CssKeyword CHECKBOX = checkbox;
   public static final CssKeyword RADIO = radio;
   public static final CssKeyword REPEAT = repeat;
   public static final CssKeyword REPEAT_X = repeatX;
   public static final CssKeyword REPEAT_Y = repeatY;
   public static final CssKeyword NO_REPEAT = noRepeat;
   public static final CssKeyword SCALE_X = scaleX;
   public static final CssKeyword SCALE_Y = scaleY;
   public static final CssKeyword SCALE_XY = scaleXy;
   public static final CssKeyword SUBMIT = submit;
   public static final CssKeyword RESET = reset;
   public static final CssKeyword ROTATE = rotate;
   /**
    * LANDSCAPE and PORTRAIT, like TOP, name constants that getOrCreate never returns; a lookup of
    * landscape gives an equal but separate instance.
    */
   public static final CssKeyword LANDSCAPE = landscape;
   public static final CssKeyword PORTRAIT = portrait;
   public static final CssKeyword BUTTON = button;
   public static final CssKeyword EMBED = embed;
   public static final CssKeyword RTL = rtl;
   public static final CssKeyword LTR = ltr;
   public static final CssKeyword ISOLATE = isolate;
   public static final CssKeyword BIDI_OVERRIDE = bidiOverride;
   public static final CssKeyword CITE = cite;
   public static final CssKeyword SEPARATE = separate;
   public static final CssKeyword START = start;
   public static final CssKeyword END = end;
   public static final CssKeyword COLLAPSE = collapse;
   public static final CssKeyword CONTENT_BOX = contentBox;
   public static final CssKeyword BORDER_BOX = borderBox;
   public static final CssKeyword OPEN_QUOTE = openQuote;
   public static final CssKeyword CLOSE_QUOTE = closeQuote;
   public static final CssKeyword DISC = disc;
   public static final CssKeyword CIRCLE = circle;
   public static final CssKeyword SQUARE = square;
   public static final CssKeyword DECIMAL = decimal;
   public static final CssKeyword DECIMAL_LEADING_ZERO = decimalLeadingZero;
   public static final CssKeyword LOWER_ROMAN = lowerRoman;
   public static final CssKeyword UPPER_ROMAN = upperRoman;
   public static final CssKeyword LOWER_GREEK = lowerGreek;
   public static final CssKeyword LOWER_LATIN = lowerLatin;
   public static final CssKeyword UPPER_LATIN = upperLatin;
   public static final CssKeyword LOWER_ALPHA = lowerAlpha;
   public static final CssKeyword UPPER_ALPHA = upperAlpha;
   /**
    * LOWER_A and UPPER_A name the keywords with texts a and A, which are unequal because
    * comparison is case-sensitive.
    */
   public static final CssKeyword LOWER_A = letterA;
   public static final CssKeyword UPPER_A = letterAUpper;
   public static final CssKeyword LOWER_I = letterI;
   public static final CssKeyword UPPER_I = letterIUpper;
   public static final CssKeyword OUTSIDE = outside;
   public static final CssKeyword INSIDE = inside;
   public static final CssKeyword FILL_AVAILABLE_INLINE = fillAvailableInline;
   public static final CssKeyword INLINE = inline;
   /**
    * BLOCK is the registered block, the same object getOrCreate("block") returns.
    */
   public static final CssKeyword BLOCK = block;
   public static final CssKeyword FLEX = flex;
   public static final CssKeyword BOX = box;
   public static final CssKeyword BOX_FLEX = boxFlex;
   public static final CssKeyword GRID = grid;
   public static final CssKeyword TABLE = table;
   public static final CssKeyword TABLE_ROW = tableRow;
   public static final CssKeyword TABLE_CAPTION = tableCaption;
   public static final CssKeyword TABLE_COLUMN = tableColumn;
   public static final CssKeyword TABLE_COLUMN_GROUP = tableColumnGroup;
   public static final CssKeyword TABLE_ROW_GROUP = tableRowGroup;
   public static final CssKeyword TABLE_HEADER_GROUP = tableHeaderGroup;
   public static final CssKeyword TABLE_FOOTER_GROUP = tableFooterGroup;
   public static final CssKeyword TABLE_CELL = tableCell;
   public static final CssKeyword LIST_ITEM = listItem;
   public static final CssKeyword INLINE_BLOCK = inlineBlock;
   public static final CssKeyword FLOW_ROOT = flowRoot;
   public static final CssKeyword INLINE_FLEX = inlineFlex;
   public static final CssKeyword INLINE_TABLE = inlineTable;
   public static final CssKeyword INLINE_GRID = inlineGrid;
   public static final CssKeyword RUN_IN = runIn;
   public static final CssKeyword ROW = row;
   public static final CssKeyword ROW_REVERSE = rowReverse;
   public static final CssKeyword COLUMN = column;
   public static final CssKeyword COLUMN_REVERSE = columnReverse;
   public static final CssKeyword WRAP = wrap;
   public static final CssKeyword WRAP_REVERSE = wrapReverse;
   public static final CssKeyword STRETCH = stretch;
   public static final CssKeyword FLEX_START = flexStart;
   public static final CssKeyword FLEX_END = flexEnd;
   public static final CssKeyword SPACE_AROUND = spaceAround;
   public static final CssKeyword SPACE_BETWEEN = spaceBetween;
   /**
    * This is the last alias. The inlineBox field after it is built through getOrCreate instead of
    * the constructor, which works at this point because registry was initialized first, and it
    * leaves inline-box in the map as well.
    */
   public static final CssKeyword SPACE_EVENLY = spaceEvenly;

   /** The inline form of display: box, which the image box factory lays out as a flex container. */
   public static final CssKeyword inlineBox = getOrCreate("inline-box");
}
