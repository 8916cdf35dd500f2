/*
 * Holds CSS property names and keyword values as shared CssName objects, and maps their text to
 * those objects. Each constant below is built by the package-private constructor, which trims and
 * interns its text. The static block then puts the constants into the synchronized cache, keyed by
 * that same text. fromString is the lookup path for parsed text: it trims the input, checks the
 * cache and, for unseen text, creates and caches a new instance, so repeated lookups of one text
 * return one object. equals, hashCode and compareTo all work on the name string, so a fromString
 * result matches a constant with the same text even when the two are distinct objects.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparable is used raw, so compareTo takes any Object. An argument that is not a CssName is
 * compared through its toString text, which lets a sort of mixed CssName and String values order
 * them all by text.
 */
public class CssName extends Term implements Comparable {

    /**
     * Trimmed, interned text of this name. It is set once in the constructor and never reassigned
     * here, which keeps hashCode stable while the object sits in cache or in any other hash-based
     * collection. fromString never passes null, so instances from that path always have non-null
     * text.
     */
    private String name;

    /**
     * Keyed by trimmed text, holding the shared instance for that text. It is declared above every
     * constant and the static block, and Java runs static initializers in textual order, so the
     * map exists when the block below fills it. Moving this field below the block would leave it
     * null there. HashMap rounds the capacity of 200 up to 256 buckets, which hold 192 entries at
     * the default 0.75 load factor before the table grows. The field is public and mutable, and no
     * code here removes entries, so every distinct text passed to fromString stays for the life of
     * the class.
     */
    public static Map<String, CssName> cache = Collections.synchronizedMap(new HashMap<String, CssName>(200));

    /**
     * Its text holds uppercase letters, and cache lookups are case-sensitive, so
     * fromString("not-a-name") would not match this constant. Only the exact text "NOT-A-NAME" has
     * the same name.
     */
    public static final CssName notAName = new CssName("NOT-A-NAME");

    // fonts
    public static final CssName fontFamily = new CssName("font-family");
    /**
     * Every constant passes its literal to the constructor, so the stored text is trimmed and
     * interned. All six font names are registered in the static block, so fromString("font-size")
     * returns this very object, not a new copy.
     */
    public static final CssName fontStyle = new CssName("font-style");
    public static final CssName fontVariant = new CssName("font-variant");
    public static final CssName fontWeight = new CssName("font-weight");
    public static final CssName fontSize = new CssName("font-size");
    public static final CssName font = new CssName("font");

    // table
    public static final CssName rules = new CssName("rules");
    public static final CssName frame = new CssName("frame");

    // shared
    public static final CssName color = new CssName("color");

    // input types
    public static final CssName text = new CssName("text");
    /**
     * password and signature are registered next to color and text, so parsed input with exactly
     * this text resolves to these shared objects.
     */
    public static final CssName password = new CssName("password");
    public static final CssName signature = new CssName("signature");

    // HTML attribute values
    public static final CssName cellPadding = new CssName("cellpadding");
    /**
     * These HTML attribute names are stored in lowercase. Lookup does not change case, so
     * fromString("cellPadding") with a capital P finds no entry and creates and caches a separate
     * object whose text differs from this one.
     */
    public static final CssName cellSpacing = new CssName("cellspacing");
    public static final CssName marginWidth = new CssName("marginwidth");
    public static final CssName marginHeight = new CssName("marginheight");

    // background and bgcolor
    public static final CssName backgroundColor = new CssName("background-color");
    public static final CssName backgroundImage = new CssName("background-image");
    public static final CssName backgroundRepeat = new CssName("background-repeat");
    public static final CssName backgroundAttachment = new CssName("background-attachment");
    public static final CssName backgroundPosition = new CssName("background-position");
    public static final CssName background = new CssName("background");
    /**
     * The -x and -y forms are independent names. Each has its own cache entry, and nothing in this
     * class links them to background-position or to the background shorthand.
     */
    public static final CssName backgroundPositionX = new CssName("background-position-x");
    public static final CssName backgroundPositionY = new CssName("background-position-y");

    public static final CssName wordSpacing = new CssName("word-spacing");
    public static final CssName letterSpacing = new CssName("letter-spacing");
    public static final CssName textDecoration = new CssName("text-decoration");
    /**
     * These are registered in the static block under their full text, just like text-decoration. A
     * lookup has to give the whole text, suffix included, to reach them.
     */
    public static final CssName textDecorationU = new CssName("text-decoration-u");
    public static final CssName textDecorationS = new CssName("text-decoration-s");
    public static final CssName textDecorationO = new CssName("text-decoration-o");
    public static final CssName verticalAlign = new CssName("vertical-align");

    public static final CssName textTransform = new CssName("text-transform");
    /**
     * date-format is registered with the text properties in the static block, so it resolves
     * through fromString like any standard property name.
     */
    public static final CssName dateFormat = new CssName("date-format");

    // text format
    public static final CssName textAlign = new CssName("text-align");
    public static final CssName textIndent = new CssName("text-indent");
    public static final CssName lineHeight = new CssName("line-height");

    // margin
    public static final CssName marginTop = new CssName("margin-top");
    public static final CssName marginRight = new CssName("margin-right");
    public static final CssName marginBottom = new CssName("margin-bottom");
    public static final CssName marginLeft = new CssName("margin-left");
    /**
     * The shorthand and the four side names are distinct instances. equals compares whole strings,
     * so margin never equals margin-top, and compareTo puts "margin" before "margin-bottom"
     * because a prefix sorts first.
     */
    public static final CssName margin = new CssName("margin");

    // padding
    public static final CssName paddingTop = new CssName("padding-top");
    public static final CssName paddingRight = new CssName("padding-right");
    public static final CssName paddingBottom = new CssName("padding-bottom");
    public static final CssName paddingLeft = new CssName("padding-left");
    public static final CssName padding = new CssName("padding");

    // border if different it's used instead of border
    public static final CssName borderTopWidth = new CssName("border-top-width");
    public static final CssName borderRightWidth = new CssName("border-right-width");
    public static final CssName borderBottomWidth = new CssName("border-bottom-width");
    public static final CssName borderLeftWidth = new CssName("border-left-width");

    // if all borders are the same than instead of 4 short hands, use this
    public static final CssName borderWidth = new CssName("border-width");
    public static final CssName borderColor = new CssName("border-color");
    public static final CssName borderSpacing = new CssName("border-spacing");
    public static final CssName borderStyle = new CssName("border-style");

    public static final CssName borderTop = new CssName("border-top");
    public static final CssName borderRight = new CssName("border-right");
    public static final CssName borderBottom = new CssName("border-bottom");
    public static final CssName borderLeft = new CssName("border-left");
    public static final CssName borderCollapse = new CssName("border-collapse");

    public static final CssName border = new CssName("border");

    // sizes
    public static final CssName width = new CssName("width");
    public static final CssName height = new CssName("height");
    public static final CssName maxWidth = new CssName("max-width");
    /**
     * max-content is a keyword value listed among the size names. It is registered straight after
     * max-width, under its own text.
     */
    public static final CssName maxContent = new CssName("max-content");

    public static final CssName maxHeight = new CssName("max-height");

    // positioning
    public static final CssName cssFloat = new CssName("float");
    public static final CssName clear = new CssName("clear");
    public static final CssName display = new CssName("display");
    public static final CssName visibility = new CssName("visibility");

    // white-space are the same as well with <pre>
    public static final CssName whiteSpace = new CssName("white-space");
    // wrap simple long lines of text than will extend out beyond the width of its box
    public static final CssName wordWrap = new CssName("word-wrap");


    // list
    public static final CssName listStyleType = new CssName("list-style-type");
    public static final CssName listStyleImage = new CssName("list-style-image");
    public static final CssName listStylePosition = new CssName("list-style-position");
    public static final CssName listStyle = new CssName("list-style");

    public static final CssName emptyCells = new CssName("empty-cells");

    // position
    public static final CssName position = new CssName("position");
    /**
     * writing-mode and the two relative-offset names are all put into the cache, so text for any
     * of them parsed through fromString yields these objects.
     */
    public static final CssName writingMode = new CssName("writing-mode");
    public static final CssName relativeOffsetY = new CssName("relative-offset-y");
    public static final CssName relativeOffsetX = new CssName("relative-offset-x");

    // special
    public static final CssName id = new CssName("id");
    /**
     * The fields are called cssClass, cssFloat, staticValue and superValue because class, float,
     * static and super are Java keywords. The stored text is still the plain CSS word, so
     * fromString("class") returns cssClass.
     */
    public static final CssName cssClass = new CssName("class");

    /**
     * The field name differs from its text, "style". Cache keys come from toString, which gives
     * the text, so the field name plays no part in lookups.
     */
    public static final CssName styleAttribute = new CssName("style");

    public static final CssName selfHAlign = new CssName("self-h-align");

    public static final CssName borderTopColor = new CssName("border-top-color");
    public static final CssName borderRightColor = new CssName("border-right-color");
    public static final CssName borderBottomColor = new CssName("border-bottom-color");
    public static final CssName borderLeftColor = new CssName("border-left-color");
    public static final CssName borderTopStyle = new CssName("border-top-style");
    public static final CssName borderRightStyle = new CssName("border-right-style");
    public static final CssName borderBottomStyle = new CssName("border-bottom-style");
    public static final CssName borderLeftStyle = new CssName("border-left-style");
    /**
     * Names with the melvatro- prefix are stored and looked up exactly like standard ones. The
     * cache treats every name as a plain text key with no special handling for prefixes.
     */
    public static final CssName melvatroPageBreakBorderTop = new CssName("melvatro-page-break-border-top");
    public static final CssName melvatroPageBreakBorderBottom = new CssName("melvatro-page-break-border-bottom");
    public static final CssName melvatroPageBreakBorderTopColor = new CssName("melvatro-page-break-border-top-color");
    public static final CssName melvatroPageBreakBorderBottomColor = new CssName("melvatro-page-break-border-bottom-color");
    public static final CssName melvatroPageBreakBorderTopStyle = new CssName("melvatro-page-break-border-top-style");
    public static final CssName melvatroPageBreakBorderBottomStyle = new CssName("melvatro-page-break-border-bottom-style");
    public static final CssName melvatroPageBreakBorderTopWidth = new CssName("melvatro-page-break-border-top-width");
    public static final CssName melvatroPageBreakBorderBottomWidth = new CssName("melvatro-page-break-border-bottom-width");
    public static final CssName melvatroNewPageTableHeaderCopy = new CssName("melvatro-new-page-table-header-copy");
    /**
     * table-border is registered together with the melvatro- table entries below. Lookup needs
     * this exact hyphenated text.
     */
    public static final CssName tableBorder = new CssName("table-border");
    public static final CssName melvatroAnchorHref = new CssName("melvatro-anchor-href");
    public static final CssName melvatroAnchorName = new CssName("melvatro-anchor-name");
    public static final CssName melvatroDestinationName = new CssName("melvatro-destination-name");
    public static final CssName melvatroAnchorTitle = new CssName("melvatro-anchor-title");
    public static final CssName melvatroVisibility = new CssName("melvatro-visibility");
    public static final CssName melvatroDisplay = new CssName("melvatro-display");
    public static final CssName melvatroBookmarkVisibility = new CssName("melvatro-bookmark-visibility");
    public static final CssName melvatroTocVisibility = new CssName("melvatro-toc-visibility");
    /**
     * The three page-break names are separate keys. A lookup of page-break-before never returns
     * page-break-after, since the only change made to input text is trimming.
     */
    public static final CssName pageBreakInside = new CssName("page-break-inside");
    public static final CssName pageBreakBefore = new CssName("page-break-before");
    public static final CssName pageBreakAfter = new CssName("page-break-after");
    public static final CssName overflow = new CssName("overflow");
    public static final CssName transform = new CssName("transform");

    /**
     * The axis and orientation keywords that follow are all registered under the writing-mode
     * section of the static block.
     */
    public static final CssName inlineAxis = new CssName("inline-axis");
    public static final CssName blockAxis = new CssName("block-axis");

    public static final CssName horizontal = new CssName("horizontal");

    /**
     * horizontal, horizontal-tb and horizontal-bt are three separate keys with no shared root.
     * compareTo orders them with "horizontal" first because a prefix sorts before any longer
     * string that starts with it.
     */
    public static final CssName horizontalTb = new CssName("horizontal-tb");

    public static final CssName horizontalBt = new CssName("horizontal-bt");

    public static final CssName vertical = new CssName("vertical");

    public static final CssName verticalLr = new CssName("vertical-lr");
    public static final CssName verticalRl = new CssName("vertical-rl");

    // different enumerations
    public static final CssName auto = new CssName("auto");
    /**
     * fixed, inherit, baseline, unset and initial are each registered, so the generic CSS keywords
     * parsed from input map onto these constants.
     */
    public static final CssName fixed = new CssName("fixed");
    public static final CssName inherit = new CssName("inherit");
    public static final CssName baseline = new CssName("baseline");
    public static final CssName unset = new CssName("unset");
    public static final CssName initial = new CssName("initial");
    public static final CssName hidden = new CssName("hidden");
    public static final CssName none = new CssName("none");
    public static final CssName avoid = new CssName("avoid");
    public static final CssName always = new CssName("always");
    public static final CssName never = new CssName("never");
    /**
     * staticValue holds the text "static". Only the field name differs, because static is a Java
     * keyword.
     */
    public static final CssName staticValue = new CssName("static");
    public static final CssName both = new CssName("both");
    public static final CssName contain = new CssName("contain");
    public static final CssName cover = new CssName("cover");

    // positioning
    public static final CssName relative = new CssName("relative");
    /**
     * absolute and sticky sit with relative as position values. Each is put into the cache in the
     * position group of the static block.
     */
    public static final CssName absolute = new CssName("absolute");
    public static final CssName sticky = new CssName("sticky");
    public static final CssName middle = new CssName("middle");

    public static final CssName left = new CssName("left");
    public static final CssName right = new CssName("right");
    public static final CssName inlineStart = new CssName("inline-start");
    public static final CssName inlineEnd = new CssName("inline-end");

    // alignment
    public static final CssName bottom = new CssName("bottom");
    public static final CssName top = new CssName("top");
    public static final CssName center = new CssName("center");
    public static final CssName justify = new CssName("justify");
    public static final CssName matchParent = new CssName("match-parent");

    /**
     * normal is the first entry the static block registers. It is shared by any property whose
     * parsed value is the text "normal".
     */
    public static final CssName normal = new CssName("normal");

    public static final CssName plaintext = new CssName("plaintext");

    public static final CssName italic = new CssName("italic");

    public static final CssName thin = new CssName("thin");
    public static final CssName bold = new CssName("bold");
    public static final CssName bolder = new CssName("bolder");
    public static final CssName medium = new CssName("medium");
    public static final CssName larger = new CssName("larger");
    /**
     * The relative font keywords bolder, larger and smaller are registered in the static block
     * next to nowrap and blink.
     */
    public static final CssName smaller = new CssName("smaller");

    public static final CssName pre = new CssName("pre");

    public static final CssName nowrap = new CssName("nowrap");
    /**
     * The white-space values pre, nowrap, pre-wrap, pre-line and break-spaces are each a separate
     * cache key. Their behaviour is described at their registrations in the static block.
     */
    public static final CssName preWrap = new CssName("pre-wrap");
    public static final CssName preLine = new CssName("pre-line");
    public static final CssName breakSpaces = new CssName("break-spaces");
    public static final CssName ellipsis = new CssName("ellipsis");

    public static final CssName sub = new CssName("sub");
    /**
     * superValue holds the text "super", since super is a Java keyword. It is registered right
     * after sub.
     */
    public static final CssName superValue = new CssName("super");

    public static final CssName lineThrough = new CssName("line-through");

    public static final CssName underline = new CssName("underline");
    public static final CssName overline = new CssName("overline");

    // 0 0 0 0 alpha chanel
    public static final CssName transparent = new CssName("transparent");

    // solid - a configuration for borders
    public static final CssName solid = new CssName("solid");
    // 3d for borders only
    public static final CssName outset = new CssName("outset");
    /**
     * inset is registered next to collapse and the box-sizing values. outset is registered with
     * the input types.
     */
    public static final CssName inset = new CssName("inset");
    public static final CssName blink = new CssName("blink");
    public static final CssName dotted = new CssName("dotted");

    public static final CssName image = new CssName("image");
    public static final CssName checkbox = new CssName("checkbox");
    public static final CssName radio = new CssName("radio");
    public static final CssName repeat = new CssName("repeat");
    /**
     * repeat-x and repeat-y are distinct from repeat. A lookup must give the suffix, because
     * nothing splits or normalises the hyphenated text.
     */
    public static final CssName repeatX = new CssName("repeat-x");
    public static final CssName repeatY = new CssName("repeat-y");
    public static final CssName noRepeat = new CssName("no-repeat");
    /**
     * The scale names are registered with the repeat values. Like every other key they are matched
     * by exact, case-sensitive text.
     */
    public static final CssName scaleX = new CssName("scale-x");
    public static final CssName scaleY = new CssName("scale-y");
    public static final CssName scaleXY = new CssName("scale-xy");

    public static final CssName submit = new CssName("submit");
    public static final CssName reset = new CssName("reset");
    public static final CssName rotate = new CssName("rotate");
    public static final CssName landscape = new CssName("landscape");
    public static final CssName portrait = new CssName("portrait");
    public static final CssName button = new CssName("button");

    public static final CssName embed = new CssName("embed");
    public static final CssName rtl = new CssName("rtl");
    public static final CssName ltr = new CssName("ltr");
    public static final CssName isolate = new CssName("isolate");
    /**
     * The direction and bidi values embed, rtl, ltr, isolate, bidi-override and plaintext are
     * registered together in the static block.
     */
    public static final CssName bidiOverride = new CssName("bidi-override");

    public static final CssName cite = new CssName("cite");

    public static final CssName separate = new CssName("separate");

    public static final CssName start = new CssName("start");
    public static final CssName end = new CssName("end");
    /**
     * collapse is a value, while borderCollapse above is the property name border-collapse. They
     * are different keys and never compare equal.
     */
    public static final CssName collapse = new CssName("collapse");

    public static final CssName contentBox = new CssName("content-box");
    /**
     * border-box and content-box are both registered, so box-sizing text parsed through fromString
     * returns these shared objects.
     */
    public static final CssName borderBox = new CssName("border-box");

    public static final CssName openQuote = new CssName("open-quote");
    public static final CssName closeQuote = new CssName("close-quote");

    // list
    public static final CssName disc = new CssName("disc");
    public static final CssName circle = new CssName("circle");
    public static final CssName square = new CssName("square");
    public static final CssName decimal = new CssName("decimal");
    /**
     * These list-style-type names are all registered at the top of the static block, under the
     * comment for list-style-type.
     */
    public static final CssName decimalLeadingZero = new CssName("decimal-leading-zero");
    public static final CssName lowerRoman = new CssName("lower-roman");
    public static final CssName upperRoman = new CssName("upper-roman");
    public static final CssName lowerGreek = new CssName("lower-greek");
    public static final CssName lowerLatin = new CssName("lower-latin");
    public static final CssName upperLatin = new CssName("upper-latin");
    public static final CssName lowerAlpha = new CssName("lower-alpha");
    public static final CssName upperAlpha = new CssName("upper-alpha");
    /**
     * "a" and "A" are two separate constants because cache lookups are case-sensitive. compareTo
     * orders "A" (code 65) before "a" (code 97).
     */
    public static final CssName lowerLetterA = new CssName("a");
    public static final CssName upperLetterA = new CssName("A");
    /**
     * The same case rule applies to "i" and "I": fromString("I") returns upperLetterI, and
     * fromString("i") returns lowerLetterI.
     */
    public static final CssName lowerLetterI = new CssName("i");
    public static final CssName upperLetterI = new CssName("I");

    public static final CssName outside = new CssName("outside");
    public static final CssName inside = new CssName("inside");

    /**
     * fill-available-inline is registered near the end of the static block, next to ellipsis.
     */
    public static final CssName fillAvailableInline = new CssName("fill-available-inline");

    // display
    public static final CssName inline = new CssName("inline");
    public static final CssName block = new CssName("block");
    public static final CssName flex = new CssName("flex");
    public static final CssName box = new CssName("box");
    /**
     * box-flex is a separate key from both box and flex. A lookup of one of them never returns
     * either of the others.
     */
    public static final CssName boxFlex = new CssName("box-flex");

    public static final CssName grid = new CssName("grid");
    public static final CssName table = new CssName("table");
    /**
     * The table display values from table to table-cell are all registered, some of them
     * interleaved with inherit, unset, initial, baseline and middle.
     */
    public static final CssName tableRow = new CssName("table-row");
    public static final CssName tableCaption = new CssName("table-caption");
    public static final CssName tableColumn = new CssName("table-column");
    public static final CssName tableColumnGroup = new CssName("table-column-group");
    public static final CssName tableRowGroup = new CssName("table-row-group");
    public static final CssName tableHeaderGroup = new CssName("table-header-group");
    public static final CssName tableFooterGroup = new CssName("table-footer-group");
    public static final CssName tableCell = new CssName("table-cell");
    public static final CssName listItem = new CssName("list-item");
    public static final CssName inlineBlock = new CssName("inline-block");
    public static final CssName inlineFlex = new CssName("inline-flex");
    public static final CssName inlineTable = new CssName("inline-table");
    public static final CssName inlineGrid = new CssName("inline-grid");
    /**
     * run-in is registered with the grid values, so display text parsed through fromString
     * resolves to this object.
     */
    public static final CssName runIn = new CssName("run-in");

    public static final CssName row = new CssName("row");
    public static final CssName rowReverse = new CssName("row-reverse");
    /**
     * The flex-direction and flex-wrap values here are registered together near the end of the
     * static block.
     */
    public static final CssName column = new CssName("column");
    public static final CssName columnReverse = new CssName("column-reverse");
    public static final CssName wrap = new CssName("wrap");
    public static final CssName wrapReverse = new CssName("wrap-reverse");

    public static final CssName stretch = new CssName("stretch");

    /**
     * The flex alignment values are the last constants. They are registered by the last lines of
     * the static block, so the whole block runs before any lookup can find them.
     */
    public static final CssName flexStart = new CssName("flex-start");
    public static final CssName flexEnd = new CssName("flex-end");
    public static final CssName spaceAround = new CssName("space-around");
    public static final CssName spaceBetween = new CssName("space-between");
    public static final CssName spaceEvenly = new CssName("space-evenly");

    static {

        // Each key comes from toString, which returns the constant's already trimmed and interned
        // text, so it is exactly what fromString computes after its own trim. Only instances put
        // here are handed back by fromString. A constant that is not put here still equals a
        // fromString result with the same text under equals, but not under ==. If two constants
        // ever had the same text, the later put would replace the earlier one.
        cache.put(normal.toString(), normal);

        cache.put(pre.toString(), pre);

        cache.put(sub.toString(), sub);
        cache.put(superValue.toString(), superValue);
        cache.put(lineThrough.toString(), lineThrough);

        // for list-style-type
        cache.put(decimal.toString(), decimal);
        cache.put(decimalLeadingZero.toString(), decimalLeadingZero);
        cache.put(lowerRoman.toString(), lowerRoman);
        cache.put(upperRoman.toString(), upperRoman);
        cache.put(lowerGreek.toString(), lowerGreek);
        cache.put(lowerLatin.toString(), lowerLatin);
        cache.put(upperLatin.toString(), upperLatin);
        cache.put(lowerAlpha.toString(), lowerAlpha);
        cache.put(upperAlpha.toString(), upperAlpha);
        // The uppercase and lowercase letters are separate entries because HashMap matches keys
        // with String.equals, which is case-sensitive. fromString("A") returns upperLetterA, and
        // fromString("a") returns lowerLetterA.
        cache.put(lowerLetterA.toString(), lowerLetterA);
        cache.put(upperLetterA.toString(), upperLetterA);
        cache.put(lowerLetterI.toString(), lowerLetterI);
        cache.put(upperLetterI.toString(), upperLetterI);

        // for list-style-position
        cache.put(inside.toString(), inside);
        cache.put(outside.toString(), outside);

        // for background size
        cache.put(contain.toString(), contain);
        cache.put(cover.toString(), cover);
        // for background and bgcolor
        cache.put(transparent.toString(), transparent);

        // for underline and overline
        cache.put(underline.toString(), underline);
        cache.put(overline.toString(), overline);


        cache.put(center.toString(), center);

        cache.put(justify.toString(), justify);
        cache.put(matchParent.toString(), matchParent);
        cache.put(none.toString(), none);

        // a border type
        cache.put(solid.toString(), solid);

        cache.put(avoid.toString(), avoid);
        cache.put(never.toString(), never);
        cache.put(always.toString(), always);

        cache.put(image.toString(), image);
        // input types
        cache.put(checkbox.toString(), checkbox);
        cache.put(radio.toString(), radio);
        cache.put(submit.toString(), submit);
        cache.put(reset.toString(), reset);
        cache.put(rotate.toString(), rotate);
        cache.put(button.toString(), button);
        cache.put(outset.toString(), outset);
        cache.put(hidden.toString(), hidden);
        cache.put(repeat.toString(), repeat);
        cache.put(repeatX.toString(), repeatX);
        cache.put(repeatY.toString(), repeatY);
        cache.put(noRepeat.toString(), noRepeat);
        cache.put(scaleX.toString(), scaleX);
        cache.put(scaleY.toString(), scaleY);
        cache.put(scaleXY.toString(), scaleXY);

        cache.put(embed.toString(), embed);
        cache.put(rtl.toString(), rtl);
        cache.put(ltr.toString(), ltr);
        cache.put(isolate.toString(), isolate);
        cache.put(bidiOverride.toString(), bidiOverride);
        cache.put(plaintext.toString(), plaintext);

        // block is registered here, well before the other display values. Order inside this block
        // does not affect lookups, since each put just adds one key.
        cache.put(block.toString(), block);

        cache.put(italic.toString(), italic);
        cache.put(cite.toString(), cite);
        cache.put(thin.toString(), thin);
        cache.put(bold.toString(), bold);
        cache.put(medium.toString(), medium);

        // border collapse

        cache.put(separate.toString(), separate);

        // The horizontal side values, together with inline-start and inline-end, are registered
        // here. Lookups still require exact lowercase text.
        cache.put(left.toString(), left);
        cache.put(right.toString(), right);
        cache.put(inlineStart.toString(), inlineStart);
        cache.put(inlineEnd.toString(), inlineEnd);

        // text-align and vertical-align
        cache.put(end.toString(), end);
        cache.put(start.toString(), start);

        cache.put(inset.toString(), inset);
        cache.put(collapse.toString(), collapse);
        cache.put(borderBox.toString(), borderBox);
        cache.put(contentBox.toString(), contentBox);

        // position, sizes, margin
        cache.put(auto.toString(), auto);

        // The position keywords fixed, relative, absolute and sticky are put next to each other.
        // static is registered further down, with bottom.
        cache.put(fixed.toString(), fixed);
        cache.put(relative.toString(), relative);
        cache.put(absolute.toString(), absolute);
        cache.put(sticky.toString(), sticky);

        cache.put(inline.toString(), inline);
        cache.put(inlineTable.toString(), inlineTable);

        cache.put(inlineBlock.toString(), inlineBlock);
        cache.put(inlineFlex.toString(), inlineFlex);
        cache.put(flex.toString(), flex);
        cache.put(box.toString(), box);
        cache.put(boxFlex.toString(), boxFlex);

        cache.put(inlineGrid.toString(), inlineGrid);
        cache.put(grid.toString(), grid);
        cache.put(runIn.toString(), runIn);

        // tables
        cache.put(table.toString(), table);
        cache.put(tableRow.toString(), tableRow);

        cache.put(tableCaption.toString(), tableCaption);
        // The generic keywords inherit, unset, initial and baseline are registered in the middle
        // of the table values. Their place in the block makes no difference to lookup.
        cache.put(inherit.toString(), inherit);
        cache.put(unset.toString(), unset);
        cache.put(initial.toString(), initial);
        cache.put(baseline.toString(), baseline);
        cache.put(tableColumn.toString(), tableColumn);
        cache.put(tableColumnGroup.toString(), tableColumnGroup);
        cache.put(tableRowGroup.toString(), tableRowGroup);
        cache.put(middle.toString(), middle);
        cache.put(tableHeaderGroup.toString(), tableHeaderGroup);
        cache.put(tableFooterGroup.toString(), tableFooterGroup);
        cache.put(tableCell.toString(), tableCell);

        cache.put(closeQuote.toString(), closeQuote);
        cache.put(openQuote.toString(), openQuote);
        cache.put(bolder.toString(), bolder);
        cache.put(blink.toString(), blink);

        cache.put(larger.toString(), larger);
        cache.put(smaller.toString(), smaller);
        cache.put(nowrap.toString(), nowrap);

        // pre-wrap is like pre but wraps
        cache.put(preWrap.toString(), preWrap);
        // a line break character is not preserved and whitespace sequences are collapsed
        cache.put(preLine.toString(), preLine);
        // sequence of spaces is preserved, line breaks are preserved
        cache.put(breakSpaces.toString(), breakSpaces);
        cache.put(dotted.toString(), dotted);

        // the following are for lists mostly
        // bullet list types
        cache.put(disc.toString(), disc);
        cache.put(listItem.toString(), listItem);
        cache.put(circle.toString(), circle);
        cache.put(square.toString(), square);


        // for positioning
        cache.put(staticValue.toString(), staticValue);
        cache.put(bottom.toString(), bottom);
        // to release the float
        cache.put(both.toString(), both);

        // fonts
        cache.put(fontFamily.toString(), fontFamily);
        // Property names are registered the same way as values. One map serves both, so fromString
        // cannot tell a property name from a keyword.
        cache.put(fontStyle.toString(), fontStyle);
        cache.put(fontVariant.toString(), fontVariant);
        cache.put(fontWeight.toString(), fontWeight);
        cache.put(fontSize.toString(), fontSize);
        cache.put(font.toString(), font);

        // table values
        cache.put(rules.toString(), rules);
        cache.put(frame.toString(), frame);

        // writing-mode
        cache.put(inlineAxis.toString(), inlineAxis);
        cache.put(blockAxis.toString(), blockAxis);

        cache.put(horizontal.toString(), horizontal);
        cache.put(horizontalTb.toString(), horizontalTb);
        cache.put(horizontalBt.toString(), horizontalBt);
        cache.put(vertical.toString(), vertical);
        cache.put(verticalLr.toString(), verticalLr);
        cache.put(verticalRl.toString(), verticalRl);


        // From here on the block registers the property names in the same grouping as their
        // declarations above. Each key is again the constant's own text.
        cache.put(color.toString(), color);
        cache.put(text.toString(), text);
        cache.put(password.toString(), password);
        cache.put(signature.toString(), signature);

        // HTML attribute values
        cache.put(cellPadding.toString(), cellPadding);
        cache.put(cellSpacing.toString(), cellSpacing);
        cache.put(marginWidth.toString(), marginWidth);
        cache.put(marginHeight.toString(), marginHeight);

        // background and bgcolor
        cache.put(backgroundColor.toString(), backgroundColor);
        cache.put(backgroundImage.toString(), backgroundImage);
        cache.put(backgroundRepeat.toString(), backgroundRepeat);
        cache.put(backgroundAttachment.toString(), backgroundAttachment);
        cache.put(backgroundPosition.toString(), backgroundPosition);
        cache.put(background.toString(), background);
        cache.put(backgroundPositionX.toString(), backgroundPositionX);
        cache.put(backgroundPositionY.toString(), backgroundPositionY);

        // words and letters
        cache.put(wordSpacing.toString(), wordSpacing);
        cache.put(letterSpacing.toString(), letterSpacing);
        cache.put(textDecoration.toString(), textDecoration);
        cache.put(textDecorationU.toString(), textDecorationU);
        cache.put(textDecorationS.toString(), textDecorationS);
        cache.put(textDecorationO.toString(), textDecorationO);
        cache.put(verticalAlign.toString(), verticalAlign);

        cache.put(textTransform.toString(), textTransform);
        cache.put(dateFormat.toString(), dateFormat);

        // text indentation
        cache.put(textAlign.toString(), textAlign);
        cache.put(textIndent.toString(), textIndent);
        cache.put(lineHeight.toString(), lineHeight);

        // outer and inner space
        cache.put(marginTop.toString(), marginTop);
        cache.put(marginRight.toString(), marginRight);
        cache.put(marginBottom.toString(), marginBottom);
        cache.put(marginLeft.toString(), marginLeft);
        cache.put(margin.toString(), margin);

        cache.put(paddingTop.toString(), paddingTop);
        cache.put(paddingRight.toString(), paddingRight);
        cache.put(paddingBottom.toString(), paddingBottom);
        cache.put(paddingLeft.toString(), paddingLeft);
        cache.put(padding.toString(), padding);

        // The four side widths and the border-width shorthand are all keyed separately, so parsed
        // text for a side never resolves to the shorthand.
        cache.put(borderTopWidth.toString(), borderTopWidth);
        cache.put(borderRightWidth.toString(), borderRightWidth);
        cache.put(borderBottomWidth.toString(), borderBottomWidth);
        cache.put(borderLeftWidth.toString(), borderLeftWidth);
        cache.put(borderWidth.toString(), borderWidth);

        // border display
        cache.put(borderColor.toString(), borderColor);
        cache.put(borderSpacing.toString(), borderSpacing);
        cache.put(borderStyle.toString(), borderStyle);

        cache.put(borderTop.toString(), borderTop);
        cache.put(borderRight.toString(), borderRight);
        cache.put(borderBottom.toString(), borderBottom);
        cache.put(borderLeft.toString(), borderLeft);
        cache.put(borderCollapse.toString(), borderCollapse);

        cache.put(border.toString(), border);

        cache.put(width.toString(), width);
        cache.put(height.toString(), height);
        cache.put(maxWidth.toString(), maxWidth);

        cache.put(maxContent.toString(), maxContent);

        cache.put(maxHeight.toString(), maxHeight);

        cache.put(cssFloat.toString(), cssFloat);
        cache.put(clear.toString(), clear);
        cache.put(display.toString(), display);
        cache.put(visibility.toString(), visibility);

        cache.put(whiteSpace.toString(), whiteSpace);
        cache.put(wordWrap.toString(), wordWrap);


        // lists
        cache.put(listStyleType.toString(), listStyleType);
        cache.put(listStyleImage.toString(), listStyleImage);
        cache.put(listStylePosition.toString(), listStylePosition);
        cache.put(listStyle.toString(), listStyle);
        cache.put(emptyCells.toString(), emptyCells);

        // positioning
        cache.put(position.toString(), position);
        cache.put(writingMode.toString(), writingMode);

        cache.put(relativeOffsetY.toString(), relativeOffsetY);
        cache.put(relativeOffsetX.toString(), relativeOffsetX);

        // special
        cache.put(id.toString(), id);
        cache.put(cssClass.toString(), cssClass);

        cache.put(styleAttribute.toString(), styleAttribute);

        cache.put(selfHAlign.toString(), selfHAlign);

        cache.put(borderTopColor.toString(), borderTopColor);

        cache.put(borderRightColor.toString(), borderRightColor);
        cache.put(borderBottomColor.toString(), borderBottomColor);
        cache.put(borderLeftColor.toString(), borderLeftColor);

        cache.put(borderTopStyle.toString(), borderTopStyle);
        cache.put(borderRightStyle.toString(), borderRightStyle);
        cache.put(borderBottomStyle.toString(), borderBottomStyle);
        cache.put(borderLeftStyle.toString(), borderLeftStyle);

        // The melvatro- prefixed names are registered here under their full text. Like any other
        // entry, they are reachable only by exact text.
        cache.put(melvatroPageBreakBorderTop.toString(), melvatroPageBreakBorderTop);
        cache.put(melvatroPageBreakBorderBottom.toString(), melvatroPageBreakBorderBottom);
        cache.put(melvatroPageBreakBorderTopColor.toString(), melvatroPageBreakBorderTopColor);
        cache.put(melvatroPageBreakBorderBottomColor.toString(), melvatroPageBreakBorderBottomColor);

        cache.put(melvatroPageBreakBorderTopStyle.toString(), melvatroPageBreakBorderTopStyle);
        cache.put(melvatroPageBreakBorderBottomStyle.toString(), melvatroPageBreakBorderBottomStyle);
        cache.put(melvatroPageBreakBorderTopWidth.toString(), melvatroPageBreakBorderTopWidth);
        cache.put(melvatroPageBreakBorderBottomWidth.toString(), melvatroPageBreakBorderBottomWidth);

        cache.put(melvatroNewPageTableHeaderCopy.toString(), melvatroNewPageTableHeaderCopy);
        cache.put(tableBorder.toString(), tableBorder);

        cache.put(melvatroAnchorHref.toString(), melvatroAnchorHref);
        cache.put(melvatroAnchorName.toString(), melvatroAnchorName);
        cache.put(melvatroDestinationName.toString(), melvatroDestinationName);
        cache.put(melvatroAnchorTitle.toString(), melvatroAnchorTitle);

        cache.put(melvatroVisibility.toString(), melvatroVisibility);
        cache.put(melvatroDisplay.toString(), melvatroDisplay);
        cache.put(melvatroBookmarkVisibility.toString(), melvatroBookmarkVisibility);
        cache.put(melvatroTocVisibility.toString(), melvatroTocVisibility);
        cache.put(pageBreakInside.toString(), pageBreakInside);
        cache.put(pageBreakBefore.toString(), pageBreakBefore);
        cache.put(pageBreakAfter.toString(), pageBreakAfter);
        cache.put(overflow.toString(), overflow);

        cache.put(ellipsis.toString(), ellipsis);
        cache.put(fillAvailableInline.toString(), fillAvailableInline);

        cache.put(transform.toString(), transform);


        // The flex values are registered last. Every constant registered in this block is in the
        // map before any code outside the class can call fromString.
        cache.put(row.toString(), row);
        cache.put(rowReverse.toString(), rowReverse);
        cache.put(column.toString(), column);
        cache.put(columnReverse.toString(), columnReverse);
        cache.put(wrap.toString(), wrap);
        cache.put(wrapReverse.toString(), wrapReverse);

        cache.put(stretch.toString(), stretch);

        cache.put(flexStart.toString(), flexStart);
        cache.put(flexEnd.toString(), flexEnd);
        cache.put(spaceAround.toString(), spaceAround);
        cache.put(spaceBetween.toString(), spaceBetween);
        cache.put(spaceEvenly.toString(), spaceEvenly);
    }

    /**
     * Package-private, so code outside the package gets instances only through the constants or
     * fromString. Trimming makes "  auto " and "auto" store the same text, and interning makes
     * equal texts share one String object. A null argument leaves name null.
     */
    CssName(String name) {
        this.name = (name != null) ? name.trim().intern() : null;
    }

    @Override
    public void writeTo(PrintWriter out) {
        out.print(name);
    }

    /**
     * Uses the String hash of the text, so two instances with equal text, such as a fromString
     * result and the matching constant, hash alike, as equals requires.
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Returns the bare text. The static block uses this value as the cache key, so every
     * registration depends on it returning the name unchanged.
     */
    public String toString() {
        return name;
    }

    /**
     * Identity is checked first, which settles the usual case of two shared instances. Otherwise
     * both objects must be of exactly the same class, and their texts must be equal by content.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null || name == null && ((CssName) o).name != null)
            return false;
        // The getClass test rather than instanceof means an instance of a subclass never equals a
        // plain CssName, even with identical text, which keeps the relation symmetric.
        if (o.getClass() != getClass())
            return false;
        // The texts are compared by content, not identity, so two separately built instances of
        // "auto" still match.
        return name.equals(((CssName) o).name);
    }

    /**
     * Turns raw text into a CssName, reusing the shared instance when one exists. For example, "
     * auto " is trimmed to "auto", found in the cache, and CssName.auto itself is returned. Unseen
     * text such as "foo" creates an instance, stores it under "foo" and returns it. Later calls
     * with "foo" get that same object.
     */
    public static CssName fromString(String name) {
        // Null is treated as the empty text, so the method never builds an instance with a null
        // name and never fails on null input.
        if (name == null) {
            name = "";
        }
        // Trimming here as well as in the constructor keeps the cache key identical to the stored
        // name, so " left" and "left" reach the same entry.
        name = name.trim();

        CssName cssName = cache.get(name);

        // A miss creates and registers an instance, so callers always get a non-null result. Case
        // is not changed, so "AUTO" creates an entry of its own, separate from auto.
        if (cssName == null) {
            cssName = new CssName(name);
            cache.put(name, cssName);
        }

        return cssName;
    }

    /**
     * Orders by the name text, using String.compareTo. For example, auto.compareTo(block) is
     * negative because 'a' precedes 'b'. Any other argument is compared through its toString, so
     * CssName.auto.compareTo("auto") returns 0.
     */
    public int compareTo(Object o) {
        if (o == this)
            return 0;
        if (o instanceof CssName)
            return name.compareTo(((CssName) o).name);
        else
            return name.compareTo(o.toString());
    }

}
