/*
 * Models CSS property names, tag attribute names and keyword values as objects that hold only a
 * trimmed text, and compares, hashes, orders and prints them by that text. A shared static map
 * from text to instance is filled by the static block with the predefined constants. valueOf then
 * returns those same constants for known text, and creates and remembers a new instance for any
 * other text. Since the static block reads the constants, it must run after every constant is
 * built, which Java's textual initialization order provides only while the block stays below the
 * declarations. Callers resolve names through valueOf, compare with equals or compareTo, and emit
 * the text through write.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the raw Comparable type, so compareTo accepts any Object. Equality and hashing depend
 * only on the text, so both cached and separately built instances work as HashMap keys.
 */
public class CssKeyword
        extends CssValue
        implements Comparable {

    /**
     * Trimmed keyword text, set once in the constructor and never reassigned. It serves as the
     * cache key, the printed form and the basis of equals, hashCode and compareTo. It is null only
     * if the constructor got null, which valueOf never passes, because it turns null into an empty
     * name first.
     */
    private String value;

    /**
     * Maps trimmed text to the instance valueOf returns for it. Collections.synchronizedMap makes
     * each single get or put atomic, but not the lookup-then-insert pair in valueOf. The capacity
     * of 200 only presizes the HashMap, which grows as the static block and valueOf add entries.
     * Nothing in this class removes entries.
     */
    public static Map<String, CssKeyword> keywordCache = Collections.synchronizedMap(new HashMap<String, CssKeyword>(200));

    /**
     * The static block never puts this constant into keywordCache, so valueOf("NOT-A-NAME") does
     * not return it. valueOf builds a separate instance instead, which is still equal to this one
     * under equals and compareTo.
     */
    public static final CssKeyword NOT_A_NAME = new CssKeyword("NOT-A-NAME");

    // css properties and plain tag attributes
    public static final CssKeyword FONT_FAMILY = new CssKeyword("font-family");
    /**
     * Each constant is built through the package-private constructor, which trims but does not
     * register. A constant becomes reachable through valueOf only through its matching put in the
     * static block below.
     */
    public static final CssKeyword FONT_STYLE = new CssKeyword("font-style");
    public static final CssKeyword FONT_VARIANT = new CssKeyword("font-variant");
    public static final CssKeyword FONT_WEIGHT = new CssKeyword("font-weight");
    public static final CssKeyword FONT_SIZE = new CssKeyword("font-size");
    /**
     * Shorthand names such as font, background, margin, padding and border are plain keywords
     * here. Nothing in this class expands them into their longhand names.
     */
    public static final CssKeyword FONT = new CssKeyword("font");
    public static final CssKeyword RULES = new CssKeyword("rules");
    public static final CssKeyword FRAME = new CssKeyword("frame");
    public static final CssKeyword COLOR = new CssKeyword("color");

    /**
     * Names and values share one type, and nothing in the class tells them apart. Whether a
     * keyword acts as a property name or a value depends only on where callers use it.
     */
    public static final CssKeyword TEXT = new CssKeyword("text");
    public static final CssKeyword PASSWORD = new CssKeyword("password");
    public static final CssKeyword SIGNATURE = new CssKeyword("signature");

    /**
     * Lookup is by exact text, so "cellpadding" matches this constant but a hyphenated spelling
     * such as "cell-padding" would get a new, unrelated keyword from valueOf.
     */
    public static final CssKeyword CELL_PADDING = new CssKeyword("cellpadding");
    public static final CssKeyword CELL_SPACING = new CssKeyword("cellspacing");
    public static final CssKeyword MARGIN_WIDTH = new CssKeyword("marginwidth");
    public static final CssKeyword MARGIN_HEIGHT = new CssKeyword("marginheight");
    public static final CssKeyword BACKGROUND_COLOR = new CssKeyword("background-color");
    public static final CssKeyword BACKGROUND_IMAGE = new CssKeyword("background-image");
    public static final CssKeyword BACKGROUND_REPEAT = new CssKeyword("background-repeat");
    public static final CssKeyword BACKGROUND_ATTACHMENT = new CssKeyword("background-attachment");
    public static final CssKeyword BACKGROUND_POSITION = new CssKeyword("background-position");
    public static final CssKeyword BACKGROUND = new CssKeyword("background");
    public static final CssKeyword BACKGROUND_POSITION_X = new CssKeyword("background-position-x");
    public static final CssKeyword BACKGROUND_POSITION_Y = new CssKeyword("background-position-y");
    public static final CssKeyword WORD_SPACING = new CssKeyword("word-spacing");
    public static final CssKeyword LETTER_SPACING = new CssKeyword("letter-spacing");
    public static final CssKeyword TEXT_DECORATION = new CssKeyword("text-decoration");
    public static final CssKeyword TEXT_DECORATION_U = new CssKeyword("text-decoration-u");
    public static final CssKeyword TEXT_DECORATION_S = new CssKeyword("text-decoration-s");
    public static final CssKeyword TEXT_DECORATION_O = new CssKeyword("text-decoration-o");
    public static final CssKeyword VERTICAL_ALIGN = new CssKeyword("vertical-align");
    public static final CssKeyword TEXT_TRANSFORM = new CssKeyword("text-transform");
    public static final CssKeyword DATE_FORMAT = new CssKeyword("date-format");

    public static final CssKeyword TEXT_ALIGN = new CssKeyword("text-align");
    public static final CssKeyword TEXT_INDENT = new CssKeyword("text-indent");

    public static final CssKeyword LINE_HEIGHT = new CssKeyword("line-height");

    public static final CssKeyword MARGIN_TOP = new CssKeyword("margin-top");
    public static final CssKeyword MARGIN_RIGHT = new CssKeyword("margin-right");
    public static final CssKeyword MARGIN_BOTTOM = new CssKeyword("margin-bottom");
    public static final CssKeyword MARGIN_LEFT = new CssKeyword("margin-left");
    public static final CssKeyword MARGIN = new CssKeyword("margin");
    public static final CssKeyword PADDING_TOP = new CssKeyword("padding-top");
    public static final CssKeyword PADDING_RIGHT = new CssKeyword("padding-right");
    public static final CssKeyword PADDING_BOTTOM = new CssKeyword("padding-bottom");
    public static final CssKeyword PADDING_LEFT = new CssKeyword("padding-left");
    public static final CssKeyword PADDING = new CssKeyword("padding");

    public static final CssKeyword BORDER_TOP_WIDTH = new CssKeyword("border-top-width");
    public static final CssKeyword BORDER_RIGHT_WIDTH = new CssKeyword("border-right-width");
    public static final CssKeyword BORDER_BOTTOM_WIDTH = new CssKeyword("border-bottom-width");
    public static final CssKeyword BORDER_LEFT_WIDTH = new CssKeyword("border-left-width");
    public static final CssKeyword BORDER_WIDTH = new CssKeyword("border-width");

    public static final CssKeyword BORDER_COLOR = new CssKeyword("border-color");
    public static final CssKeyword BORDER_SPACING = new CssKeyword("border-spacing");
    public static final CssKeyword BORDER_STYLE = new CssKeyword("border-style");
    public static final CssKeyword BORDER_TOP = new CssKeyword("border-top");
    public static final CssKeyword BORDER_RIGHT = new CssKeyword("border-right");
    public static final CssKeyword BORDER_BOTTOM = new CssKeyword("border-bottom");
    public static final CssKeyword BORDER_LEFT = new CssKeyword("border-left");
    public static final CssKeyword BORDER_COLLAPSE = new CssKeyword("border-collapse");
    public static final CssKeyword BORDER = new CssKeyword("border");

    public static final CssKeyword WIDTH = new CssKeyword("width");
    public static final CssKeyword HEIGHT = new CssKeyword("height");
    public static final CssKeyword MAX_WIDTH = new CssKeyword("max-width");
    public static final CssKeyword MAX_CONTENT = new CssKeyword("max-content");
    public static final CssKeyword MAX_HEIGHT = new CssKeyword("max-height");

    public static final CssKeyword FLOAT = new CssKeyword("float");
    public static final CssKeyword CLEAR = new CssKeyword("clear");
    public static final CssKeyword DISPLAY = new CssKeyword("display");
    public static final CssKeyword VISIBILITY = new CssKeyword("visibility");
    public static final CssKeyword WHITE_SPACE = new CssKeyword("white-space");
    public static final CssKeyword WORD_WRAP = new CssKeyword("word-wrap");

    public static final CssKeyword LIST_STYLE_TYPE = new CssKeyword("list-style-type");
    public static final CssKeyword LIST_STYLE_IMAGE = new CssKeyword("list-style-image");
    public static final CssKeyword LIST_STYLE_POSITION = new CssKeyword("list-style-position");
    public static final CssKeyword LIST_STYLE = new CssKeyword("list-style");
    public static final CssKeyword EMPTY_CELLS = new CssKeyword("empty-cells");

    public static final CssKeyword POSITION = new CssKeyword("position");
    public static final CssKeyword WRITING_MODE = new CssKeyword("writing-mode");
    public static final CssKeyword RELATIVE_OFFSET_Y = new CssKeyword("relative-offset-y");
    public static final CssKeyword RELATIVE_OFFSET_X = new CssKeyword("relative-offset-x");

    // some non-css properties: plain tag attributes
    public static final CssKeyword ID = new CssKeyword("id");
    public static final CssKeyword CLASS = new CssKeyword("class");
    public static final CssKeyword STYLE = new CssKeyword("style");
    public static final CssKeyword SELF_H_ALIGN = new CssKeyword("self-h-align");

    public static final CssKeyword BORDER_TOP_COLOR = new CssKeyword("border-top-color");
    public static final CssKeyword BORDER_RIGHT_COLOR = new CssKeyword("border-right-color");
    public static final CssKeyword BORDER_BOTTOM_COLOR = new CssKeyword("border-bottom-color");
    public static final CssKeyword BORDER_LEFT_COLOR = new CssKeyword("border-left-color");

    public static final CssKeyword BORDER_TOP_STYLE = new CssKeyword("border-top-style");
    public static final CssKeyword BORDER_RIGHT_STYLE = new CssKeyword("border-right-style");
    public static final CssKeyword BORDER_BOTTOM_STYLE = new CssKeyword("border-bottom-style");
    public static final CssKeyword BORDER_LEFT_STYLE = new CssKeyword("border-left-style");

    /**
     * The prefix on these names is plain text. Such names go through the same cache and the same
     * equality rules as standard CSS names, with no special handling in this class.
     */
    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP = new CssKeyword("melvatro-page-break-border-top");
    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM = new CssKeyword("melvatro-page-break-border-bottom");

    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP_COLOR = new CssKeyword("melvatro-page-break-border-top-color");
    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM_COLOR = new CssKeyword("melvatro-page-break-border-bottom-color");

    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP_STYLE = new CssKeyword("melvatro-page-break-border-top-style");
    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM_STYLE = new CssKeyword("melvatro-page-break-border-bottom-style");

    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_TOP_WIDTH = new CssKeyword("melvatro-page-break-border-top-width");
    public static final CssKeyword MELVATRO_PAGE_BREAK_BORDER_BOTTOM_WIDTH = new CssKeyword("melvatro-page-break-border-bottom-width");

    public static final CssKeyword MELVATRO_NEW_PAGE_TABLE_HEADER_COPY = new CssKeyword("melvatro-new-page-table-header-copy");
    public static final CssKeyword TABLE_BORDER = new CssKeyword("table-border");

    public static final CssKeyword MELVATRO_ANCHOR_HREF = new CssKeyword("melvatro-anchor-href");
    public static final CssKeyword MELVATRO_ANCHOR_NAME = new CssKeyword("melvatro-anchor-name");
    public static final CssKeyword MELVATRO_DESTINATION_NAME = new CssKeyword("melvatro-destination-name");
    public static final CssKeyword MELVATRO_ANCHOR_TITLE = new CssKeyword("melvatro-anchor-title");
    public static final CssKeyword MELVATRO_VISIBILITY = new CssKeyword("melvatro-visibility");
    public static final CssKeyword MELVATRO_DISPLAY = new CssKeyword("melvatro-display");
    public static final CssKeyword MELVATRO_BOOKMARK_VISIBILITY = new CssKeyword("melvatro-bookmark-visibility");
    public static final CssKeyword MELVATRO_TOC_VISIBILITY = new CssKeyword("melvatro-toc-visibility");
    public static final CssKeyword PAGE_BREAK_INSIDE = new CssKeyword("page-break-inside");
    public static final CssKeyword PAGE_BREAK_BEFORE = new CssKeyword("page-break-before");
    public static final CssKeyword PAGE_BREAK_AFTER = new CssKeyword("page-break-after");
    public static final CssKeyword OVERFLOW = new CssKeyword("overflow");
    public static final CssKeyword TRANSFORM = new CssKeyword("transform");

    // ----------------------------- keyword values ---------------------------------------------------

    public static final CssKeyword HORIZONTAL_TB = new CssKeyword("horizontal-tb");
    /**
     * The constants from here on are values a property can take. The static block puts names and
     * values into one map, so if a value ever had the same text as a name, both would share one
     * key and the later put would win.
     */
    public static final CssKeyword HORIZONTAL_BT = new CssKeyword("horizontal-bt");
    public static final CssKeyword VERTICAL_LR = new CssKeyword("vertical-lr");
    public static final CssKeyword VERTICAL_RL = new CssKeyword("vertical-rl");

    public static final CssKeyword AUTO = new CssKeyword("auto");
    public static final CssKeyword FIXED = new CssKeyword("fixed");

    public static final CssKeyword INHERIT = new CssKeyword("inherit");
    public static final CssKeyword HIDDEN = new CssKeyword("hidden");
    public static final CssKeyword NONE = new CssKeyword("none");
    public static final CssKeyword AVOID = new CssKeyword("avoid");
    public static final CssKeyword ALWAYS = new CssKeyword("always");
    public static final CssKeyword NEVER = new CssKeyword("never");

    public static final CssKeyword STATIC = new CssKeyword("static");

    public static final CssKeyword BOTH = new CssKeyword("both");

    public static final CssKeyword CONTAIN = new CssKeyword("contain");
    public static final CssKeyword COVER = new CssKeyword("cover");
    public static final CssKeyword RELATIVE = new CssKeyword("relative");
    public static final CssKeyword ABSOLUTE = new CssKeyword("absolute");
    public static final CssKeyword STICKY = new CssKeyword("sticky");

    public static final CssKeyword MIDDLE = new CssKeyword("middle");

    public static final CssKeyword LEFT = new CssKeyword("left");
    public static final CssKeyword RIGHT = new CssKeyword("right");
    public static final CssKeyword INLINE_START = new CssKeyword("inline-start");
    public static final CssKeyword INLINE_END = new CssKeyword("inline-end");

    public static final CssKeyword BOTTOM = new CssKeyword("bottom");
    public static final CssKeyword TOP = new CssKeyword("top");
    public static final CssKeyword CENTER = new CssKeyword("center");
    public static final CssKeyword JUSTIFY = new CssKeyword("justify");

    public static final CssKeyword NORMAL = new CssKeyword("normal");
    public static final CssKeyword PLAINTEXT = new CssKeyword("plaintext");
    public static final CssKeyword ITALIC = new CssKeyword("italic");
    public static final CssKeyword THIN = new CssKeyword("thin");
    public static final CssKeyword BOLD = new CssKeyword("bold");

    public static final CssKeyword BOLDER = new CssKeyword("bolder");

    public static final CssKeyword MEDIUM = new CssKeyword("medium");
    public static final CssKeyword LARGER = new CssKeyword("larger");
    public static final CssKeyword SMALLER = new CssKeyword("smaller");
    public static final CssKeyword PRE = new CssKeyword("pre");
    public static final CssKeyword NOWRAP = new CssKeyword("nowrap");
    public static final CssKeyword SUB = new CssKeyword("sub");
    public static final CssKeyword SUPER = new CssKeyword("super");
    public static final CssKeyword LINE_THROUGH = new CssKeyword("line-through");
    public static final CssKeyword UNDERLINE = new CssKeyword("underline");
    public static final CssKeyword SOLID = new CssKeyword("solid");
    public static final CssKeyword OUTSET = new CssKeyword("outset");
    public static final CssKeyword INSET = new CssKeyword("inset");
    public static final CssKeyword BLINK = new CssKeyword("blink");
    public static final CssKeyword DOTTED = new CssKeyword("dotted");

    public static final CssKeyword IMAGE = new CssKeyword("image");
    public static final CssKeyword CHECKBOX = new CssKeyword("checkbox");
    public static final CssKeyword RADIO = new CssKeyword("radio");
    public static final CssKeyword REPEAT = new CssKeyword("repeat");
    public static final CssKeyword REPEAT_X = new CssKeyword("repeat-x");
    public static final CssKeyword REPEAT_Y = new CssKeyword("repeat-y");
    public static final CssKeyword NO_REPEAT = new CssKeyword("no-repeat");
    public static final CssKeyword SCALE_X = new CssKeyword("scale-x");
    public static final CssKeyword SCALE_Y = new CssKeyword("scale-y");
    public static final CssKeyword SCALE_XY = new CssKeyword("scale-xy");

    public static final CssKeyword SUBMIT = new CssKeyword("submit");
    public static final CssKeyword RESET = new CssKeyword("reset");
    public static final CssKeyword ROTATE = new CssKeyword("rotate");
    public static final CssKeyword BUTTON = new CssKeyword("button");

    public static final CssKeyword EMBED = new CssKeyword("embed");
    public static final CssKeyword RTL = new CssKeyword("rtl");
    public static final CssKeyword LTR = new CssKeyword("ltr");
    public static final CssKeyword ISOLATE = new CssKeyword("isolate");
    public static final CssKeyword BIDI_OVERRIDE = new CssKeyword("bidi-override");

    public static final CssKeyword CITE = new CssKeyword("cite");
    public static final CssKeyword SEPARATE = new CssKeyword("separate");
    public static final CssKeyword START = new CssKeyword("start");
    public static final CssKeyword END = new CssKeyword("end");
    public static final CssKeyword COLLAPSE = new CssKeyword("collapse");

    public static final CssKeyword CONTENT_BOX = new CssKeyword("content-box");
    public static final CssKeyword BORDER_BOX = new CssKeyword("border-box");

    public static final CssKeyword OPEN_QUOTE = new CssKeyword("open-quote");
    public static final CssKeyword CLOSE_QUOTE = new CssKeyword("close-quote");
    public static final CssKeyword DISC = new CssKeyword("disc");
    public static final CssKeyword CIRCLE = new CssKeyword("circle");
    public static final CssKeyword SQUARE = new CssKeyword("square");

    public static final CssKeyword DECIMAL = new CssKeyword("decimal");
    public static final CssKeyword DECIMAL_LEADING_ZERO = new CssKeyword("decimal-leading-zero");
    public static final CssKeyword LOWER_ROMAN = new CssKeyword("lower-roman");
    public static final CssKeyword UPPER_ROMAN = new CssKeyword("upper-roman");
    public static final CssKeyword LOWER_GREEK = new CssKeyword("lower-greek");
    public static final CssKeyword LOWER_LATIN = new CssKeyword("lower-latin");
    public static final CssKeyword UPPER_LATIN = new CssKeyword("upper-latin");
    public static final CssKeyword LOWER_ALPHA = new CssKeyword("lower-alpha");
    public static final CssKeyword UPPER_ALPHA = new CssKeyword("upper-alpha");
    /**
     * LOWER_A and UPPER_A differ only in case. String.equals and String.hashCode are
     * case-sensitive, so both stay in the cache under separate keys, and valueOf("A") returns
     * UPPER_A, never LOWER_A.
     */
    public static final CssKeyword LOWER_A = new CssKeyword("a");
    public static final CssKeyword UPPER_A = new CssKeyword("A");
    /**
     * The same case rule keeps "i" and "I" apart. compareTo puts UPPER_I first: 'I' is 73 and 'i'
     * is 105, so UPPER_I.compareTo(LOWER_I) returns 73 - 105 = -32.
     */
    public static final CssKeyword LOWER_I = new CssKeyword("i");
    public static final CssKeyword UPPER_I = new CssKeyword("I");

    public static final CssKeyword OUTSIDE = new CssKeyword("outside");
    public static final CssKeyword INSIDE = new CssKeyword("inside");

    public static final CssKeyword FILL_AVAILABLE_INLINE = new CssKeyword("fill-available-inline");
    /**
     * Display values are distinct texts, and lookup uses exact string equality, never prefix
     * matching. valueOf("inline-block") returns INLINE_BLOCK, not INLINE.
     */
    public static final CssKeyword INLINE = new CssKeyword("inline");
    public static final CssKeyword BLOCK = new CssKeyword("block");
    public static final CssKeyword FLEX = new CssKeyword("flex");
    public static final CssKeyword BOX = new CssKeyword("box");
    public static final CssKeyword BOX_FLEX = new CssKeyword("box-flex");
    public static final CssKeyword GRID = new CssKeyword("grid");
    public static final CssKeyword TABLE = new CssKeyword("table");
    public static final CssKeyword TABLE_ROW = new CssKeyword("table-row");
    public static final CssKeyword TABLE_CAPTION = new CssKeyword("table-caption");
    public static final CssKeyword TABLE_COLUMN = new CssKeyword("table-column");
    public static final CssKeyword TABLE_COLUMN_GROUP = new CssKeyword("table-column-group");
    public static final CssKeyword TABLE_ROW_GROUP = new CssKeyword("table-row-group");
    public static final CssKeyword TABLE_HEADER_GROUP = new CssKeyword("table-header-group");
    public static final CssKeyword TABLE_FOOTER_GROUP = new CssKeyword("table-footer-group");
    public static final CssKeyword TABLE_CELL = new CssKeyword("table-cell");
    public static final CssKeyword LIST_ITEM = new CssKeyword("list-item");
    public static final CssKeyword INLINE_BLOCK = new CssKeyword("inline-block");
    public static final CssKeyword INLINE_FLEX = new CssKeyword("inline-flex");
    public static final CssKeyword INLINE_TABLE = new CssKeyword("inline-table");
    public static final CssKeyword INLINE_GRID = new CssKeyword("inline-grid");
    public static final CssKeyword RUN_IN = new CssKeyword("run-in");


    public static final CssKeyword ROW = new CssKeyword("row");
    public static final CssKeyword ROW_REVERSE = new CssKeyword("row-reverse");
    public static final CssKeyword COLUMN = new CssKeyword("column");
    public static final CssKeyword COLUMN_REVERSE = new CssKeyword("column-reverse");
    public static final CssKeyword WRAP = new CssKeyword("wrap");
    public static final CssKeyword WRAP_REVERSE = new CssKeyword("wrap-reverse");
    public static final CssKeyword STRETCH = new CssKeyword("stretch");
    public static final CssKeyword FLEX_START = new CssKeyword("flex-start");
    public static final CssKeyword FLEX_END = new CssKeyword("flex-end");
    public static final CssKeyword SPACE_AROUND = new CssKeyword("space-around");
    public static final CssKeyword SPACE_BETWEEN = new CssKeyword("space-between");
    public static final CssKeyword SPACE_EVENLY = new CssKeyword("space-evenly");


    static {
        // register the predefined keywords so that valueOf() returns the shared instances
        keywordCache.put(NORMAL.toString(), NORMAL);
        // Java runs static initializers in textual order, so this block sees every constant
        // declared above already built. A put moved above its constant's declaration would read
        // null and fail with a NullPointerException in toString during class initialization. Keys
        // come from toString, so each key is the already-trimmed text.
        keywordCache.put(PRE.toString(), PRE);
        keywordCache.put(SUB.toString(), SUB);
        keywordCache.put(SUPER.toString(), SUPER);
        keywordCache.put(LINE_THROUGH.toString(), LINE_THROUGH);
        keywordCache.put(DECIMAL.toString(), DECIMAL);
        keywordCache.put(DECIMAL_LEADING_ZERO.toString(), DECIMAL_LEADING_ZERO);
        keywordCache.put(LOWER_ROMAN.toString(), LOWER_ROMAN);
        keywordCache.put(UPPER_ROMAN.toString(), UPPER_ROMAN);
        keywordCache.put(LOWER_GREEK.toString(), LOWER_GREEK);
        keywordCache.put(LOWER_LATIN.toString(), LOWER_LATIN);
        keywordCache.put(UPPER_LATIN.toString(), UPPER_LATIN);
        keywordCache.put(LOWER_ALPHA.toString(), LOWER_ALPHA);
        keywordCache.put(UPPER_ALPHA.toString(), UPPER_ALPHA);
        keywordCache.put(LOWER_A.toString(), LOWER_A);
        keywordCache.put(UPPER_A.toString(), UPPER_A);
        keywordCache.put(LOWER_I.toString(), LOWER_I);
        keywordCache.put(UPPER_I.toString(), UPPER_I);

        keywordCache.put(INSIDE.toString(), INSIDE);
        keywordCache.put(OUTSIDE.toString(), OUTSIDE);

        keywordCache.put(CONTAIN.toString(), CONTAIN);
        keywordCache.put(COVER.toString(), COVER);
        keywordCache.put(UNDERLINE.toString(), UNDERLINE);
        keywordCache.put(CENTER.toString(), CENTER);
        keywordCache.put(JUSTIFY.toString(), JUSTIFY);
        // A constant added to the class needs its own put in this block. Without it, valueOf
        // creates a separate instance that equals the constant but is a different object, so ==
        // checks against the constant fail.
        keywordCache.put(NONE.toString(), NONE);
        keywordCache.put(SOLID.toString(), SOLID);
        keywordCache.put(AVOID.toString(), AVOID);
        keywordCache.put(NEVER.toString(), NEVER);
        keywordCache.put(ALWAYS.toString(), ALWAYS);
        keywordCache.put(IMAGE.toString(), IMAGE);
        keywordCache.put(CHECKBOX.toString(), CHECKBOX);
        keywordCache.put(RADIO.toString(), RADIO);
        keywordCache.put(SUBMIT.toString(), SUBMIT);
        keywordCache.put(RESET.toString(), RESET);
        keywordCache.put(ROTATE.toString(), ROTATE);
        keywordCache.put(BUTTON.toString(), BUTTON);
        keywordCache.put(OUTSET.toString(), OUTSET);
        keywordCache.put(HIDDEN.toString(), HIDDEN);
        keywordCache.put(REPEAT.toString(), REPEAT);
        keywordCache.put(REPEAT_X.toString(), REPEAT_X);
        keywordCache.put(REPEAT_Y.toString(), REPEAT_Y);
        keywordCache.put(NO_REPEAT.toString(), NO_REPEAT);
        keywordCache.put(SCALE_X.toString(), SCALE_X);
        keywordCache.put(SCALE_Y.toString(), SCALE_Y);
        keywordCache.put(SCALE_XY.toString(), SCALE_XY);
        keywordCache.put(RTL.toString(), RTL);
        keywordCache.put(EMBED.toString(), EMBED);
        keywordCache.put(LTR.toString(), LTR);
        keywordCache.put(ISOLATE.toString(), ISOLATE);
        keywordCache.put(BIDI_OVERRIDE.toString(), BIDI_OVERRIDE);
        keywordCache.put(PLAINTEXT.toString(), PLAINTEXT);
        keywordCache.put(BLOCK.toString(), BLOCK);
        keywordCache.put(ITALIC.toString(), ITALIC);
        keywordCache.put(CITE.toString(), CITE);
        keywordCache.put(THIN.toString(), THIN);
        keywordCache.put(BOLD.toString(), BOLD);
        keywordCache.put(MEDIUM.toString(), MEDIUM);
        keywordCache.put(SEPARATE.toString(), SEPARATE);
        keywordCache.put(LEFT.toString(), LEFT);
        keywordCache.put(RIGHT.toString(), RIGHT);
        keywordCache.put(INLINE_START.toString(), INLINE_START);
        keywordCache.put(INLINE_END.toString(), INLINE_END);
        keywordCache.put(END.toString(), END);
        keywordCache.put(START.toString(), START);
        keywordCache.put(INSET.toString(), INSET);
        keywordCache.put(COLLAPSE.toString(), COLLAPSE);
        // These puts can come in any order, because each key is independent. Order matters only if
        // two constants share a text, in which case the last put decides which instance valueOf
        // returns.
        keywordCache.put(TABLE_CAPTION.toString(), TABLE_CAPTION);
        keywordCache.put(BORDER_BOX.toString(), BORDER_BOX);
        keywordCache.put(CONTENT_BOX.toString(), CONTENT_BOX);
        keywordCache.put(FIXED.toString(), FIXED);
        keywordCache.put(RELATIVE.toString(), RELATIVE);
        keywordCache.put(ABSOLUTE.toString(), ABSOLUTE);
        keywordCache.put(STICKY.toString(), STICKY);
        keywordCache.put(AUTO.toString(), AUTO);
        keywordCache.put(INLINE.toString(), INLINE);
        keywordCache.put(INLINE_TABLE.toString(), INLINE_TABLE);
        keywordCache.put(INLINE_BLOCK.toString(), INLINE_BLOCK);
        keywordCache.put(INLINE_FLEX.toString(), INLINE_FLEX);
        keywordCache.put(FLEX.toString(), FLEX);
        keywordCache.put(BOX.toString(), BOX);
        keywordCache.put(BOX_FLEX.toString(), BOX_FLEX);
        keywordCache.put(INLINE_GRID.toString(), INLINE_GRID);
        keywordCache.put(GRID.toString(), GRID);
        keywordCache.put(RUN_IN.toString(), RUN_IN);
        keywordCache.put(TABLE.toString(), TABLE);
        keywordCache.put(TABLE_ROW.toString(), TABLE_ROW);
        keywordCache.put(INHERIT.toString(), INHERIT);
        keywordCache.put(TABLE_COLUMN.toString(), TABLE_COLUMN);
        keywordCache.put(TABLE_COLUMN_GROUP.toString(), TABLE_COLUMN_GROUP);
        keywordCache.put(TABLE_ROW_GROUP.toString(), TABLE_ROW_GROUP);
        keywordCache.put(MIDDLE.toString(), MIDDLE);
        keywordCache.put(TABLE_HEADER_GROUP.toString(), TABLE_HEADER_GROUP);
        keywordCache.put(TABLE_FOOTER_GROUP.toString(), TABLE_FOOTER_GROUP);
        keywordCache.put(TABLE_CELL.toString(), TABLE_CELL);
        keywordCache.put(OPEN_QUOTE.toString(), OPEN_QUOTE);
        keywordCache.put(CLOSE_QUOTE.toString(), CLOSE_QUOTE);
        keywordCache.put(BOLDER.toString(), BOLDER);
        keywordCache.put(BLINK.toString(), BLINK);
        keywordCache.put(LARGER.toString(), LARGER);
        keywordCache.put(SMALLER.toString(), SMALLER);
        keywordCache.put(NOWRAP.toString(), NOWRAP);
        keywordCache.put(DOTTED.toString(), DOTTED);
        keywordCache.put(DISC.toString(), DISC);
        keywordCache.put(LIST_ITEM.toString(), LIST_ITEM);
        keywordCache.put(CIRCLE.toString(), CIRCLE);
        keywordCache.put(SQUARE.toString(), SQUARE);
        keywordCache.put(STATIC.toString(), STATIC);
        keywordCache.put(BOTTOM.toString(), BOTTOM);
        keywordCache.put(BOTH.toString(), BOTH);

        // --- tags, tag attrs and simple css properties
        keywordCache.put(FONT_FAMILY.toString(), FONT_FAMILY);
        // Property and attribute names go into the same map as the values above. HashMap.put
        // replaces an existing mapping, so a duplicate text here would silently shadow the earlier
        // constant for valueOf.
        keywordCache.put(FONT_STYLE.toString(), FONT_STYLE);
        keywordCache.put(FONT_VARIANT.toString(), FONT_VARIANT);
        keywordCache.put(FONT_WEIGHT.toString(), FONT_WEIGHT);
        keywordCache.put(FONT_SIZE.toString(), FONT_SIZE);
        keywordCache.put(FONT.toString(), FONT);
        keywordCache.put(RULES.toString(), RULES);
        keywordCache.put(FRAME.toString(), FRAME);
        keywordCache.put(HORIZONTAL_BT.toString(), HORIZONTAL_BT);
        keywordCache.put(HORIZONTAL_TB.toString(), HORIZONTAL_TB);
        keywordCache.put(VERTICAL_LR.toString(), VERTICAL_LR);
        keywordCache.put(VERTICAL_RL.toString(), VERTICAL_RL);
        keywordCache.put(COLOR.toString(), COLOR);
        keywordCache.put(TEXT.toString(), TEXT);
        keywordCache.put(PASSWORD.toString(), PASSWORD);
        keywordCache.put(SIGNATURE.toString(), SIGNATURE);
        keywordCache.put(CELL_PADDING.toString(), CELL_PADDING);
        keywordCache.put(CELL_SPACING.toString(), CELL_SPACING);
        keywordCache.put(MARGIN_WIDTH.toString(), MARGIN_WIDTH);
        keywordCache.put(MARGIN_HEIGHT.toString(), MARGIN_HEIGHT);

        keywordCache.put(BACKGROUND_COLOR.toString(), BACKGROUND_COLOR);
        keywordCache.put(BACKGROUND_IMAGE.toString(), BACKGROUND_IMAGE);
        keywordCache.put(BACKGROUND_REPEAT.toString(), BACKGROUND_REPEAT);
        keywordCache.put(BACKGROUND_ATTACHMENT.toString(), BACKGROUND_ATTACHMENT);

        keywordCache.put(BACKGROUND_POSITION.toString(), BACKGROUND_POSITION);
        keywordCache.put(BACKGROUND.toString(), BACKGROUND);
        keywordCache.put(BACKGROUND_POSITION_X.toString(), BACKGROUND_POSITION_X);
        keywordCache.put(BACKGROUND_POSITION_Y.toString(), BACKGROUND_POSITION_Y);
        keywordCache.put(WORD_SPACING.toString(), WORD_SPACING);
        keywordCache.put(LETTER_SPACING.toString(), LETTER_SPACING);
        keywordCache.put(TEXT_DECORATION.toString(), TEXT_DECORATION);
        keywordCache.put(TEXT_DECORATION_U.toString(), TEXT_DECORATION_U);
        keywordCache.put(TEXT_DECORATION_S.toString(), TEXT_DECORATION_S);
        keywordCache.put(TEXT_DECORATION_O.toString(), TEXT_DECORATION_O);
        keywordCache.put(VERTICAL_ALIGN.toString(), VERTICAL_ALIGN);
        keywordCache.put(TEXT_TRANSFORM.toString(), TEXT_TRANSFORM);
        keywordCache.put(DATE_FORMAT.toString(), DATE_FORMAT);
        keywordCache.put(TEXT_ALIGN.toString(), TEXT_ALIGN);
        keywordCache.put(TEXT_INDENT.toString(), TEXT_INDENT);
        keywordCache.put(LINE_HEIGHT.toString(), LINE_HEIGHT);
        keywordCache.put(MARGIN_TOP.toString(), MARGIN_TOP);
        keywordCache.put(MARGIN_RIGHT.toString(), MARGIN_RIGHT);
        keywordCache.put(MARGIN_BOTTOM.toString(), MARGIN_BOTTOM);
        keywordCache.put(MARGIN_LEFT.toString(), MARGIN_LEFT);
        keywordCache.put(MARGIN.toString(), MARGIN);

        keywordCache.put(PADDING_TOP.toString(), PADDING_TOP);
        keywordCache.put(PADDING_RIGHT.toString(), PADDING_RIGHT);
        keywordCache.put(PADDING_BOTTOM.toString(), PADDING_BOTTOM);
        keywordCache.put(PADDING_LEFT.toString(), PADDING_LEFT);
        keywordCache.put(PADDING.toString(), PADDING);
        keywordCache.put(BORDER_TOP_WIDTH.toString(), BORDER_TOP_WIDTH);
        keywordCache.put(BORDER_RIGHT_WIDTH.toString(), BORDER_RIGHT_WIDTH);
        keywordCache.put(BORDER_BOTTOM_WIDTH.toString(), BORDER_BOTTOM_WIDTH);
        keywordCache.put(BORDER_LEFT_WIDTH.toString(), BORDER_LEFT_WIDTH);
        keywordCache.put(BORDER_WIDTH.toString(), BORDER_WIDTH);
        keywordCache.put(BORDER_COLOR.toString(), BORDER_COLOR);
        keywordCache.put(BORDER_SPACING.toString(), BORDER_SPACING);
        keywordCache.put(BORDER_STYLE.toString(), BORDER_STYLE);
        keywordCache.put(BORDER_TOP.toString(), BORDER_TOP);
        keywordCache.put(BORDER_RIGHT.toString(), BORDER_RIGHT);
        keywordCache.put(BORDER_BOTTOM.toString(), BORDER_BOTTOM);
        keywordCache.put(BORDER_LEFT.toString(), BORDER_LEFT);
        keywordCache.put(BORDER_COLLAPSE.toString(), BORDER_COLLAPSE);
        keywordCache.put(BORDER.toString(), BORDER);
        keywordCache.put(WIDTH.toString(), WIDTH);
        keywordCache.put(HEIGHT.toString(), HEIGHT);
        keywordCache.put(MAX_WIDTH.toString(), MAX_WIDTH);
        keywordCache.put(MAX_CONTENT.toString(), MAX_CONTENT);
        keywordCache.put(MAX_HEIGHT.toString(), MAX_HEIGHT);
        keywordCache.put(FLOAT.toString(), FLOAT);
        keywordCache.put(CLEAR.toString(), CLEAR);
        keywordCache.put(DISPLAY.toString(), DISPLAY);
        keywordCache.put(VISIBILITY.toString(), VISIBILITY);
        keywordCache.put(WHITE_SPACE.toString(), WHITE_SPACE);
        keywordCache.put(WORD_WRAP.toString(), WORD_WRAP);

        keywordCache.put(LIST_STYLE_TYPE.toString(), LIST_STYLE_TYPE);
        keywordCache.put(LIST_STYLE_IMAGE.toString(), LIST_STYLE_IMAGE);
        keywordCache.put(LIST_STYLE_POSITION.toString(), LIST_STYLE_POSITION);
        keywordCache.put(LIST_STYLE.toString(), LIST_STYLE);
        keywordCache.put(EMPTY_CELLS.toString(), EMPTY_CELLS);
        keywordCache.put(POSITION.toString(), POSITION);
        keywordCache.put(WRITING_MODE.toString(), WRITING_MODE);
        keywordCache.put(RELATIVE_OFFSET_Y.toString(), RELATIVE_OFFSET_Y);
        keywordCache.put(RELATIVE_OFFSET_X.toString(), RELATIVE_OFFSET_X);

        // Attribute names such as id, class and style go in like the CSS names. valueOf("class")
        // therefore returns the CLASS constant itself.
        keywordCache.put(ID.toString(), ID);
        keywordCache.put(CLASS.toString(), CLASS);
        keywordCache.put(STYLE.toString(), STYLE);
        keywordCache.put(SELF_H_ALIGN.toString(), SELF_H_ALIGN);
        keywordCache.put(BORDER_TOP_COLOR.toString(), BORDER_TOP_COLOR);
        keywordCache.put(BORDER_RIGHT_COLOR.toString(), BORDER_RIGHT_COLOR);
        keywordCache.put(BORDER_BOTTOM_COLOR.toString(), BORDER_BOTTOM_COLOR);
        keywordCache.put(BORDER_LEFT_COLOR.toString(), BORDER_LEFT_COLOR);
        keywordCache.put(BORDER_TOP_STYLE.toString(), BORDER_TOP_STYLE);
        keywordCache.put(BORDER_RIGHT_STYLE.toString(), BORDER_RIGHT_STYLE);
        keywordCache.put(BORDER_BOTTOM_STYLE.toString(), BORDER_BOTTOM_STYLE);
        keywordCache.put(BORDER_LEFT_STYLE.toString(), BORDER_LEFT_STYLE);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_TOP.toString(), MELVATRO_PAGE_BREAK_BORDER_TOP);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_BOTTOM.toString(), MELVATRO_PAGE_BREAK_BORDER_BOTTOM);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_TOP_COLOR.toString(), MELVATRO_PAGE_BREAK_BORDER_TOP_COLOR);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_BOTTOM_COLOR.toString(), MELVATRO_PAGE_BREAK_BORDER_BOTTOM_COLOR);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_TOP_STYLE.toString(), MELVATRO_PAGE_BREAK_BORDER_TOP_STYLE);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_BOTTOM_STYLE.toString(), MELVATRO_PAGE_BREAK_BORDER_BOTTOM_STYLE);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_TOP_WIDTH.toString(), MELVATRO_PAGE_BREAK_BORDER_TOP_WIDTH);
        keywordCache.put(MELVATRO_PAGE_BREAK_BORDER_BOTTOM_WIDTH.toString(), MELVATRO_PAGE_BREAK_BORDER_BOTTOM_WIDTH);
        keywordCache.put(MELVATRO_NEW_PAGE_TABLE_HEADER_COPY.toString(), MELVATRO_NEW_PAGE_TABLE_HEADER_COPY);
        keywordCache.put(TABLE_BORDER.toString(), TABLE_BORDER);
        keywordCache.put(MELVATRO_ANCHOR_HREF.toString(), MELVATRO_ANCHOR_HREF);
        keywordCache.put(MELVATRO_ANCHOR_NAME.toString(), MELVATRO_ANCHOR_NAME);
        keywordCache.put(MELVATRO_DESTINATION_NAME.toString(), MELVATRO_DESTINATION_NAME);
        keywordCache.put(MELVATRO_ANCHOR_TITLE.toString(), MELVATRO_ANCHOR_TITLE);
        keywordCache.put(MELVATRO_VISIBILITY.toString(), MELVATRO_VISIBILITY);
        keywordCache.put(MELVATRO_DISPLAY.toString(), MELVATRO_DISPLAY);
        keywordCache.put(MELVATRO_BOOKMARK_VISIBILITY.toString(), MELVATRO_BOOKMARK_VISIBILITY);
        keywordCache.put(MELVATRO_TOC_VISIBILITY.toString(), MELVATRO_TOC_VISIBILITY);
        keywordCache.put(PAGE_BREAK_INSIDE.toString(), PAGE_BREAK_INSIDE);
        keywordCache.put(PAGE_BREAK_BEFORE.toString(), PAGE_BREAK_BEFORE);
        keywordCache.put(PAGE_BREAK_AFTER.toString(), PAGE_BREAK_AFTER);
        keywordCache.put(OVERFLOW.toString(), OVERFLOW);
        keywordCache.put(FILL_AVAILABLE_INLINE.toString(), FILL_AVAILABLE_INLINE);
        keywordCache.put(TRANSFORM.toString(), TRANSFORM);

        // Flex layout values are put last. The only requirement is that each constant is put once
        // under its own text.
        keywordCache.put(ROW.toString(), ROW);
        keywordCache.put(ROW_REVERSE.toString(), ROW_REVERSE);
        keywordCache.put(COLUMN.toString(), COLUMN);
        keywordCache.put(COLUMN_REVERSE.toString(), COLUMN_REVERSE);
        keywordCache.put(WRAP.toString(), WRAP);
        keywordCache.put(WRAP_REVERSE.toString(), WRAP_REVERSE);
        keywordCache.put(STRETCH.toString(), STRETCH);
        keywordCache.put(FLEX_START.toString(), FLEX_START);
        keywordCache.put(FLEX_END.toString(), FLEX_END);
        keywordCache.put(SPACE_AROUND.toString(), SPACE_AROUND);
        keywordCache.put(SPACE_BETWEEN.toString(), SPACE_BETWEEN);
        keywordCache.put(SPACE_EVENLY.toString(), SPACE_EVENLY);
    }

    /**
     * Package-private, so code outside the package gets keywords only from the constants or
     * valueOf. Trimming here keeps value equal to the key valueOf stores, because valueOf trims
     * before its lookup too: new CssKeyword(" row ") holds "row". A null argument stays null.
     */
    CssKeyword(String value) {
        this.value = value != null ? value.trim() : null;
    }

    /**
     * Prints exactly the stored text, without quoting or escaping; LINE_THROUGH writes
     * line-through. If the text were null, PrintWriter.print(String) would write the four letters
     * null.
     */
    @Override
    public void write(PrintWriter details) {
        details.print(value);
    }

    /**
     * Delegates to String.hashCode of the text. Two instances equal under equals, such as a cached
     * constant and a separately built keyword with the same text, therefore hash alike.
     */
    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Returns the trimmed text itself. The static block and valueOf use it as the cache key, and
     * compareTo applies toString to arguments that are not keywords.
     */
    public String toString() {
        return value;
    }

    /**
     * Two keywords are equal only when they have the same runtime class and identical text,
     * compared case-sensitively. A keyword for "bold" equals BOLD whether it came from the cache
     * or the constructor, while one for "Bold" does not. Because getClass is compared instead of
     * instanceof, a subclass instance never equals a plain CssKeyword.
     */
    public boolean equals(Object o) {
        if (o == null || value == null && ((CssKeyword)o).value != null) return false;
        return o.getClass() == getClass() && value.equals(((CssKeyword)o).value);
    }

    /**
     * Normalizes the name, looks it up, and on a miss builds and stores a new keyword, so later
     * calls with the same text get the stored instance. valueOf("  bold ") trims to "bold" and
     * returns the BOLD constant registered by the static block. valueOf("foo") stores a new
     * keyword, and a second valueOf("foo") returns that same object.
     */
    public static CssKeyword valueOf(String name) {
        // A null name is treated like an empty one, so this method does not throw on null. It
        // returns, and caches, a keyword whose text is empty.
        name = name == null ? "" : name;
        // Trimming before the lookup makes " left" and "left" share one entry. Case is kept, so
        // "LEFT" misses and gets its own new entry.
        name = name.trim();
        CssKeyword asO = keywordCache.get(name);
        // The get and the put are separate synchronized calls. Two threads missing at once can
        // each build an instance, and the later put replaces the earlier. Both instances still
        // compare equal, so keywords should be compared with equals, not ==.
        if (asO == null) {
            // unknown keyword - register it
            keywordCache.put(name, (asO = new CssKeyword(name)));
        }
        // Each distinct text not yet seen adds one entry. Nothing here removes entries, so the map
        // grows with the number of different names passed in.
        return asO;
    }


    /**
     * Orders keywords by their text using String.compareTo, which compares UTF-16 char values
     * case-sensitively. BOLD.compareTo(BOLDER) returns 4 - 6 = -2, because "bold" is a prefix of
     * "bolder". LEFT.compareTo(RIGHT) returns 'l' - 'r' = 108 - 114 = -6.
     */
    @Override()
    public int compareTo(Object o) {
        // The same object gives 0 at once, without comparing text.
        if (o == this) return 0;
        // A keyword argument is compared by its stored text, so two different instances with equal
        // text give 0, which matches equals.
        if (o instanceof CssKeyword) {
            return value.compareTo(((CssKeyword)o).value);
        } else {
            // Any other object is compared through its toString, so a plain String works:
            // LEFT.compareTo("left") returns 0, although equals returns false for that String. A
            // null argument fails with a NullPointerException from o.toString().
            return value.compareTo(o.toString());
        }
    }

}
