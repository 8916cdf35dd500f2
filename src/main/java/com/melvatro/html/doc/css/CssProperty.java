/*
 * Defines a fixed set of CSS properties as shared constants, each with a default value string and
 * an inheritance flag, and keeps a name-to-instance map so each name resolves to one object. Each
 * constant adds itself to that map as it is built during class initialization, so the map is
 * filled before any outside caller reaches forName. forName looks a name up in the map. On a miss
 * it builds and registers a new property that has no default and does not inherit. The side arrays
 * group the box longhands so callers can pick a side by index.
 */
package com.melvatro.html.doc.css;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance per CSS property name, holding its initial value and whether it inherits.
 * The class does not override equals, so the registry is what lets callers compare properties with
 * ==.
 */
public final class CssProperty {
    /**
     * This must stay declared above the constants. Each constructor writes into this map, and
     * static initializers run in text order, so moving it down would make that put hit a null map.
     * The synchronized wrapper makes each get and put atomic on its own.
     */
    private static Map<String, CssProperty> registry = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the exact string this instance is stored under in the registry; toString returns it
     * unchanged.
     */
    private String name;
    /**
     * Stays null for the shorthands and for any property that forName had to create on a miss, so
     * code reading it must handle null.
     */
    private String defaultValue;
    /**
     * Fixed per constant by its constructor argument and read back through isInherited; nothing
     * here derives it from the name.
     */
    private boolean inherited;
    /**
     * A null default marks shorthands such as background, border, font, margin and padding, along
     * with a few longhands that have no single default string here.
     */
    public static final CssProperty BACKGROUND = new CssProperty("background", null, false);
    public static final CssProperty BACKGROUND_ATTACHMENT = new CssProperty("background-attachment", "scroll", false);
    public static final CssProperty BACKGROUND_COLOR = new CssProperty("background-color", "transparent", false);
    public static final CssProperty BACKGROUND_IMAGE = new CssProperty("background-image", "none", false);
    public static final CssProperty BACKGROUND_POSITION = new CssProperty("background-position", null, false);
    public static final CssProperty BACKGROUND_REPEAT = new CssProperty("background-repeat", "repeat", false);
    public static final CssProperty BORDER = new CssProperty("border", null, false);
    public static final CssProperty BORDER_BOTTOM = new CssProperty("border-bottom", null, false);
    /**
     * The four per-side border widths share the "medium" default with BORDER_WIDTH below, and
     * every border style longhand, like BORDER_STYLE itself, defaults to "none".
     */
    public static final CssProperty BORDER_BOTTOM_WIDTH = new CssProperty("border-bottom-width", "medium", false);
    public static final CssProperty BORDER_COLOR = new CssProperty("border-color", "black", false);
    public static final CssProperty BORDER_LEFT = new CssProperty("border-left", null, false);
    public static final CssProperty BORDER_LEFT_WIDTH = new CssProperty("border-left-width", "medium", false);
    public static final CssProperty BORDER_RIGHT = new CssProperty("border-right", null, false);
    public static final CssProperty BORDER_RIGHT_WIDTH = new CssProperty("border-right-width", "medium", false);
    public static final CssProperty BORDER_TOP = new CssProperty("border-top", null, false);
    public static final CssProperty BORDER_TOP_WIDTH = new CssProperty("border-top-width", "medium", false);
    public static final CssProperty BORDER_STYLE = new CssProperty("border-style", "none", false);
    public static final CssProperty BORDER_LEFT_STYLE = new CssProperty("border-left-style", "none", false);
    public static final CssProperty BORDER_TOP_STYLE = new CssProperty("border-top-style", "none", false);
    public static final CssProperty BORDER_RIGHT_STYLE = new CssProperty("border-right-style", "none", false);
    public static final CssProperty BORDER_BOTTOM_STYLE = new CssProperty("border-bottom-style", "none", false);
    public static final CssProperty BORDER_WIDTH = new CssProperty("border-width", "medium", false);
    /**
     * BORDER_SPACING and CAPTION_SIDE are the first constants in this list marked as inherited;
     * every entry above them passes false.
     */
    public static final CssProperty BORDER_SPACING = new CssProperty("border-spacing", "0", true);
    public static final CssProperty CAPTION_SIDE = new CssProperty("caption-side", "left", true);
    public static final CssProperty CLEAR = new CssProperty("clear", "none", false);
    public static final CssProperty COLOR = new CssProperty("color", "black", true);
    public static final CssProperty DISPLAY = new CssProperty("display", "block", false);
    public static final CssProperty DIRECTION = new CssProperty("direction", "ltr", true);
    public static final CssProperty EMPTY_CELLS = new CssProperty("empty-cells", "show", true);
    public static final CssProperty FLOAT = new CssProperty("float", "none", false);
    /**
     * FONT, FONT_FAMILY, LIST_STYLE, QUOTES, TEXT_ALIGN and TEXT_ALIGN_LAST pair a null default
     * with inherited set to true, unlike the null-default background, border, margin and padding
     * entries, which pass false.
     */
    public static final CssProperty FONT = new CssProperty("font", null, true);
    public static final CssProperty FONT_FAMILY = new CssProperty("font-family", null, true);
    public static final CssProperty FONT_SIZE = new CssProperty("font-size", "medium", true);
    public static final CssProperty FONT_SIZE_ADJUST = new CssProperty("font-size-adjust", "none", true);
    public static final CssProperty FONT_STRETCH = new CssProperty("font-stretch", "normal", true);
    public static final CssProperty FONT_STYLE = new CssProperty("font-style", "normal", true);
    public static final CssProperty FONT_VARIANT = new CssProperty("font-variant", "normal", true);
    public static final CssProperty FONT_WEIGHT = new CssProperty("font-weight", "normal", true);
    public static final CssProperty HANGING_PUNCTUATION = new CssProperty("hanging-punctuation", "none", true);
    public static final CssProperty HEIGHT = new CssProperty("height", "auto", false);
    public static final CssProperty LETTER_SPACING = new CssProperty("letter-spacing", "normal", true);
    public static final CssProperty LINE_HEIGHT = new CssProperty("line-height", "normal", true);
    public static final CssProperty LIST_STYLE = new CssProperty("list-style", null, true);
    public static final CssProperty LIST_STYLE_IMAGE = new CssProperty("list-style-image", "none", true);
    public static final CssProperty LIST_STYLE_POSITION = new CssProperty("list-style-position", "outside", true);
    public static final CssProperty LIST_STYLE_TYPE = new CssProperty("list-style-type", "disc", true);
    public static final CssProperty MARGIN = new CssProperty("margin", null, false);
    public static final CssProperty MARGIN_BOTTOM = new CssProperty("margin-bottom", "0", false);
    public static final CssProperty MARGIN_LEFT = new CssProperty("margin-left", "0", false);
    public static final CssProperty MARGIN_RIGHT = new CssProperty("margin-right", "0", false);
    public static final CssProperty MARGIN_TOP = new CssProperty("margin-top", "0", false);
    public static final CssProperty PADDING = new CssProperty("padding", null, false);
    public static final CssProperty PADDING_BOTTOM = new CssProperty("padding-bottom", "0", false);
    public static final CssProperty PADDING_LEFT = new CssProperty("padding-left", "0", false);
    public static final CssProperty PADDING_RIGHT = new CssProperty("padding-right", "0", false);
    public static final CssProperty PADDING_TOP = new CssProperty("padding-top", "0", false);
    /**
     * The block-start and block-end paddings are registered like any other property but are not
     * part of PADDING_SIDES, which holds only the four physical sides.
     */
    public static final CssProperty PADDING_BLOCK_START = new CssProperty("padding-block-start", "0", false);
    public static final CssProperty PADDING_BLOCK_END = new CssProperty("padding-block-end", "0", false);
    public static final CssProperty QUOTES = new CssProperty("quotes", null, true);
    public static final CssProperty TAB_SIZE = new CssProperty("tab-size", "8", true);
    public static final CssProperty TEXT_ALIGN = new CssProperty("text-align", null, true);
    public static final CssProperty TEXT_ALIGN_LAST = new CssProperty("text-align-last", null, true);
    public static final CssProperty TEXT_DECORATION = new CssProperty("text-decoration", "none", true);
    public static final CssProperty TEXT_INDENT = new CssProperty("text-indent", "0", true);
    public static final CssProperty TEXT_JUSTIFY = new CssProperty("text-justify", "none", true);
    public static final CssProperty TEXT_SHADOW = new CssProperty("text-shadow", "none", true);
    public static final CssProperty TEXT_TRANSFORM = new CssProperty("text-transform", "none", true);
    public static final CssProperty VERTICAL_ALIGN = new CssProperty("vertical-align", "baseline", false);
    public static final CssProperty UNICODE_BIDI = new CssProperty("unicode-bidi", "normal", true);
    public static final CssProperty VISIBILITY = new CssProperty("visibility", "visible", true);
    public static final CssProperty WHITE_SPACE = new CssProperty("white-space", "normal", true);
    public static final CssProperty WORD_BREAK = new CssProperty("word-break", "normal", true);
    public static final CssProperty WORD_SPACING = new CssProperty("word-spacing", "normal", true);
    public static final CssProperty WORD_WRAP = new CssProperty("word-wrap", "normal", true);
    public static final CssProperty OVERFLOW_WRAP = new CssProperty("overflow-wrap", "normal", true);
    public static final CssProperty WIDTH = new CssProperty("width", "auto", false);
    /**
     * These four defaults are the decimal text of Integer.MIN_VALUE, "-2147483648", not a CSS
     * keyword or length.
     */
    public static final CssProperty MARGIN_LEFT_LTR = new CssProperty("margin-left-ltr", Integer.toString(Integer.MIN_VALUE), false);
    public static final CssProperty MARGIN_LEFT_RTL = new CssProperty("margin-left-rtl", Integer.toString(Integer.MIN_VALUE), false);
    public static final CssProperty MARGIN_RIGHT_LTR = new CssProperty("margin-right-ltr", Integer.toString(Integer.MIN_VALUE), false);
    public static final CssProperty MARGIN_RIGHT_RTL = new CssProperty("margin-right-rtl", Integer.toString(Integer.MIN_VALUE), false);
    /**
     * Each of these arrays lists the sides in the order top, right, bottom, left. This is the
     * order used by CSS box shorthands, so index 0 is always the top side.
     */
    public static final CssProperty[] MARGIN_SIDES = {MARGIN_TOP, MARGIN_RIGHT, MARGIN_BOTTOM, MARGIN_LEFT};
    /**
     * For example PADDING_SIDES[1] is PADDING_RIGHT and PADDING_SIDES[3] is PADDING_LEFT, matching
     * MARGIN_SIDES and BORDER_WIDTH_SIDES at the same index.
     */
    public static final CssProperty[] PADDING_SIDES = {PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM, PADDING_LEFT};
    /**
     * Only the width longhands appear here; the per-side border style constants are not grouped in
     * any array.
     */
    public static final CssProperty[] BORDER_WIDTH_SIDES = {BORDER_TOP_WIDTH, BORDER_RIGHT_WIDTH, BORDER_BOTTOM_WIDTH, BORDER_LEFT_WIDTH};

    /**
     * Registration happens on construction. A later instance with the same name replaces the
     * earlier entry in the registry.
     */
    private CssProperty(String name, String defaultValue, boolean inherited) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.inherited = inherited;
        // The fields are assigned before the put, so an instance read back through forName already
        // carries its name, default and flag.
        registry.put(name, this);
    }

    /**
     * Unknown names get a new non-inherited property with a null default. Because the constructor
     * registers it, later calls with that name return the same instance.
     */
    public static CssProperty forName(String name) {
        // The lookup matches the exact string, so case and spacing count: "color" returns COLOR,
        // while "Color" or " color" misses and leads to a new property being built below.
        CssProperty property = registry.get(name);
        if (property != null) {
            return property;
        }
        // On a miss the returned instance reports a null default and false for isInherited, the
        // same as a non-inherited shorthand such as MARGIN, so callers cannot tell an unknown name
        // from a registered null-default property by these getters alone.
        return new CssProperty(name, null, false);
    }

    @Override
    public String toString() {
        // Gives the bare property name, for example "font-size" for FONT_SIZE, with no value,
        // colon or semicolon attached.
        return this.name;
    }

    public String getDefaultValue() {
        // Returns the string given at construction with no parsing, for example "medium" for
        // BORDER_TOP_WIDTH or null for MARGIN.
        return this.defaultValue;
    }

    public boolean isInherited() {
        // No method changes the flag after construction, so a property reports the same answer on
        // every call.
        return this.inherited;
    }
}
