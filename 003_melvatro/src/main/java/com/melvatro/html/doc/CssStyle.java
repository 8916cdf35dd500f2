/*
 * Stores an element's CSS values in three maps (declared, specified and inherited) and answers
 * typed queries against them. A raw lookup checks the specified map first and then the inherited
 * map. For an inherited property, or a stored value that reads "inherit", resolution climbs
 * through the owning element's parent styles. Typed getters turn the stored objects (Integer,
 * CssLength, CssKeyword, Color, strings, string arrays) into lengths, colors, numbers and the
 * nested enums for alignment, flex, box and writing mode. setOwner must come before any getter
 * that walks parents or logs, since those read the owner. toString and getDeclaredCss write the
 * maps back as sorted CSS text.
 */
package com.melvatro.html.doc;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssNumber;
import com.melvatro.css.CssString;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.css.CssParser;
import com.melvatro.html.doc.css.CssProperty;
import com.melvatro.html.doc.elements.BaseElement;
import com.melvatro.html.doc.elements.TextBlockElement;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.util.AbstractStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Equality is structural. Two styles match when their identifiers match, or else when all three
 * maps hold the same entries. compareTo exists to serve that test and does not sort styles
 * consistently.
 */
public class CssStyle extends AbstractStyle implements Comparable<CssStyle>
{
    /**
     * getContentAlignment maps justify-content onto this type. That method never returns
     * ContentPositionBaseline, ContentPositionLastBaseline or ContentDistributionDefault, and it
     * falls back to ContentPositionNormal.
     */
    public enum ContentAlignment {
    /**
     * The 'normal' property value
     */
    ContentPositionNormal,
    /**
     * The 'baseline' property value
     */
    ContentPositionBaseline,
    /**
     * The 'last-baseline' property value
     */
    ContentPositionLastBaseline,
    /**
     * The 'center' property value
     */
    ContentPositionCenter,
    /**
     * The 'start' property value
     */
    ContentPositionStart,
    /**
     * The 'end' property value
     */
    ContentPositionEnd,
    /**
     * The 'flex-start' property value
     */
    ContentPositionFlexStart,
    /**
     * The 'flex-end' property value
     */
    ContentPositionFlexEnd,
    /**
     * The 'left' property value
     */
    ContentPositionLeft,
    /**
     * The 'right' property value
     */
    ContentPositionRight,
    /**
     * The 'default' property value
     */
    ContentDistributionDefault,
    /**
     * The 'space-between' property value
     */
    ContentDistributionSpaceBetween,
   /**
    * The 'space-around' property value
    */
    ContentDistributionSpaceAround,
    /**
     * The 'space-evenly' property value
     */
    ContentDistributionSpaceEvenly,
    /**
     * The 'stretch' property value
     */
    ContentDistributionStretch };

    public enum GridSide { ColumnStartSide, ColumnEndSide, RowStartSide, RowEndSide };

    public enum GridPositionType { AutoPosition, ExplicitPosition, SpanPosition,
                                   NamedGridAreaPosition };

    public enum GridTrackType {  LengthType, FlexType };

    public enum GridTrackSizing {  LengthTrackSizing, MinMaxTrackSizing,
                                   FitContentTrackSizing };

    /**
     * getBoxAlign produces these values from the box-align property, with BSTRETCH as its
     * fallback.
     */
    public enum BoxAlignment {
         /**
          * The 'stretch' property value
          */
         BSTRETCH,
         /**
          * The 'start' property value
          */
         BSTART,
         /**
          * The 'center' property value
          */
         BCENTER,
         /**
          * The 'end' property value
          */
         BEND,
         /**
          * The 'baseline' property value
          */
         BBASELINE
     };

    /**
     * getOverflow and getOverflowAlt only ever return OHIDDEN or OVISIBLE, so 'scroll', 'auto' and
     * the other modes all read as OVISIBLE.
     */
    public enum OverflowMode {
        /**
         * The 'visible' property value
         */
        OVISIBLE,
        /**
         * The 'hidden' property value
         */
        OHIDDEN,
        /**
         * The 'scroll' property value
         */
        OSCROLL,
        /**
         * The 'auto' property value
         */
        OAUTO,
        /**
         * The 'overlay' property value
         */
        OOVERLAY,
        /*
         *  The page-x property value
         */
        OPAGEDX,
        /*
         *  The page-y property value
         */
        OPAGEDY };

    /**
     * getBoxOrient produces these values. 'inline-axis', 'block-axis' and unknown values all come
     * out as HORIZONTAL.
     */
    public enum BoxOrientation {
        HORIZONTAL,
        VERTICAL }; // used by box-orient

    public enum FlexSizeType {
        /**
         * The main size or the preferred size defined by flex-basis.
         */
        MainOrPreferredSize,
        /**
         * The type of the CSS property min-width, min-height, etc.
         */
        MinSize,
        /**
         * The type of the CSS property max-width, max-height, etc.
         */
        MaxSize
    };

    /**
     * getFlexDirection produces these values and falls back to FlowRow when flex-direction is
     * unset or unrecognised. isFlexReverse and isFlexColumn test them.
     */
    public enum FlexDirection
    {
        /**
         * The 'row' property value
         */
        FlowRow,
        /**
         * The 'row-reverse' property value
         */
        FlowRowReverse,
        /**
         * The 'column' property value
         */
        FlowColumn,
        /**
         * The 'column-reverse' property value
         */
        FlowColumnReverse
    }; // used by flex-direction

    /**
     * getFlexWrap produces these values and falls back to FlexNoWrap.
     */
    public enum FlexWrap {
        /**
         * The 'nowrap' property value
         */
        FlexNoWrap,
        /**
         * The 'wrap' property value
         */
        FlexWrap,
        /**
         * The 'wrap-reverse' property value
         */
        FlexWrapReverse
    }; // used by flex-wrap

    /**
     * getWritingMode produces these values and falls back to TopToBottomWritingMode.
     * isHorizontalWritingMode returns true for the two vertical entries, and the main/cross size
     * getters depend on that.
     */
    public enum WritingMode {
        /**
         * The 'horizontal-tb' property value
         */
        TopToBottomWritingMode,
        /**
         * The 'horizontal-bt' property value
         */
        BottomToTopWritingMode,
        /**
         * The 'vertical-lr' property value
         */
        LeftToRightWritingMode,
        /**
         * The 'vertical-rl' property value
         */
        RightToLeftWritingMode
    }

    public enum TextDirection { LTR, RTL };

    /**
     * getFontSize uses this value as the parent font size when the owner has no parent, so an
     * unset root font-size resolves to 16.
     */
    public static final int DEFAULT_FONT_SIZE = 16;

    /**
     * hasPlaceholder tests stored declared values for this type. Only the class of the object
     * matters, not its content.
     */
    public static class PlaceholderMarker {} // marker value in declared values
    public static final int MAX_CACHE_SIZE = 250;

    /**
     * This flag is static, so setting it changes toString output for every CssStyle instance at
     * once. getDeclaredCss is not affected.
     */
    public static boolean skipInherited = false; // toString() leaves inherited values out
    /**
     * Declared values are read only by getDeclaredValue, getDeclaredCss, hasPlaceholder and
     * compareTo. getRawValue never looks here, so they take no part in value resolution.
     */
    HashMap<String, Object> declaredValues;
    /**
     * getRawValue consults this map first, so a key here shadows the same key in inheritedValues.
     */
    HashMap<String, Object> specifiedValues;
    /**
     * getRawValue consults this map only when specifiedValues lacks the key. toString writes it
     * first so that specified entries overwrite it.
     */
    HashMap<String, Object> inheritedValues;
    /**
     * Parent walks reach the enclosing style through this element. While it is null those walks
     * stop, but getLength's warning path, getLineHeight, isDirectionRtl and getSelfAlignment
     * dereference it directly.
     */
    private BaseElement owner;
    /**
     * This static counter goes up once per constructor call, and copyForInheritance counts too
     * because it constructs a new style.
     */
    public static int instanceCount = 0;
    public static int cloneCount = 0;
    /**
     * When both compared styles carry an identifier, compareTo decides from the identifiers alone
     * and ignores the three maps.
     */
    public String identifier;
    public CssStyle() {
        instanceCount++;
    }

    /**
     * With both identifiers present, a length difference returns 1, and equal lengths fall through
     * to String.compareTo, which may be negative. Otherwise the result is 0 for matching maps and
     * 1 for any difference, so only the zero result is meaningful.
     */
    @Override
    public int compareTo(CssStyle o) {
        if (identifier != null &&  o.identifier != null) {
            if (identifier.length() != o.identifier.length())
                return 1;
            return identifier.compareTo(o.identifier);
        }
        // A map that is null on one side and present on the other counts as a difference. After
        // these three checks each map is either null on both sides or present on both.
        if ((declaredValues == null && o.declaredValues != null) || (declaredValues != null && o.declaredValues == null))
            return 1;
        if ((specifiedValues == null && o.specifiedValues != null) || (specifiedValues != null && o.specifiedValues == null))
            return 1;
        if ((inheritedValues == null && o.inheritedValues != null) || (inheritedValues != null && o.inheritedValues == null))
            return 1;
        // The checks above make o's matching map non-null here, so calling size on it cannot fail.
        if (declaredValues != null && declaredValues.size() != o.declaredValues.size())
            return 1;
        if (specifiedValues != null && specifiedValues.size() != o.specifiedValues.size())
            return 1;
        if (inheritedValues != null && inheritedValues.size() != o.inheritedValues.size())
            return 1;

        // Sizes are already equal, so a key missing from o gives null from get, fails equals, and
        // makes the method return 1.
        if (declaredValues != null) {
            for (String k : declaredValues.keySet())
                if (!declaredValues.get(k).equals(o.declaredValues.get(k)))
                    return 1;
        }
        if (specifiedValues != null) {
            for (String k : specifiedValues.keySet())
                if (!specifiedValues.get(k).equals(o.specifiedValues.get(k)))
                    return 1;
        }
        if (inheritedValues != null) {
            for (String k : inheritedValues.keySet())
                if (!inheritedValues.get(k).equals(o.inheritedValues.get(k)))
                    return 1;
        }
        return 0;
    }

    public void setOwner(BaseElement owner) {
        this.owner = owner;
    }

    /**
     * Builds a fresh style from shallow clones of the specified and inherited maps, so the value
     * objects are shared with this style. Declared values, owner and identifier do not carry over,
     * which leaves the copy with no parent to walk until setOwner is called.
     */
    public CssStyle copyForInheritance(boolean doNotCopyBorders) { // shallow copy
        CssStyle r = new CssStyle();
        if (specifiedValues != null) {
            r.specifiedValues = (HashMap<String,Object>)specifiedValues.clone();
            // display, float and clear are dropped from the copy so that it does not carry these
            // box-level settings.
            r.specifiedValues.remove("display");
            r.specifiedValues.remove("float");
            r.specifiedValues.remove("clear");
            // This removes every key that contains "border" anywhere. For example, both
            // "border-top-width" and "border-collapse" go. The iterator's remove is used because
            // removing through the map during iteration would throw
            // ConcurrentModificationException.
            if (doNotCopyBorders) {
                Iterator<String> kci = r.specifiedValues.keySet().iterator();
                while (kci.hasNext()) {
                    String key = kci.next();
                    if (key.indexOf("border") >= 0)
                        kci.remove();
                }
            }
        }
        if (inheritedValues != null) {
            r.inheritedValues = (HashMap<String,Object>)inheritedValues.clone();
            r.inheritedValues.remove("display");
            r.inheritedValues.remove("float");
            r.inheritedValues.remove("clear");
            if (doNotCopyBorders) {
                Iterator<String> kci = r.inheritedValues.keySet().iterator();
                while (kci.hasNext()) {
                    String key = kci.next();
                    if (key.indexOf("border") >= 0)
                        kci.remove();
                }
            }
        }

        return r;
    }

    @Override
    public boolean equals(Object o) {
        // Two styles are equal only when compareTo returns exactly 0, so non-CssStyle arguments
        // and null are always unequal.
        if (o instanceof CssStyle)
            return 0 == compareTo((CssStyle)o);
        return false;
    }

    // sets inherited css values
    public void setInheritedValues(HashMap<String, Object> mh) {
        // A null or empty map is ignored and any earlier map stays. A non-empty map is kept by
        // reference, so later changes the caller makes to it show through.
        if (mh == null || mh.isEmpty())
            return;
        inheritedValues = mh;
    }

    /**
     * This follows the same rule as setInheritedValues: null or empty input keeps the current map,
     * and any other map is stored as is.
     */
    public void setSpecifiedValues(HashMap<String, Object> mh) {
        if (mh == null || mh.isEmpty()) {
            return;
        }
        this.specifiedValues = mh;
    }


    /**
     * The map is raw-typed and stored by reference. Null or empty input leaves the previous
     * declared values in place.
     */
    public void setDeclaredValues(HashMap csp) {
        if (csp == null || csp.isEmpty()) {
            return;
        }
        declaredValues = csp;
    }

    /**
     * Returns the live map, or null if none was ever set, so callers that change it change this
     * style.
     */
    public HashMap getDeclaredValues() {
        return declaredValues;
    }

    /**
     * This is true only when the declared entry for the key is a PlaceholderMarker. Specified and
     * inherited values are not checked.
     */
    public boolean hasPlaceholder(String key) {
        if (declaredValues != null) {
            Object marker = declaredValues.get(key);
            if (marker != null && marker instanceof PlaceholderMarker)
                return true;
        }
        return false;
    }

    /**
     * Whether a property inherits comes entirely from CssProperty's table for that name.
     */
    private static boolean isInheritedProperty(String key) {
        return CssProperty.forName(key).isInherited();
    }

    /**
     * Reads only the declared map and returns the stored object's toString, or null when the key
     * or the map is absent.
     */
    public String getDeclaredValue(String key) {
        if (declaredValues != null) {
            Object v = declaredValues.get(key);
            if (v != null)
                return v.toString();
        }
        return null;
    }

    /**
     * Specified wins over inherited, and no parent walk happens here. A stored "inherit" keyword
     * is returned as it is for the callers to handle.
     */
    public Object getRawValue(String key) {
        Object val = null;
        if (specifiedValues != null) {
            val = specifiedValues.get(key);
        }

        if (val == null && inheritedValues != null) {
            val = inheritedValues.get(key);
        }
        return val;
    }

    /**
     * The specified map is created on first write, so a style built empty can still take values.
     */
    public void setSpecifiedValue(String key, CssKeyword value) {
        if (specifiedValues == null) {
            specifiedValues = new HashMap<String,Object>();
        }
        specifiedValues.put(key, value);
    }

    /**
     * Clears the key from both resolution maps. Declared values are untouched, so getDeclaredCss
     * still lists the key.
     */
    public void removeValue(String key) {
        if (specifiedValues != null)
            specifiedValues.remove(key);
        if (inheritedValues != null)
            inheritedValues.remove(key);
        return;
    }

        @Override
        public String toString() {
            // Inherited entries are added first so that specified entries with the same key
            // overwrite them in the output.
            HashMap all = new HashMap();
            if (!skipInherited && inheritedValues != null)
                all.putAll(inheritedValues);
            if (specifiedValues != null)
                all.putAll(specifiedValues);
            StringBuilder sb = new StringBuilder();
            appendCss(all, sb);
            return sb.toString().trim();
        }

        /**
         * Only declared values are written, in the same sorted format as toString.
         */
        public String getDeclaredCss() {
            HashMap all = new HashMap();
            if (declaredValues != null)
                all.putAll(declaredValues);
            StringBuilder sb = new StringBuilder();
            appendCss(all, sb);
            return sb.toString().trim();
        }

        /**
         * Keys are sorted so that the output is stable whatever order the HashMap holds them in.
         * Each entry becomes "key: value; ".
         */
        private void appendCss(HashMap all, StringBuilder sb) {
            List<String> sorted = new ArrayList(all.keySet());
            Collections.sort(sorted);
            for (String key : sorted) {
                Object value = all.get(key);
                // A key mapped to null is still written, with the literal text null.
                if (value == null)
                    sb.append(key).append(": null; ");
                else if (value == CssKeyword.INHERIT) {
                    // inherit values are not written
                }
                else {
                    // A file URL is cut to its last path segment. For example, "file:/a/b/img.png"
                    // gives index 4 for the last slash and becomes ".../img.png". A value with no
                    // separator after position 0 is left whole.
                    if (value != null && value.toString().startsWith("file:")) {
                        String nv = value.toString();
                        int i = Math.max(nv.lastIndexOf("/"), nv.lastIndexOf('\\'));
                        if (i > 0) {
                            nv = "..." + nv.substring(i);
                            value = nv;
                        }
                    }
                    sb.append(key).append(": ");
                    // Array values are escaped one by one and joined with ", ", for example
                    // {"Arial", "serif"} gives "Arial, serif; ".
                    if (value instanceof String[]) {
                        String sv[] = (String[])value;
                        for (int i = 0; i < sv.length; i++) {
                            sb.append(CssParser.escapeCssString(sv[i]));
                            if (i < sv.length -1)
                                sb.append(", ");
                        }
                        sb.append("; ");
                    }
                    else if (value instanceof Color) {
                        Color color = (Color) value;
                        if (color.getAlpha() < 255) {
                            sb.append("rgba(" +
                                             color.getRed() +"," +
                                             color.getGreen() +"," +
                                             color.getBlue() +"," +
                                             color.getAlpha() +
                                             "); ");
                        }
                        else {
                            sb.append("rgb(" +
                                             color.getRed() +"," +
                                             color.getGreen() +"," +
                                             color.getBlue() +
                                             "); ");
                        }
                    }
                    else
                        sb.append(CssParser.escapeCssString(value.toString())).append("; ");
                }
            }
        }

    /**
     * This is resolution with inheritance and a null fallback. The typed getters below build on
     * it.
     */
    public Object getValue(String propertyName) {
        return getValueOrDefault(propertyName, null);
    }

    /**
     * Looks the key up in the own maps first. If nothing is found, border properties may come from
     * block-like ancestors, and inherited properties or "inherit" values come from the parent
     * style. Otherwise defaultValue is returned.
     */
    public Object getValueOrDefault(String propertyName, Object defaultValue) {
        Object r = getRawValue(propertyName);
        // The test compares text, so both the keyword and a plain string "inherit" trigger the
        // parent lookup.
        boolean shouldInherit = r != null && r.toString().equals("inherit");
        if (r != null && !shouldInherit)
            return r;
        if (r == null) {
            BaseElement successor = owner;
            // This applies only to names that start with "border" and have no own value. When the
            // owner's display is null or one of the inline kinds, and the parent's is too, the
            // parent style is asked with the same default.
            if (propertyName.indexOf("border") == 0) {
                if (owner != null && owner.getParent() != null && isParentBlockLike() && owner.getParent().getStyle().isParentBlockLike()) {
                    owner = successor;
                    r = owner.getParent().getStyle().getValueOrDefault(propertyName, defaultValue);
                    owner = successor;
                    return r == null ? defaultValue : r;
                }
            }
            owner = successor;
        }
        // Inheritance here needs an owner with a parent. A missing owner or a root element falls
        // straight to defaultValue.
        if (owner != null && owner.getParent() != null && (isInheritedProperty(propertyName) || shouldInherit))
        {
            // An element that reports itself as its own parent would recurse without end, so it
            // gets the default.
            if (owner != null && owner == owner.getParent())
                return defaultValue;
            // Text blocks never take text-align from their parent through this path.
            if (owner instanceof TextBlockElement && "text-align".equals(propertyName)) {
                return defaultValue;
            }
            // The parent is queried with a null default, not with this call's default. A chain
            // that finds nothing therefore returns null rather than defaultValue.
            Object value = owner.getParent().getStyle().getValue(propertyName);
            // A relative font-size taken from the parent is rejected in favour of the default, and
            // getFontSize does the scaling itself. The name test compares references, so it
            // matches the literal "font-size".
            if (value instanceof CssLength) {
                if (propertyName == "font-size") {
                    if (((CssLength) value).isRelative()) {
                        return defaultValue;
                    }
                }
            }
            return value;
        }

        return defaultValue;
    }

    /**
     * Returns the resolved value as a CssValue. Values of other types are converted through
     * CssKeyword.valueOf on their text. A value that still reads "inherit" is resolved again from
     * the parent.
     */
    public CssValue getCssValue(String propertyName) {
        Object v = getValue(propertyName);
        if (v == null)
            return null;
        if (!(v instanceof CssValue)) {
            v = CssKeyword.valueOf(v.toString());
        }

        boolean shouldInherit = v != null && v.toString().equals("inherit");
        if (v != null && !shouldInherit)
            return (CssValue)v;


        // This is reached only when the value reads "inherit". With no parent, or for a
        // non-inherited property, the result is null.
        if (owner != null && owner.getParent() != null && (isInheritedProperty(propertyName) || shouldInherit)) {
            return owner.getParent().getStyle().getCssValue(propertyName);
        }

        return null;
    }

    /**
     * Gives the resolved value as a keyword. A String is converted by name, and any other type is
     * logged and answered with NONE, not null.
     */
    public CssKeyword getCssName(String propertyName) {
        Object r = getValue(propertyName);
        if (r == null)
            return null;
        if (r instanceof CssKeyword) {
            return (CssKeyword)r;
        }

        if (r instanceof String) {
            return CssKeyword.valueOf((String)r);
        }
        else
            log(256, "ERROR: returned not CSSName for " + propertyName);
        return CssKeyword.NONE;
    }

    /**
     * Reads only the own maps, without parent inheritance, and swaps null or "undefined" for the
     * caller's default.
     */
    public String getRawStringOr(String propertyName, String defaultValue) {
        Object v = getRawValue(propertyName);
        if (v == null || v == "undefined")
            return defaultValue;
        return v.toString();
    }

    /**
     * This is the same as getRawStringOr but resolves through getValue, so inherited and "inherit"
     * values come from parent styles.
     */
    public String getStringOr(String propertyName, String defaultValue) {
        Object v = getValue(propertyName);
        if (v == null || v == "undefined")
            return defaultValue;
        return v.toString();
    }

    /**
     * An unset length becomes a fixed length built from the int. For example, getFlexShrink with
     * no flex-shrink gives CssLength.fromInt(1).
     */
    public CssLength getLengthOr(String key, int defaultValue) {
        CssLength n = getLength(key);
        if (n == CssLength.UNDEFINED)
            n = CssLength.fromInt(defaultValue);
        return n;
    }

    /**
     * Converts the resolved value: null gives UNDEFINED, an Integer gives a Fixed length, and a
     * CssLength is returned unchanged.
     */
    public CssLength getLength(String key) {
        Object r = getValue(key);
        if (r  == null)
            return CssLength.UNDEFINED;
        if (r instanceof Integer)
            return CssLength.of(CssLength.Kind.Fixed, (Integer)r);
        if (r instanceof CssLength)
            return (CssLength)r;

        // Only normal, max-content and auto map to special lengths. Other keywords fall through to
        // the warning.
        if (r instanceof CssKeyword) {
            if (CssKeyword.NORMAL == r)
                return CssLength.NORMAL;
            if (CssKeyword.MAX_CONTENT == r)
                return CssLength.MAX_CONTENT;
            if (CssKeyword.AUTO == r)
                return CssLength.AUTO;
        }
        // This warning path reads the owner's document, so it needs an owner to be set.
        owner.getDocument().getLogger().log((short) 256,   "WARNING: unexpected CSS value " + r.toString() + " for " + key);
        return CssLength.UNDEFINED;
    }

    /**
     * Reads only the own maps and never inherits. A missing key gives null rather than UNDEFINED,
     * which getFontSize relies on to detect an unset font-size.
     */
    public CssLength getRawLength(String key) {
        Object r = getRawValue(key);
        if (r  == null)
            return null;
        if (r instanceof Integer)
            return CssLength.of(CssLength.Kind.Fixed, (Integer)r);
        if (r instanceof CssLength)
            return (CssLength)r;

        owner.getDocument().getLogger().log((short) 256,  "ERROR: returned not CSSName for " + key);
        return null;
    }

    /**
     * Missing or unrecognised values give 0, so callers cannot tell an unset value from an
     * explicit zero.
     */
    public int getRawInt(String key) {
        Object r = getRawValue(key);
        if (r  == null)
            return 0;
        if (r instanceof Integer)
            return (Integer)r;
        if (r instanceof CssLength)
            return ((CssLength)r).intValue();
        return 0;
    }

    /**
     * Resolves with inheritance. When that yields null, which happens if a parent chain returned
     * null, it asks the parent again when the property inherits or when inheritableForced is set.
     */
    public RgbColor getColor(String colorKey, RgbColor defaultColorValue, boolean inheritableForced) {
        Object r = getValueOrDefault(colorKey, defaultColorValue);
        if (r  == null) {
            if (owner != null && owner.getParent() != null && (isInheritedProperty(colorKey) || inheritableForced)) {
                return owner.getParent().getStyle().getColor(colorKey, defaultColorValue, inheritableForced);
            }
            return defaultColorValue;
        }

        if (r instanceof  RgbColor)
            return (RgbColor)r;

        // AWT colours are copied into RgbColor with their alpha kept.
        if (r instanceof Color) {
            Color cssColor = (Color)r;
            return new RgbColor(cssColor.getRed(), cssColor.getGreen(), cssColor.getBlue(), cssColor.getAlpha());
        }

        // "transparent" becomes fully transparent black, matched without regard to case. "none"
        // and any other text give the caller's default.
        if ("transparent".equalsIgnoreCase(r.toString()))
            return new RgbColor(0, 0, 0, 0);
        if ("none".equalsIgnoreCase(r.toString()))
            return defaultColorValue;

        return defaultColorValue;
    }

    /**
     * This is the same conversion as getColor, but a null result goes straight to the default with
     * no second parent walk.
     */
    public RgbColor getColorOr(String colorKey, RgbColor defaultColorValue) {
        Object r = getValueOrDefault(colorKey, defaultColorValue);
        if (r  == null)
            return defaultColorValue;

        if (r instanceof  RgbColor)
            return (RgbColor)r;

        if (r instanceof Color) {
            Color cssColor = (Color)r;
            return new RgbColor(cssColor.getRed(), cssColor.getGreen(), cssColor.getBlue(), cssColor.getAlpha());
        }

        if ("transparent".equalsIgnoreCase(r.toString()))
            return new RgbColor(0, 0, 0, 0);
        if ("none".equalsIgnoreCase(r.toString()))
            return defaultColorValue;

        return defaultColorValue;
    }

    /**
     * Reads the own maps only. When the colour is missing and both this style and the parent's
     * count as block-like under isParentBlockLike, the parent's raw colour is used. Otherwise the
     * default is returned.
     */
    public RgbColor getRawColor(String colorKey, RgbColor defaultColorValue) {
        Object r = getRawValue(colorKey);
        if (r  == null) {
            BaseElement successor = owner;
            if (owner != null && owner.getParent() != null && isParentBlockLike() && owner.getParent().getStyle().isParentBlockLike()) {
                owner = successor;
                r = owner.getParent().getStyle().getRawColor(colorKey, defaultColorValue);
                owner = successor;
                return r == null ? defaultColorValue : (RgbColor) r;
            }
            owner = successor;
            return defaultColorValue;
        }

        if (r instanceof RgbColor)
            return (RgbColor)r;

        if (r instanceof Color) {
            Color cssColor = (Color)r;
            return new RgbColor(cssColor.getRed(), cssColor.getGreen(), cssColor.getBlue(), cssColor.getAlpha());
        }

        if ("transparent".equalsIgnoreCase(r.toString()))
            return new RgbColor(0, 0, 0, 0);
        // Unlike getColor and getColorOr, "none" gives null here instead of the default.
        if ("none".equalsIgnoreCase(r.toString()))
            return null;

        return defaultColorValue;
    }

    /**
     * Returns a String or keyword as a one-element array and a String[] as the stored array
     * itself. Other types give null, and "inherit" or inherited properties defer to the parent.
     */
    public String[] getStringArray(String propertyName) {
        Object v= getRawValue(propertyName);
        boolean shouldInherit = v != null && v.toString().equals("inherit");
        if (v != null && !shouldInherit) {
            if (v instanceof String)
                return new String[]{(String)v};
            if (v instanceof CssKeyword || v instanceof CssString)
                return new String[]{v.toString()};
            if (v instanceof String[])
                return (String[])v;
            return null;
        }
        if (owner != null && owner.getParent() != null && (isInheritedProperty(propertyName) || shouldInherit)) {
            return owner.getParent().getStyle().getStringArray(propertyName);
        }
        return null;
    }

    /**
     * Relative and percentage lengths cannot become pixels here, so they give the default. For
     * example, 50% of width returns defaultValue, while a fixed 12 returns 12.
     */
    public int getIntOr(String propertyName, int defaultValue) {
        Object v = getValue(propertyName);
        if (v == null || v == CssLength.UNDEFINED)
            return defaultValue;
        if (v instanceof Integer)
            return (Integer)v;
        if (v instanceof CssLength) {
            CssLength cl = (CssLength)v;
            if (cl.isRelative() || cl.isPercent()) {
                return defaultValue;
            }
            return cl.intValue();
        }
        return defaultValue;
    }

    /**
     * This accepts more numeric types than getIntOr. Percentages pass through as their float
     * value, and only relative lengths fall back to the default.
     */
    public float getFloatOr(String propertyName, float defaultValue) {
        Object v = getValue(propertyName);
        if (v == null || v == CssLength.UNDEFINED)
            return defaultValue;
        if (v instanceof Integer)
            return (Integer)v;
        if (v instanceof Float)
            return (Float)v;
        if (v instanceof Double)
            return ((Double)v).floatValue();
        if (v instanceof CssNumber)
            return (float)((CssNumber)v).doubleValue();
        if (v instanceof CssLength) {
            CssLength cl = (CssLength)v;
            if (cl.isRelative()) {
                return defaultValue;
            }
            return cl.floatValue();
        }
        return defaultValue;
    }


    /**
     * Computes line height in the owner's units from its font size. An unset value uses the font's
     * ascent plus descent, or 1.2 times the font size when no font is loaded. The 'normal' keyword
     * also uses 1.2 times.
     */
    public float getLineHeight() {
        float fontSize = owner.getFontSize();
        // For example, a font size of 16 gives a fallback of 19.2.
        float defaultDeterminedLineHeight = fontSize * (float)1.2;

        CssLength lineHeight = getLength("line-height");
        if (lineHeight == null || lineHeight == CssLength.UNDEFINED)
        {
            if (owner == null)
                return defaultDeterminedLineHeight;
            BaseElement successor = owner;
            FontHolder f;
            f = owner.getFontHolder();
            owner = successor;

            // When a font is available, its max ascent plus max descent replaces the 1.2
            // multiplier.
            if (f == null || f.getFont() == null)
                return defaultDeterminedLineHeight;
            else
                return f.getFont().getMaxAscent() + f.getFont().getMaxDescent();
        }

        if (lineHeight == CssLength.NORMAL)
            return fontSize * (float)1.2;

        // Percent and relative values both scale by the font size. For example, a relative 1.5 at
        // font size 20 gives 30, while an absolute length is returned as it stands.
        if (lineHeight.isPercent())
            return lineHeight.floatValue() * fontSize;
        else if (lineHeight.isRelative())
            return lineHeight.floatValue() * fontSize;
        else
            return lineHeight.floatValue();
    }

    /**
     * The parent's size comes from the parent element, or DEFAULT_FONT_SIZE for a root or
     * ownerless style. An own font-size then scales or replaces it.
     */
    public float getFontSize() {
        final float defaultValue = DEFAULT_FONT_SIZE;
        float parentFontSize = defaultValue;
        BaseElement successor = owner;
        if (owner != null && owner.getParent() != null) {
            parentFontSize = owner.getParent().getFontSize();
        }
        owner = successor;
        // Only this style's own maps are read. An unset font-size simply takes the parent's
        // computed size.
        CssLength fontSizeValue = getRawLength("font-size");
        if (fontSizeValue == null)
            return parentFontSize;
        float r;
        // For example, with a parent size of 20, a relative value of 1.5 gives 30, root-relative
        // values scale the owner's root font size, and a fixed 12 stays 12.
        if (fontSizeValue.isPercent()) // relative to parent
            r = fontSizeValue.floatValue() * parentFontSize;
        else if (fontSizeValue.isRootRelative())
            r = fontSizeValue.floatValue() * owner.getRootFontSize();
        else if (fontSizeValue.isRelative()) // relative to parent
            r = fontSizeValue.floatValue() * parentFontSize;
        else
            r = fontSizeValue.floatValue();
        return r;
    }

    /**
     * Maps border styles to codes: dotted gives 1, dashed gives 2, double gives -1, and anything
     * else or unset gives 0. The match ignores case.
     */
    protected int getBorderStyleType(String propertyName) {
        String s = getStringOr(propertyName, null);
        if (s != null) {
            if ("dotted".equalsIgnoreCase(s))
                return 1;
            else if ("dashed".equalsIgnoreCase(s))
                return 2;
            else if ("double".equalsIgnoreCase(s))
                return -1;
        }
        return 0;
    }

    // --- aux methods

    public boolean isFloating() {
        // left, right, inline-start and inline-end all count as floating. Any other value, or
        // none, does not.
        CssValue cssFloat = getCssValue("float");
        if (cssFloat == CssKeyword.LEFT ||
                cssFloat == CssKeyword.RIGHT)
            return true;
        if (cssFloat == CssKeyword.INLINE_START)
            return true;
        if (cssFloat == CssKeyword.INLINE_END)
            return true;
        return false;
    }

    /**
     * absolute, fixed and sticky positions count as out of flow, and relative or static do not.
     */
    public boolean isOutOfFlow() {
        CssValue position = getCssValue("position");
        if (position == CssKeyword.ABSOLUTE ||
                position == CssKeyword.FIXED ||
                position == CssKeyword.STICKY)
            return true;
        return false;
    }

    /**
     * The document's RTL support switch overrides the direction property entirely.
     */
    public boolean isDirectionRtl() {
        if (!owner.getDocument().isRtlSupported())
            return false;
        CssValue direction = getCssValue("direction");
        if (direction == CssKeyword.RTL)
            return true;
        return false;
    }

    public boolean isPositionRelative() {
        CssValue position = getCssValue("position");
        if (position == CssKeyword.RELATIVE)
            return true;
        return false;
    }

    public CssValue getAlign() {
        return getCssValue("align");
    }

    public boolean isTextAlignCenter() {
        return getCssValue("text-align") == CssKeyword.CENTER;
    }

    public boolean isTextAlignRight() {
        return getCssValue("text-align") == CssKeyword.RIGHT;
    }

    public boolean isRightToLeft() {
        return isDirectionRtl();
    }

    /**
     * Returns true for an owner with no display and for the inline, inline-block, inline-table and
     * inline-flex kinds. The border and raw colour lookups require this of both the child and the
     * parent before borrowing from the parent.
     */
    protected boolean isParentBlockLike() {
        if (owner == null)
            return false;
        CssKeyword display = owner.getDisplay();
        return display == null || display == CssKeyword.INLINE_BLOCK || display == CssKeyword.INLINE_TABLE ||
                display == CssKeyword.INLINE_FLEX || display == CssKeyword.INLINE;
    }

    /**
     * Both reverse flex directions count, whether row or column.
     */
    public boolean isFlexReverse() {
        return getFlexDirection() == FlexDirection.FlowRowReverse ||
               getFlexDirection() == FlexDirection.FlowColumnReverse;
    }

    public CssLength getHeight() {
        return getLength("height");
    }

    public CssLength getWidth() {
        return getLength("width");
    }

    /**
     * getDefaultItemPosition is always ItemPositionAuto, so this always takes align-items from the
     * owner's parent style, mapping 'normal' to normalValueBehaviour. It needs an owner with a
     * parent.
     */
    public ItemAlignment getSelfAlignment(CssStyle parentStyle, ItemAlignment normalValueBehaviour)
    {
        ItemAlignment align;
        if (getDefaultItemPosition() == ItemAlignment.ItemPositionAuto)
            align = owner.getParent().getStyle().resolveAlignmentWithDefault(normalValueBehaviour);
        else
            align = resolveAlignment(getAlignSelf(), normalValueBehaviour);
        return align;
    }

    /**
     * Only 'normal' is replaced. Every other alignment passes through unchanged.
     */
    private ItemAlignment resolveAlignment(ItemAlignment align, ItemAlignment normalValueBehaviour)
    {
        if (align == ItemAlignment.ItemPositionNormal)
            align = normalValueBehaviour;
        return align;
    }

    private ItemAlignment resolveAlignmentWithDefault(ItemAlignment normalValueBehaviour)
    {
        return resolveAlignment(getAlignItems(), normalValueBehaviour);
    }

    /**
     * A missing align-self reads as "auto". The text is lowercased before parsing, so "CENTER"
     * matches too.
     */
    public ItemAlignment getAlignSelf()
    {
        return parseItemPosition(getStringOr("align-self", "auto").toLowerCase());
    }

    /**
     * A missing align-items reads as "normal", which resolveAlignment later swaps for the caller's
     * behaviour.
     */
    public ItemAlignment getAlignItems()
    {
        return parseItemPosition(getStringOr("align-items", "normal").toLowerCase());
    }

    public ItemAlignment getAlignContent()
    {
        return parseItemPosition(getStringOr("align-content", "normal").toLowerCase());
    }

    /**
     * Any flex-basis other than auto counts as fixed. Otherwise the first non-auto of width and
     * min-width decides, and only a percentage returns true. For example, width 50% gives true,
     * while width 200 gives false.
     */
    public boolean hasFixedSize()
    {
        if (!getFlexBasis().isAuto())
            return true;
        CssLength length;
        length = getLength("width");
        if (!length.isAuto())
            return length.isPercent();
        length = getLength("min-width");
        if (!length.isAuto())
            return length.isPercent();
        return false;
    }

    /**
     * Both "baseline" and "first baseline" map to ItemPositionBaseline, and unknown text maps to
     * ItemPositionAuto.
     */
    private ItemAlignment parseItemPosition(String position)
    {
        ItemAlignment align;
        if ("auto".equals(position))
            align =  ItemAlignment.ItemPositionAuto;
        else if ("normal".equals(position))
            align =  ItemAlignment.ItemPositionNormal;
        else if ("stretch".equals(position))
            align =  ItemAlignment.ItemPositionStretch;
        else if ("first baseline".equals(position))
            align =  ItemAlignment.ItemPositionBaseline;
        else if ("last baseline".equals(position))
            align =  ItemAlignment.ItemPositionLastBaseline;
        else if ("center".equals(position))
            align = ItemAlignment.ItemPositionCenter;
        else if ("start".equals(position))
            align =  ItemAlignment.ItemPositionStart;
        else if ("end".equals(position))
            align =  ItemAlignment.ItemPositionEnd;
          else if ("self-start".equals(position))
            align =  ItemAlignment.ItemPositionSelfStart;
        else if ("self-end".equals(position))
            align =  ItemAlignment.ItemPositionSelfEnd;
        else if ("flex-start".equals(position))
            align =  ItemAlignment.ItemPositionFlexStart;
        else if ("flex-end".equals(position))
            align =  ItemAlignment.ItemPositionFlexEnd;
        else if ("left".equals(position))
            align =  ItemAlignment.ItemPositionLeft;
        else if ("right".equals(position))
            align =  ItemAlignment.ItemPositionRight;
        else if ("space-around".equals(position))
            align =  ItemAlignment.ItemPositionSpaceAround;
        else if ("space-between".equals(position))
            align =  ItemAlignment.ItemPositionSpaceBetween;
        else if ("space-evenly".equals(position))
            align =  ItemAlignment.ItemPositionSpaceEvenly;
        else if ("baseline".equals(position))
            align =  ItemAlignment.ItemPositionBaseline;
        else
            align =  ItemAlignment.ItemPositionAuto;
        return align;
    }

    /**
     * This is a constant, which makes getSelfAlignment always use the parent's align-items.
     */
    private ItemAlignment getDefaultItemPosition()
    {
        return ItemAlignment.ItemPositionAuto;
    }

    /**
     * These getters resolve through getLength, so an unset value gives UNDEFINED and inherited
     * properties come from the parent.
     */
    public CssLength getMaxWidth() {return getLength("max-width");}
    public CssLength getMaxHeight() {return getLength("max-height");}
    public CssLength getMinHeight() {return getLength("min-height");}
    public CssLength getMinWidth() {return getLength("min-width");}

    public CssLength getMarginTop() {return getLength("margin-top");}
    public CssLength getMarginLeft() {return getLength("margin-left");}
    public CssLength getMarginBottom() {return getLength("margin-bottom");}
    public CssLength getMarginRight() {return getLength("margin-right");}
    public CssLength getMarginLeftValue() {return getLength("margin-left");}
    public CssLength getMarginRightValue() {return getLength("margin-right");}

    /**
     * In the default horizontal-tb mode isVertical returns true, so the main size is width. In the
     * vertical-lr or vertical-rl modes it is height. The five getters below follow the same
     * switch.
     */
    public CssLength getMainSize() {
        return isVertical() ? getWidth() : getHeight();
    }

    public CssLength getCrossSize() {
        return isVertical() ? getHeight() : getWidth();
    }

    public CssLength getMinMainSize() {
        return isVertical() ? getMinWidth() : getMinHeight();
    }

    public CssLength getMaxMainSize() {
        return isVertical() ? getMaxWidth() : getMaxHeight();
    }

    public CssLength getMinCrossSize() {
        return isVertical() ? getMinHeight() : getMinWidth();
    }

    public CssLength getMaxCrossSize() {
        return isVertical() ? getMaxHeight() : getMaxWidth();
    }

    /**
     * Unset or unrecognised writing-mode values give TopToBottomWritingMode.
     */
    public WritingMode getWritingMode()
    {
        CssValue writingMode = getCssValue("writing-mode");
        if (writingMode == CssKeyword.HORIZONTAL_TB)
            return WritingMode.TopToBottomWritingMode;
        if (writingMode == CssKeyword.HORIZONTAL_BT)
            return WritingMode.BottomToTopWritingMode;
        if (writingMode == CssKeyword.VERTICAL_LR)
            return WritingMode.LeftToRightWritingMode;
        if (writingMode == CssKeyword.VERTICAL_RL)
            return WritingMode.RightToLeftWritingMode;
       return WritingMode.TopToBottomWritingMode;
    }

    /**
     * justify-content keywords map one to one. Anything else, including unset, gives
     * ContentPositionNormal.
     */
    public ContentAlignment getContentAlignment()
    {
        CssValue justifyContent = getCssValue("justify-content");
        if (justifyContent == CssKeyword.CENTER)
            return ContentAlignment.ContentPositionCenter;
        if (justifyContent == CssKeyword.START)
            return ContentAlignment.ContentPositionStart;
        if (justifyContent == CssKeyword.END)
            return ContentAlignment.ContentPositionEnd;
        if (justifyContent == CssKeyword.LEFT)
            return ContentAlignment.ContentPositionLeft;
        if (justifyContent == CssKeyword.RIGHT)
            return ContentAlignment.ContentPositionRight;
        if (justifyContent == CssKeyword.FLEX_START)
            return ContentAlignment.ContentPositionFlexStart;
        if (justifyContent == CssKeyword.FLEX_END)
            return ContentAlignment.ContentPositionFlexEnd;
        if (justifyContent == CssKeyword.STRETCH)
            return ContentAlignment.ContentDistributionStretch;
        if (justifyContent == CssKeyword.SPACE_BETWEEN)
            return ContentAlignment.ContentDistributionSpaceBetween;
        if (justifyContent == CssKeyword.SPACE_AROUND)
            return ContentAlignment.ContentDistributionSpaceAround;
        if (justifyContent == CssKeyword.SPACE_EVENLY)
            return ContentAlignment.ContentDistributionSpaceEvenly;
        return ContentAlignment.ContentPositionNormal;
    }

    public CssLength getFlexBasis() {
        return getLength("flex-basis");
    }

    public FlexWrap getFlexWrap() {
        CssValue wrap = getCssValue("flex-wrap");
        if (wrap == CssKeyword.NOWRAP)
            return FlexWrap.FlexNoWrap;
        if (wrap == CssKeyword.WRAP)
            return FlexWrap.FlexWrap;
        if (wrap == CssKeyword.WRAP_REVERSE)
            return FlexWrap.FlexWrapReverse;
        return FlexWrap.FlexNoWrap;
    }

    public FlexDirection getFlexDirection() {
        CssValue direction = getCssValue("flex-direction");
        if (direction == CssKeyword.ROW)
            return FlexDirection.FlowRow;
        if (direction == CssKeyword.ROW_REVERSE)
            return FlexDirection.FlowRowReverse;
        if (direction == CssKeyword.COLUMN)
            return FlexDirection.FlowColumn;
        if (direction == CssKeyword.COLUMN_REVERSE)
            return FlexDirection.FlowColumnReverse;
        return FlexDirection.FlowRow;
    }

    public boolean isFlexColumn() {
        FlexDirection direction = getFlexDirection();
        return direction == FlexDirection.FlowColumn || direction == FlexDirection.FlowColumnReverse;
    }

    public CssLength getFlexGrow() { return getLength("flex-grow");}
    /**
     * Unlike flex-grow, an unset flex-shrink resolves to a fixed length of 1 instead of UNDEFINED.
     */
    public CssLength getFlexShrink() { return getLengthOr("flex-shrink", 1);}

    /**
     * Only the exact text "hidden" selects OHIDDEN. The test is case-sensitive.
     */
    public OverflowMode getOverflow()
    {
        if ("hidden".equals(getStringOr("overflow", "visible")))
            return OverflowMode.OHIDDEN;
        return OverflowMode.OVISIBLE;
    }

    public OverflowMode getOverflowAlt() {
        if ("hidden".equals(getStringOr("overflow", "visible")))
            return OverflowMode.OHIDDEN;
        return OverflowMode.OVISIBLE;
    }

    /**
     * True for the two vertical-* writing modes, and isVertical negates it.
     */
    public boolean isHorizontalWritingMode(WritingMode writingMode)
    {
        return writingMode == WritingMode.LeftToRightWritingMode || writingMode == WritingMode.RightToLeftWritingMode;
    }

    public boolean isVerticalWritingMode(WritingMode writingMode)
    {
        return !isHorizontalWritingMode(writingMode);
    }

    /**
     * Returns true for horizontal-tb and horizontal-bt, and false for the vertical-* modes.
     */
    public boolean isVertical()
    {
        return !isHorizontalWritingMode(getWritingMode());
    }

    public CssLength getLeft() {return getLength("left");}
    public CssLength getRight() {return getLength("right");}
    public CssLength getTop() {return getLength("top");}
    public CssLength getBottom() {return getLength("bottom");}
    /**
     * Both opposing insets must resolve as auto for the axis to count as having auto insets.
     */
    public boolean hasAutoHorizontalInsets() { return getLeft().isAuto() && getRight().isAuto(); }
    public boolean hasAutoVerticalInsets() { return getTop().isAuto() && getBottom().isAuto(); }
    /**
     * isForRow selects left/right, and the perpendicular variant selects top/bottom.
     */
    public boolean hasAutoInsets(boolean isForRow) { return  isForRow ? hasAutoHorizontalInsets() : hasAutoVerticalInsets(); }
    public boolean hasAutoInsetsPerpendicular(boolean isForRow) { return  isForRow ? hasAutoVerticalInsets() : hasAutoHorizontalInsets();}

    /**
     * These four getters always return UNDEFINED whatever parent style is passed.
     */
    public CssLength getPercentageBase(CssStyle parentStyle) { return CssLength.UNDEFINED;}
    public CssLength getPercentageBaseSecondary(CssStyle parentStyle)  { return CssLength.UNDEFINED;}
    public CssLength getPercentageBaseOther(CssStyle parentStyle)  { return CssLength.UNDEFINED;}

    public CssLength getPercentageBaseMain(CssStyle parentStyle) {return CssLength.UNDEFINED;}

    /**
     * True when any of the four margins resolves to something other than auto, including UNDEFINED
     * if that is not auto.
     */
    public boolean hasNonAutoMargin() {
        return !getMarginLeft().isAuto() ||
                !getMarginRight().isAuto() ||
                !getMarginTop().isAuto() ||
                !getMarginBottom().isAuto();
    }

    public CssValue getBoxSizing() {
        return getCssValue("box-sizing");
    }


    /**
     * Unset or 'stretch' gives BSTRETCH. 'inherit' defers to the parent style, and other text also
     * gives BSTRETCH.
     */
    public BoxAlignment getBoxAlign()
    {
        CssValue boxAlign = getCssValue("box-align");
        if (boxAlign == null || "stretch".equals(boxAlign.toString()))
            return BoxAlignment.BSTRETCH;
        else if ("start".equals(boxAlign.toString()))
            return BoxAlignment.BSTART;
        else if ("center".equals(boxAlign.toString()))
            return BoxAlignment.BCENTER;
        else if ("end".equals(boxAlign.toString()))
            return BoxAlignment.BEND;
        else if ("baseline".equals(boxAlign.toString()))
            return BoxAlignment.BBASELINE;
        else if ("inherit".equals(boxAlign.toString())) {
            // The inherit branch reads the owner's parent without a null check, so it needs an
            // owner with a parent.
            BaseElement successor = owner;
            BoxAlignment align = owner.getParent().getStyle().getBoxAlign();
            owner = successor;
            return align;
        }
        else
            return BoxAlignment.BSTRETCH;

    }

    /**
     * Only 'vertical' gives VERTICAL. 'inherit' asks the parent, and this also needs an owner with
     * a parent.
     */
    public BoxOrientation getBoxOrient()
    {
        CssValue boxOrient = getCssValue("box-orient");
        if (boxOrient == null || "horizontal".equals(boxOrient.toString()) || "inline-axis".equals(boxOrient.toString()) ||"block-axis".equals(boxOrient.toString()))
            return BoxOrientation.HORIZONTAL;
        else if ("vertical".equals(boxOrient.toString()))
            return BoxOrientation.VERTICAL;
        else if ("inherit".equals(boxOrient.toString())) {
            BaseElement successor = owner;
            BoxOrientation orientation = owner.getParent().getStyle().getBoxOrient();
            owner = successor;
            return orientation;
        }
        else
            return BoxOrientation.HORIZONTAL; // default
    }

    /**
     * vertical-rl and horizontal-bt count as reversed.
     */
    public boolean isReversedWritingMode() {
        CssStyle.WritingMode writingMode = getWritingMode();
        return writingMode == WritingMode.RightToLeftWritingMode || writingMode == CssStyle.WritingMode.BottomToTopWritingMode;
    }

    public enum OverflowAlignment {
    /**
     * The 'default' property value
     */
    OverflowAlignmentDefault,
    /**
     * The 'unsafe' property value
     */
    OverflowAlignmentUnsafe,
    /**
     * The 'safe' property value
     */
    OverflowAlignmentSafe };

    public enum LayoutMarkMode { MarkOnlyThis, MarkContainingBlockChain };

    public enum PhysicalSide { NilSide, TopSide, RightSide, BottomSide, LeftSide };

    public enum LogicalSide {
     BeforeSide,
     EndSide,
     AfterSide,
     StartSide };

    public enum LineOrientation {
     HorizontalLine,
     VerticalLine };

    public enum LineBoxPosition {
     PositionOnContainingLine,
     PositionOfInteriorLineBoxes }

    /**
     * parseItemPosition produces these values from align-self, align-items and align-content text.
     * getSelfAlignment and resolveAlignment then replace ItemPositionNormal with a caller-chosen
     * value.
     */
    public enum ItemAlignment {
    /**
     * The 'auto' property value
     */
    ItemPositionAuto,
    /**
     * The 'normal' property value
     */
    ItemPositionNormal,
    /**
     * The 'stretch' property value
     */
    ItemPositionStretch,
    /**
     * The 'baseline' property value
     */
    ItemPositionBaseline,
    /**
     * The 'last baseline' property value
     */
    ItemPositionLastBaseline,
    /**
     * The 'center' property value
     */
    ItemPositionCenter,
    /**
     * The 'start' property value
     */
    ItemPositionStart,
    /**
     * The 'end' property value
     */
    ItemPositionEnd,
    /**
     * The 'self-start' property value
     */
    ItemPositionSelfStart,
    /**
     * The 'self-end' property value
     */
    ItemPositionSelfEnd,
    /**
     * The 'flex-start' property value
     */
    ItemPositionFlexStart,
    /**
     * The 'flex-end' property value
     */
    ItemPositionFlexEnd,
    /**
     * The 'left' property value
     */
    ItemPositionLeft,
    /**
     * The 'right' property value
     */
    ItemPositionRight,
    /**
     * The 'space-between' property value
     */
    ItemPositionSpaceBetween,
    /**
     * The 'space-around' property value
     */
    ItemPositionSpaceAround,
    /**
     * The 'space-evenly' property value
     */
    ItemPositionSpaceEvenly
    };

    public enum FlexibilityType {
    /**
     * Indicates positive flexibility (flex grow) type.
     */
    PositiveFlexibility,
    /**
     * Indicates negative flexibility (flex shrink) type.
     */
    NegativeFlexibility
    };

    public enum InfinityPolicy {
    /**
     * Allows static position to have infinite computed position.
     */
    AllowInfinity,
    /**
     * Forbids static position to have infinite computed position.
     */
    ForbidInfinity };

    public enum TrackAxis {
    /**
     * Indicates the grid track for columns.
     */
    ForColumns,
    /**
     * Indicates the grid track for rows.
     */
    ForRows
    };

    public enum SizingPhase {
     TrackSizing,
     IntrinsicSizeComputation
    };

    public enum SizingIteration {
     ColumnSizingFirstIteration,
     RowSizingFirstIteration,
     ColumnSizingSecondIteration,
     RowSizingSecondIteration
    };

    public enum TrackSizingStep {
     ResolveIntrinsicMinimums,
     ResolveContentBasedMinimums,
     ResolveMaxContentMinimums,
     ResolveIntrinsicMaximums,
     ResolveMaxContentMaximums,
     MaximizeTracks
    };

    public enum TrackDefiniteness {
    UntranslatedDefinite,
    TranslatedDefinite,
    Indefinite
    };

    public enum GridAxisAlignment {GridAxisStart, GridAxisEnd, GridAxisCenter};

    public static enum RowReverseFlip {
    /**
     * Indicates to flip the coordinate system direction for the row flex direction.
     */
    FlipForRowReverse,
    /**
     * Indicates to not flip the coordinate system direction for the row flex direction.
     */
    NoFlipForRowReverse
    };
}
