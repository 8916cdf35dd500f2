/*
 * Holds the CSS declarations and HTML attributes of one document element and answers typed queries
 * about them: lengths, colors, font and line sizes, and enum values for alignment, white-space,
 * floats, flex and writing mode. Both maps are filled through setAttributes, the merge methods and
 * putStyle. Every getter starts from getStyle, the element's own value. Many then walk to the
 * parent through the bound DocElement when the value is missing or is the inherit keyword.
 * setElement must bind the element before any getter that climbs the tree or uses the element's
 * length factory, font or root font size. compareTo and equals compare the two maps key by key.
 */
package com.melvatro.html.doc;

import com.melvatro.Constants;
import com.melvatro.css.CssValue;
import com.melvatro.css.CssFunction;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.FunctionValue;
import com.melvatro.css.CssNumber;
import com.melvatro.css.StringTerm;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.css.CssProperty;
import com.melvatro.html.doc.css.StyleSheet;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.Base;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends Base for the log(level, message) calls that the getters use to report values of
 * unexpected type.
 */
@SuppressWarnings({"Duplicates", "WeakerAccess", "unused", "UnnecessaryLocalVariable", "SameParameterValue"})
public class CssStyle extends Base implements Comparable<CssStyle> {
    // Base size getFontSize uses when the element has no parent; at the root a relative font-size
    // multiplies its getValue() by 16.
    public static final int DEFAULT_FONT_SIZE = 16;
    public static final int MAX_NESTING = 250;
    public static boolean debugMode;
    // Values in these maps vary in type: String, String[], Integer, Length, Color, CssKeyword or
    // another CssValue. Every reader branches on the runtime type.
    HashMap<String, Object> attributes;
    // Declared CSS properties keyed by property name, also holding derived keys such as
    // text-decoration-u, -s and -o that getTextDecorationFlags reads. getStyle reads only this
    // map, so inheritance comes solely from the walks in the getters.
    HashMap<String, Object> styles;
    // The element this style describes. Getters reach the parent style through its
    // getParent().getStyle() and build lengths with its factory. While it is null, the inheriting
    // getters stop at this style and return their defaults.
    private DocElement element;

    public CssStyle() {
    }

    // Only ever returns 0 or 1, so it works as an equality test rather than an ordering, and
    // equals relies on it. Mismatched nullness or map sizes give 1. After that, every attribute
    // and every style of this object must match the other's entry under the same key.
    public int compareTo(CssStyle other) {
        // A null attributes map on this side differs only if the other has one; the reverse case,
        // attributes here and none there, is handled inside the key loop below.
        if (this.attributes == null && other.attributes != null) {
            return 1;
        } else if (this.styles == null && other.styles != null || this.styles != null && other.styles == null) {
            return 1;
        } else if (this.attributes != null && other.attributes != null && this.attributes.size() != other.attributes.size()) {
            return 1;
        } else if (this.styles == null || this.styles.size() == other.styles.size()) {
            if (this.attributes != null) {
                for (String s : this.attributes.keySet()) {
                    if (other.attributes == null) {
                        if (other.styles != null) {
                            // When the other style has no attributes, an attribute here may still
                            // match a style of the same name over there; with neither map present
                            // the styles differ.
                            if (this.attributes.get(s).equals(other.styles.get(s))) {
                                continue;
                            }
                        }

                        return 1;
                    } else if (!this.attributes.get(s).equals(other.attributes.get(s))) {
                        return 1;
                    }
                }
            }

            if (this.styles != null) {
                for (String s : this.styles.keySet()) {
                    Object value = this.styles.get(s);
                    if (value instanceof String[]) {
                        // other.styles is non-null here, because the checks above require both
                        // styles maps to be present with equal sizes.
                        Object otherValue = other.styles.get(s);
                        if (!(otherValue instanceof String[])) {
                            return 1;
                        }
                        String[] values = (String[]) value;
                        String[] otherValues = (String[]) otherValue;
                        if (values.length != otherValues.length) {
                            return 1;
                        }
                        for (int j = 0; j < values.length; ++j) {
                            // Array items are compared by reference, so equal text held in two
                            // different String objects counts as a difference.
                            if (values[j] != otherValues[j]) {
                                return 1;
                            }
                        }
                        continue;
                    }

                    // Every other value type is compared with its own equals, for example Length
                    // against Length or Color against Color.
                    if (!value.equals(other.styles.get(s))) {
                        return 1;
                    }
                }
            }

            return 0;
        } else {
            return 1;
        }
    }

    // Must be called before any inheriting getter, since those reach the parent only through this
    // element.
    public void setElement(DocElement element) {
        this.element = element;
    }

    // Makes a shallow copy of styles only; attributes are not carried over and the values
    // themselves are shared with this style. display, float and clear are always dropped. With
    // dropBorders true, every key containing "border" is dropped as well, for example border-top-color.
    public CssStyle cloneStyles(boolean dropBorders) {
        CssStyle copy = new CssStyle();
        if (this.styles != null) {
            // The copy gets its own map, so the removals below don't touch this style's map.
            copy.styles = (HashMap) this.styles.clone();

            copy.styles.remove("display");
            copy.styles.remove("float");
            copy.styles.remove("clear");

            if (dropBorders) {
                Iterator it = copy.styles.keySet().iterator();
                while (it.hasNext()) {
                    String s = (String) it.next();
                    if (s.indexOf("border") >= 0) {
                        it.remove();
                    }
                }
            }
        }
        return copy;
    }

    // Two styles are equal exactly when compareTo reports 0; a non-CssStyle argument, null
    // included, gives false.
    public boolean equals(Object otherObj) {
        return !(otherObj instanceof CssStyle) ? false : this.compareTo((CssStyle) otherObj) == 0;
    }

    // Behaves the same as mergeStyles: a null or empty map is ignored, the first map is adopted by
    // reference, and later maps overwrite keys of the same name.
    public void mergeStyles2(Map<String, Object> styles) {
        if (styles != null && !styles.isEmpty()) {
            if (this.styles == null) {
                this.styles = (HashMap<String, Object>) styles;
            } else {
                this.styles.putAll(styles);
            }

        }
    }

    // With no map yet, the argument itself becomes the styles map, not a copy, so later puts
    // through either reference are seen by both. Otherwise its entries overwrite keys of the same
    // name. The cast needs a HashMap in that first case; any other Map type throws
    // ClassCastException.
    public void mergeStyles(Map<String, Object> styles) {
        if (styles != null && !styles.isEmpty()) {
            if (this.styles == null) {
                this.styles = (HashMap<String, Object>) styles;
            } else {
                this.styles.putAll(styles);
            }

        }
    }

    // Adopts the given map by reference. Null or empty input leaves the current attributes in
    // place, so this method cannot clear them.
    public void setAttributes(HashMap attributes) {
        if (attributes != null && !attributes.isEmpty()) {
            this.attributes = attributes;
        }
    }

    public HashMap getAttributes() {
        return this.attributes;
    }

    // True only when the attribute's value is a ValueMarker instance; that type has no members, so
    // only its presence carries meaning.
    public boolean hasMarker(String attrName) {
        if (this.attributes != null) {
            Object obj = this.attributes.get(attrName);
            if (obj != null && obj instanceof ValueMarker) {
                return true;
            }
        }

        return false;
    }

    // Looks up the property's inheritance flag through CssProperty, which decides whether a
    // missing value may be taken from the parent.
    private static boolean isInheritedProperty(String propName) {
        return CssProperty.forName(propName).isInherited();
    }

    // Returns the toString of whatever type is stored, and null when there are no attributes or no
    // entry for the name.
    public String getAttribute(String attrName) {
        if (this.attributes != null)

        {
            Object value = this.attributes.get(attrName);
            if (value != null)

                return value.toString();

        }
        return null;
    }

    // The element's own value only, with no inheritance and no default; null when the property is
    // not set. Every getter below starts from this call.
    public Object getStyle(String attrName) {
        Object res = null;
        if (this.styles != null) {
            res = this.styles.get(attrName);
        }
        return res;
    }

    // Creates the map on first use. The two overloads store CssValue and Length, the types the
    // resolvers check for.
    public void putStyle(String attrName, CssValue value) {
        if (this.styles == null) {
            this.styles = new HashMap();
        }

        this.styles.put(attrName, value);
    }

    public void putStyle(String attrName, Length value) {
        if (this.styles == null) {
            this.styles = new HashMap();
        }

        this.styles.put(attrName, value);
    }

    public void removeStyle(String attrName) {
        if (this.styles != null) {
            this.styles.remove(attrName);
        }
    }

    // Renders only the styles, sorted by key, as "name: value; " pairs with the last space
    // trimmed. A style holding just color Color(255,0,0) gives "color: rgb(255,0,0);".
    public String toString() {
        // Copying into a fresh map lets appendCss run even when styles is null, which yields an
        // empty string.
        HashMap tmp = new HashMap();
        if (this.styles != null) {
            tmp.putAll(this.styles);
        }
        StringBuilder sb = new StringBuilder();
        this.appendCss(tmp, sb);
        return sb.toString().trim();
    }

    // Same format as toString, applied to the attributes map instead.
    public String attributesToString() {
        HashMap tmp = new HashMap();
        if (this.attributes != null) {
            tmp.putAll(this.attributes);
        }
        StringBuilder sb = new StringBuilder();
        this.appendCss(tmp, sb);
        return sb.toString().trim();
    }

    // Compact dump of styles and attributes together, with keys sorted. Attributes are put in
    // after styles, so an attribute overrides a style of the same name. Entries have no separator
    // between them, array items are concatenated, and a Color prints as r,g,b,a; a style color
    // Color(0,0,255) gives "color:0,0,255,255".
    public String toCssString() {
        StringBuilder sb = new StringBuilder();
        HashMap all = new HashMap();
        if (this.styles != null) {
            all.putAll(this.styles);
        }
        if (this.attributes != null) {
            all.putAll(this.attributes);
        }
        List keys = new ArrayList(all.keySet());
        Collections.sort(keys);

        for (Object key : keys) {
            String s = (String) key;
            Object value = all.get(key);
            if (value != null) {
                // A value whose text starts with file: is cut to "..." plus its last path segment,
                // keeping the separator; file:/a/b/img.png becomes .../img.png. With no separator,
                // ix is -1 and the value is kept whole.
                if (value != null && value.toString().startsWith("file:")) {
                    String url = value.toString();
                    int ix = Math.max(url.lastIndexOf("/"), url.lastIndexOf('\\'));
                    if (ix > 0) {
                        value = "..." + url.substring(ix);
                    }
                }

                sb.append(key).append(":");
                if (value instanceof String[]) {
                    String[] values = (String[]) value;

                    for (int i = 0; i < values.length; ++i) {
                        sb.append(values[i]);
                    }
                } else if (value instanceof Color) {
                    Color c = (Color) value;
                    sb.append(c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
                } else {
                    sb.append(value.toString());
                }
            } else {
                // A null value writes just its key.
                sb.append(key);
            }
        }

        return sb.toString();
    }

    // Shared writer for toString and attributesToString. Keys are sorted so the output does not
    // depend on hash order. Array items are escaped and joined with ", ", and other values are
    // escaped through StyleSheet.escapeCssString.
    private void appendCss(HashMap stylesAndAttrs, StringBuilder sb) {
        List keys = new ArrayList(stylesAndAttrs.keySet());
        Collections.sort(keys);

        for (Object key : keys) {
            String s = (String) key;
            Object value = stylesAndAttrs.get(key);
            if (value != null) {
                // The inherit and unset keywords are left out entirely, so a map holding only
                // those renders as an empty string.
                if (value == CssKeyword.inherit || value == CssKeyword.unset) {
                    continue;
                }

                // Shortens file: values the same way as toCssString, before any escaping.
                if (value != null && value.toString().startsWith("file:")) {
                    String url = value.toString();
                    int ix = Math.max(url.lastIndexOf("/"), url.lastIndexOf('\\'));
                    if (ix > 0) {
                        value = "..." + url.substring(ix);
                    }
                }

                sb.append(key).append(": ");
                if (value instanceof String[]) {
                    String[] values = (String[]) value;

                    for (int i = 0; i < values.length; ++i) {
                        sb.append(StyleSheet.escapeCssString(values[i]));
                        if (i < values.length - 1) {
                            sb.append(", ");
                        }
                    }
                    sb.append("; ");
                } else if (value instanceof Color) {
                    Color c = (Color) value;
                    // Alpha stays on the 0–255 scale of java.awt.Color, so Color(0,0,0,128) prints
                    // "rgba(0,0,0,128); ", while a fully opaque color drops alpha and uses rgb().
                    if (c.getAlpha() < 255) {
                        sb.append("rgba(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha() + "); ");
                    } else {
                        sb.append("rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "); ");
                    }
                } else {
                    sb.append(StyleSheet.escapeCssString(value.toString())).append("; ");
                }
            } else {
                sb.append(key).append(": null; ");
            }
        }
    }

    // Inherited lookup with a null default, so callers see null when no value is found anywhere up
    // the chain.
    public Object getStyleValue(String cssName) {
        return resolveValue(cssName, null);
    }

    // Own value first. unset returns defaultVal at once, and any other concrete value is returned
    // as it is. A missing value or inherit falls through to the parent lookups below. The parent
    // is asked through getStyleValue, whose default is null, so the walk goes on up the chain
    // until some ancestor has a value or a stop condition applies.
    public Object resolveValue(String cssName, Object defaultVal) {
        Object res = getStyle(cssName);
        boolean inherit = false;
        // unset ends resolution without consulting any ancestor.
        if (res == CssKeyword.unset) {
            return defaultVal;
        }

        if (res != null && res == CssKeyword.inherit) {
            inherit = true;
        }

        if (res != null && !inherit) {
            return res;
        }

        // Border properties and a link's href are not inherited in general, but an inline-level
        // element inside an inline-level parent takes their value from that parent (so an image or
        // bold text inside a link is linked too), unless the parent is inline-block. If nothing is
        // found this way, the normal inheritance rules below still apply.
        if (res == null) {
            DocElement tmpElement = element;
            if (element != null && element.getParent() != null && (cssName.startsWith("border") || cssName.equals("href"))) {
                if (isInlineLevel()) {
                    if (element.getParent().getStyle().isInlineLevel()) {
                        element = tmpElement;
                        if (element.getParent().getStyle().getDisplay() == CssKeyword.inlineBlock) {
                            element = tmpElement;
                        } else {
                            element = tmpElement;
                            // The parent applies the same rule in turn, so a run of nested
                            // inline-level elements passes the value up until one of them declares
                            // it.
                            Object val = element.getParent().getStyle().resolveValue(cssName, defaultVal);
                            element = tmpElement;
                            // When the inline chain yields nothing, this step returns the default
                            // without trying the ordinary inheritance below.
                            if (val == null) {
                                return defaultVal;
                            }
                            return val;
                        }
                    }
                }

                element = tmpElement;
            }
        }

        // Stops with the default when no element is bound, at the root, or when the property is
        // not inherited. An explicit inherit skips the inherited-property check, so it forces the
        // walk for any property.
        if (element == null
                || element.getParent() == null
                || !inherit && !isInheritedProperty(cssName)) {
            return defaultVal;
        } else if (element != null && element == element.getParent()) {
            return defaultVal;
        } else if (element instanceof TableElement) {
            if ("text-align".equals(cssName)) {
                return defaultVal;
            }
        }

        // Recursive step: the parent resolves with its own value or its own ancestors in turn.
        res = element.getParent().getStyle().getStyleValue(cssName);

        if (res instanceof Length && cssName == "font-size") {
            Length length = (Length) res;
            if (length.isRelative()) {
                return defaultVal;
            }
        }
        return res;
    }

    // Values that are not CssValue are re-parsed from their text form, so a stored String
    // comes back as a CssKeyword.
    public CssValue getCssValue(String cssName) {
        Object obj = getStyleValue(cssName);
        if (obj == null) {
            return null;
        } else {
            if (!(obj instanceof CssValue)) {
                // Non-CssValue objects are turned into keywords by their text; a String "block"
                // becomes CssKeyword.getOrCreate("block").
                obj = CssKeyword.getOrCreate(obj.toString());
            }

            return (CssValue) obj;
        }
    }

    // Any value that is neither a CssKeyword nor a String is logged and reported as
    // CssKeyword.notAName rather than null.
    public CssKeyword getCssName(String cssName) {
        Object obj = getStyleValue(cssName);
        if (obj == null) {
            return null;
        } else if (obj instanceof CssKeyword) {
            return (CssKeyword) obj;
        } else if (obj instanceof String) {
            return CssKeyword.getOrCreate((String) obj);
        } else {
            log(256, "ERROR: returned not CSSName for " + cssName);
            return CssKeyword.notAName;
        }
    }

    // Own value only. A value that is the same String instance as the "undefined" literal counts
    // as missing.
    public String getOwnStringOr(String cssName, String defaultValue) {
        Object obj = getStyle(cssName);
        if (obj != null && obj != "undefined") {
            return obj.toString();
        } else {
            return defaultValue;
        }
    }

    // Same "undefined" handling as getOwnStringOr, but the value is found through the inheriting
    // resolver.
    public String getStringOr(String cssName, String defaultValue) {
        Object obj = getStyleValue(cssName);
        return obj != null && obj != "undefined" ? obj.toString() : defaultValue;
    }

    // Swaps UNDEFINED for a default built by the element's factory from the int, so an element
    // must be bound. Keyword lengths such as NORMAL are returned unchanged; getFlexShrink passes 1
    // here.
    public Length getLengthOr(String cssName, int defaultValue) {
        Length length = getLength(cssName);
        if (length == Length.UNDEFINED) {
            length = this.element.getFactory().createDefault(defaultValue);
        }
        return length;
    }

    // Never returns null: a missing value is Length.UNDEFINED. Integers become fixed lengths,
    // created through the element's length factory when an element is bound. The normal,
    // min-content and max-content keywords map to Length constants, and any other type is logged
    // and treated as UNDEFINED.
    public Length getLength(String cssName) {
        Object obj = getStyleValue(cssName);
        if (obj == null)
            return Length.UNDEFINED;
        else if (obj instanceof Integer) {
            // Without an element there is no factory, so the length is built directly with
            // Length.of.
            if (element == null) {
                return Length.of(Length.LengthType.Fixed, (Integer) obj);
            }
            return this.element.getFactory().create(Length.LengthType.Fixed, (Integer) obj);
        } else if (obj instanceof Length) {
            return (Length) obj;
        } else {
            if (obj instanceof CssKeyword) {
                if (CssKeyword.normal == obj) {
                    return Length.NORMAL;
                } else if (CssKeyword.getOrCreate("min-content") == obj) {
                    return Length.MIN_CONTENT;
                } else if (CssKeyword.maxContent == obj) {
                    return Length.MAX_CONTENT;
                }
            }
            log(256, "WARNING: unexpected CSS value " + obj.toString() + " for " + cssName);
            return Length.UNDEFINED;
        }
    }

    // Own value only, with no inheritance. It returns null when the value is missing or of any
    // type other than Integer or Length, and logs that second case. An Integer needs a bound
    // element for its factory. getFontSize reads font-size through this method.
    public Length getLengthOrNull(String cssName) {
        Object obj = getStyle(cssName);
        if (obj == null)
            return null;
        else if (obj instanceof Integer) {
            return this.element.getFactory().create(Length.LengthType.Fixed, (Integer) obj);
        } else if (obj instanceof Length) {
            return (Length) obj;
        }
        log(256, "ERROR: returned not CSSName for " + cssName);
        return null;
    }

    // Reads only this element's own value. Missing or non-numeric values give 0, and a Length is
    // resolved against this element with a factor of 1.
    public int getIntValue(String cssName) {
        Object obj = getStyle(cssName);
        if (obj == null) {
            return 0;
        } else if (obj instanceof Integer) {
            return (Integer) obj;
        } else if (obj instanceof Length) {
            Length sizeSpec = (Length) obj;
            // Resolved with a factor of 1 against this element; with no element bound, what
            // happens depends on Length.resolveInt.
            return sizeSpec.resolveInt(1f, this.element);
        } else {

            return 0;
        }
    }

    // Resolves a color with inheritance. If resolution yields null (only possible with a null
    // default), the parent chain is walked for inherited properties or when forceInherit is set.
    // Transparent becomes alpha 0, none gives the default, and a plain Color is copied into a
    // RgbaColor keeping its alpha.
    public RgbaColor getColor(String cssName, RgbaColor defaultColor, boolean forceInherit) {
        Object obj = this.resolveValue(cssName, defaultColor);
        if (obj == null) {
            // A non-inherited property walks up here only when forceInherit is set; each level
            // repeats the same test.
            if (element != null && element.getParent() != null && (isInheritedProperty(cssName) || forceInherit)) {
                return this.element.getParent().getStyle().getColor(cssName, defaultColor, forceInherit);
            } else {
                return defaultColor;
            }
        } else if (obj instanceof RgbaColor) {
            return (RgbaColor) obj;
        } else if (obj instanceof Color) {
            Color c = (Color) obj;
            return new RgbaColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        } else {
            if (CssKeyword.transparent == obj) {
                return new RgbaColor(0, 0, 0, 0);
            } else if (CssKeyword.none == obj) {
                return defaultColor;
            } else {
                return defaultColor;
            }
        }
    }

    // Same conversions as getColor(String, RgbaColor, boolean), but without the extra parent walk
    // when resolution yields null.
    public RgbaColor getColor2(String cssName, RgbaColor defaultColor) {
        Object obj = this.resolveValue(cssName, defaultColor);

        if (obj == null) {
            return defaultColor;
        } else if (obj instanceof RgbaColor) {
            return (RgbaColor) obj;
        } else if (obj instanceof Color) {

            Color c = (Color) obj;
            return new RgbaColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        } else {
            if (CssKeyword.transparent == obj) {
                return new RgbaColor(0, 0, 0, 0);
            } else if (CssKeyword.none == obj) {
                return defaultColor;
            } else {
                return defaultColor;
            }
        }
    }

    // Own value first. When it is missing, only an inline-level element whose parent is also
    // inline-level takes the parent's color by this same rule, so the lookup climbs through nested
    // inline elements and stops below the first block-level ancestor. Unlike the other two color
    // getters, the none keyword gives null here, and inherit is not treated specially: it falls
    // through to the last branch and gives the default.
    public RgbaColor getColor(String cssName, RgbaColor defaultColor) {
        Object obj = this.getStyle(cssName);
        if (obj == null) {
            DocElement tmpElement = element;
            if (this.element != null
                    && this.element.getParent() != null
                    && isInlineLevel()
                    && this.element.getParent().getStyle().isInlineLevel()) {

                element = tmpElement;
                obj = this.element.getParent().getStyle().getColor(cssName, defaultColor);
                element = tmpElement;
                // The parent answers null for none, which becomes the default here rather than
                // null.
                if (obj == null) {
                    return defaultColor;
                }
            } else {
                element = tmpElement;
                return defaultColor;
            }
        }

        if (obj instanceof RgbaColor) {
            return (RgbaColor) obj;
        } else if (obj instanceof Color) {

            Color c = (Color) obj;

            return new RgbaColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        } else {
            if (CssKeyword.transparent == obj) {
                return new RgbaColor(0, 0, 0, 0);
            } else if (CssKeyword.none == obj) {
                return null;
            } else {
                return defaultColor;
            }
        }
    }

    // An own String gives a one-item array, a CssKeyword or StringTerm its text as one item, and a
    // stored String[] is returned as that same array. Any other type gives null without climbing.
    // A missing value, or inherit, is taken from the parent when the property is inherited or
    // inherit was given.
    public String[] getStringArray(String cssName) {
        Object obj = this.getStyle(cssName);
        boolean forceInherit = false;
        if (obj != null && obj == CssKeyword.inherit) {
            forceInherit = true;
        }

        if (obj != null && !forceInherit) {
            if (obj instanceof String) {
                return new String[]{(String) obj};
            } else {
                if (!(obj instanceof CssKeyword) && !(obj instanceof StringTerm)) {
                    return obj instanceof String[] ? (String[]) obj : null;
                }
                return new String[]{obj.toString()};
            }
        } else if (this.element != null && this.element.getParent() != null && (isInheritedProperty(cssName) || forceInherit)) {
            return this.element.getParent().getStyle().getStringArray(cssName);
        } else {
            return null;
        }
    }

    // Inherited lookup. Integers come back directly; Lengths that are neither relative nor
    // keywords are resolved with a factor of 1 against this element. Relative or keyword lengths,
    // other types and a missing value all give the default.
    public int getInt(String cssName, int defaultValue) {
        Object obj = this.getStyleValue(cssName);
        // A stored Length.UNDEFINED constant is treated like a missing value.
        if (obj != null && obj != Length.UNDEFINED) {
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else {
                if (obj instanceof Length) {
                    Length l = (Length) obj;
                    if (!l.isRelative() && !l.isKeyword()) {
                        return l.resolveInt(1f, this.element);
                    }
                }
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    // Em lengths give the default; other Lengths, including keyword sizes, are resolved against
    // this element.
    public float getFloat(String cssName, float defaultValue) {
        Object obj = this.getStyleValue(cssName);
        if (obj != null && obj != Length.UNDEFINED) {
            if (obj instanceof Integer) {
                return ((Integer) obj).floatValue();
            } else if (obj instanceof Float) {
                return (Float) obj;
            } else if (obj instanceof Double) {
                return ((Double) obj).floatValue();
            } else {
                if (obj instanceof CssNumber) {
                    // CssNumber holds its number as getValue(), cast down to float here.
                    return (float) ((CssNumber) obj).getValue();
                } else {
                    if (obj instanceof Length) {
                        Length l = (Length) obj;
                        if (!l.isRelative()) {
                            return l.resolveFloat(1f, this.element);
                        }
                    }
                    return defaultValue;
                }
            }
        } else {
            return defaultValue;
        }
    }


    // Result type of getTextAlign. Unset covers both the unset keyword and any case where nothing
    // applies.
    public enum TextAlign {
        Unset,
        Start,
        End,
        Left,
        Right,
        Center,
        Justify,
        MatchParent
    }

    // Own value, or the parent element's answer when the value is missing or inherit. Table
    // elements, roots and self-parented elements give Unset instead of inheriting. Both center and
    // middle map to Center, and an unrecognized keyword gives Unset.
    public TextAlign getTextAlign() {
        Object cssTextAlign = this.getStyle("text-align");
        boolean inherit = cssTextAlign != null && cssTextAlign == CssKeyword.inherit;
        if (cssTextAlign == null || inherit) {
            if (this.element != null && this.element.getParent() != null && this.element != this.element.getParent() && !(this.element instanceof TableElement)) {
                DocElement tmpElement = this.element;
                TextAlign res = this.element.getParent().getTextAlign();
                this.element = tmpElement;
                return res;
            } else {
                return TextAlign.Unset;
            }
        } else {
            if (cssTextAlign != null) {
                if (CssKeyword.unset == cssTextAlign) {
                    return TextAlign.Unset;
                } else if (CssKeyword.start == cssTextAlign) {
                    return TextAlign.Start;
                } else if (CssKeyword.end == cssTextAlign) {
                    return TextAlign.End;
                } else if (CssKeyword.left == cssTextAlign) {
                    return TextAlign.Left;
                } else if (CssKeyword.right == cssTextAlign) {
                    return TextAlign.Right;
                } else if (CssKeyword.center == cssTextAlign) {
                    return TextAlign.Center;
                } else if (CssKeyword.middle == cssTextAlign) {
                    return TextAlign.Center;
                } else if (CssKeyword.justify == cssTextAlign) {
                    return TextAlign.Justify;
                } else if (CssKeyword.matchParent == cssTextAlign) {
                    return TextAlign.MatchParent;
                }
            }

            return TextAlign.Unset;
        }
    }

    // Result type of getWhiteSpace; Normal is also the fallback.
    public enum WhiteSpace {
        Normal,
        Nowrap,
        Pre,
        PreWrap,
        PreLine,
        BreakSpaces
    }

    // Same inheritance rules as getTextAlign, but the fallback is Normal. nowrap is matched by its
    // text, so a plain String also works there, while the other values must be the exact keyword
    // constants.
    public WhiteSpace getWhiteSpace() {
        Object cssWhiteSpace = this.getStyle("white-space");
        boolean inherit = cssWhiteSpace != null && cssWhiteSpace == CssKeyword.inherit;
        if (cssWhiteSpace == null || inherit) {
            if (this.element != null && this.element.getParent() != null && this.element != this.element.getParent() && !(this.element instanceof TableElement)) {
                DocElement tmpElement = this.element;
                WhiteSpace res = this.element.getParent().getStyle().getWhiteSpace();
                this.element = tmpElement;
                return res;
            } else {
                return WhiteSpace.Normal;
            }
        } else {
            if (cssWhiteSpace != null) {
                String value = cssWhiteSpace.toString();

                if (CssKeyword.pre == cssWhiteSpace) {
                    return WhiteSpace.Pre;
                } else if ("nowrap".equals(value)) {
                    return WhiteSpace.Nowrap;
                } else if (CssKeyword.preWrap == cssWhiteSpace) {
                    return WhiteSpace.PreWrap;
                } else if (CssKeyword.preLine == cssWhiteSpace) {
                    return WhiteSpace.PreLine;
                } else if (CssKeyword.breakSpaces == cssWhiteSpace) {
                    return WhiteSpace.BreakSpaces;
                }
            }

            return WhiteSpace.Normal;
        }
    }


    // Result type of getFloatSide; isFloated treats every value except None as floated.
    public enum FloatSide {
        None,
        Left,
        Right,
        InlineStart,
        InlineEnd
    }

    // A missing value gives None without climbing. Only an explicit inherit asks the parent
    // element, and table elements never inherit it.
    public FloatSide getFloatSide() {
        Object cssFloat = this.getStyle("float");
        boolean inherit = cssFloat != null && cssFloat == CssKeyword.inherit;
        if (cssFloat == null || inherit) {
            if (this.element != null && this.element.getParent() != null && inherit && (this.element == null || this.element != this.element.getParent()) && !(this.element instanceof TableElement)) {
                DocElement tmpElement = this.element;
                FloatSide res = this.element.getParent().getFloatSide();
                this.element = tmpElement;
                return res;
            } else {
                return FloatSide.None;
            }
        } else {
            if (cssFloat != null) {
                String sValue = cssFloat.toString();

                if (CssKeyword.none == cssFloat) {
                    return FloatSide.None;
                } else if (CssKeyword.left == cssFloat) {
                    return FloatSide.Left;
                } else if (CssKeyword.right == cssFloat) {
                    return FloatSide.Right;
                } else if (CssKeyword.inlineStart == cssFloat) {
                    return FloatSide.InlineStart;
                } else if (CssKeyword.inlineEnd == cssFloat) {
                    return FloatSide.InlineEnd;
                }
            }

            return FloatSide.None;
        }
    }

    // Asks the bound element rather than this style, so an element must be set. Left, Right,
    // InlineStart and InlineEnd count as floated; None does not.
    public boolean isFloated() {
        FloatSide fs = this.element.getFloatSide();
        if (fs != FloatSide.Left && fs != FloatSide.Right) {
            if (fs == FloatSide.InlineStart) {
                return true;
            } else return fs == FloatSide.InlineEnd;
        } else {
            return true;
        }
    }

    // Returns bit flags: 1 underline, 2 line-through, 4 overline. The parent's flags come first
    // when text-decoration is absent and any of the three per-line keys is missing or inherit.
    // This style's own keywords are then OR-ed on, so decorations pile up down the tree. A parent
    // with underline (1) and a child with text-decoration-s line-through gives 1|2 = 3. Setting
    // text-decoration to any value, none included, stops the parent's flags.
    public int getTextDecorationFlags() {
        int flags = 0;
        Object decoration = this.getStyle("text-decoration");
        Object underlineValue = this.getStyle("text-decoration-u");
        Object lineThroughValue = this.getStyle("text-decoration-s");
        Object overlineValue = this.getStyle("text-decoration-o");

        if (decoration == null
                && (underlineValue == null || underlineValue == CssKeyword.inherit
                || lineThroughValue == null || lineThroughValue == CssKeyword.inherit
                || overlineValue == null || overlineValue == CssKeyword.inherit)
                && element != null && element.getParent() != null && element != element.getParent()
                && !(element instanceof TableElement)) {
            DocElement tmpElement = element;
            flags = this.element.getParent().getStyle().getTextDecorationFlags();
            element = tmpElement;
        }

        if (CssKeyword.underline == underlineValue || CssKeyword.underline == decoration) {
            flags |= 1;
        }

        if (CssKeyword.lineThrough == lineThroughValue || CssKeyword.lineThrough == decoration) {
            flags |= 2;
        }

        if (CssKeyword.overline == overlineValue || CssKeyword.overline == decoration) {
            flags |= 4;
        }

        return flags;
    }

    // Own value only, compared by text ignoring case: tb-rl, vertical-lr and vertical-rl count as
    // vertical, and anything else, or no value, as horizontal. Unlike isVerticalWriting, it
    // accepts plain Strings and never climbs the tree.
    public boolean isVerticalWritingMode() {
        Object writingMode = this.getStyle("writing-mode");
        String sValue = null;
        if (writingMode != null) {
            sValue = writingMode.toString();
        }

        boolean horizontal = sValue == null
                || !"tb-rl".equalsIgnoreCase(sValue)
                && !"vertical-lr".equalsIgnoreCase(sValue)
                && !"vertical-rl".equalsIgnoreCase(sValue);
        if (!horizontal)
            return true;
        else
            return false;
    }

    // Text of the own value, or the parent element's getTextTransform when the value is missing or
    // inherit. Table elements, roots, self-parented elements and an unbound style return null
    // instead.
    public String getTextTransform() {
        Object cssTextTransf = this.getStyle("text-transform");
        String res = null;
        boolean inherit = cssTextTransf != null && cssTextTransf == CssKeyword.inherit;
        if (cssTextTransf == null || inherit) {
            if (this.element != null
                    && this.element.getParent() != null
                    && this.element != this.element.getParent()
                    && !(this.element instanceof TableElement)) {
                DocElement tmpElement = this.element;
                cssTextTransf = this.element.getParent().getTextTransform();
                this.element = tmpElement;
            } else {
                return res;
            }
        }

        if (cssTextTransf != null) {
            res = cssTextTransf.toString();
        }

        return res;
    }

    // unset returns null at once. A missing value or inherit takes the parent element's
    // getWordBreak, except for tables, roots and self-parented elements, which return null. The
    // result is the value's text.
    public String getWordBreak() {
        Object cssWordBreak = this.getStyle("word-break");
        String res = null;
        if (cssWordBreak == CssKeyword.unset) {
            return res;
        } else {
            boolean inherit = cssWordBreak == null || cssWordBreak == CssKeyword.inherit;
            if (inherit) {
                if (this.element != null
                        && this.element.getParent() != null
                        && this.element != this.element.getParent()
                        && !(this.element instanceof TableElement)) {
                    DocElement tmpElement = this.element;
                    cssWordBreak = this.element.getParent().getWordBreak();
                    this.element = tmpElement;
                } else {
                    return res;
                }
            }

            if (cssWordBreak != null) {
                res = cssWordBreak.toString();
            }

            return res;
        }
    }

    // Same rules as getWordBreak, applied to overflow-wrap through the parent element's
    // getOverflowWrap.
    public String getOverflowWrap() {
        Object cssOverflowWrap = this.getStyle("overflow-wrap");
        String res = null;
        if (cssOverflowWrap == CssKeyword.unset) {
            return res;
        } else {
            boolean inherit = cssOverflowWrap == null || cssOverflowWrap == CssKeyword.inherit;
            if (inherit) {
                if (this.element != null && this.element.getParent() != null && this.element != this.element.getParent() && !(this.element instanceof TableElement)) {
                    DocElement tmpElement = this.element;
                    cssOverflowWrap = this.element.getParent().getOverflowWrap();
                    this.element = tmpElement;
                } else {
                    return res;
                }
            }

            if (cssOverflowWrap != null) {
                res = cssOverflowWrap.toString();
            }

            return res;
        }
    }

    // Same rules as getWordBreak, applied to word-wrap through the parent element's getWordWrap.
    public String getWordWrap() {
        Object cssWordWrap = this.getStyle("word-wrap");
        String res = null;
        if (cssWordWrap == CssKeyword.unset) {
            return res;
        } else {
            boolean inherit = cssWordWrap == null || cssWordWrap == CssKeyword.inherit;
            if (inherit) {
                if (this.element != null && this.element.getParent() != null && this.element != this.element.getParent() && !(this.element instanceof TableElement)) {
                    DocElement tmpElement = this.element;
                    cssWordWrap = this.element.getParent().getWordWrap();
                    this.element = tmpElement;
                } else {
                    return res;
                }
            }

            if (cssWordWrap != null) {
                res = cssWordWrap.toString();
            }

            return res;
        }
    }


    // line-height is found with inheritance. With no value, a font that has metrics gives max
    // ascent plus max descent; otherwise the result is 1.2 times the font size, so 16 gives 19.2.
    // normal also gives 1.2 times the size. Percent and relative lengths multiply getValue() by
    // the font size, so 1.5 at 16 gives 24. Absolute lengths resolve against the element, and
    // anything else returns its raw value.
    public float getLineHeight() {
        float fontSize = this.element.getFontSize();
        float res = 1.2f * fontSize;
        Length lineHgt = this.getLength("line-height");
        if (lineHgt == null || lineHgt == Length.UNDEFINED) {
            if (this.element == null) {
                return res;
            }
            DocElement tmpElement = this.element;
            FontCacheEntry font = this.element.getFont();
            this.element = tmpElement;
            if (font == null || font.getMetrics() == null) {
                return res;
            }
            return (float) (font.getMetrics().getMaxAscent() + font.getMetrics().getMaxDescent());
        } else if (lineHgt == Length.NORMAL) {
            return 1.2f * fontSize;
        } else {
            if (lineHgt.isPercent()) {
                return lineHgt.getValue() * fontSize;
            } else if (lineHgt.isRelative()) {
                return lineHgt.getValue() * fontSize;
            } else {
                if (lineHgt.isAbsolute()) {
                    return lineHgt.resolveFloat(1.0f, this.element);
                }
                return lineHgt.getValue();
            }
        }
    }

    // Returns the line-height as a Length and never null. An Integer becomes a fixed length, and
    // the normal, min-content and max-content keywords map to their Length constants. A missing
    // or INHERIT value is taken from the parent. At the root, or on an element that is its own
    // parent, the result is NORMAL.
    public Length getLineHeightValue() {
        Object cssLineHeight = this.getStyle("line-height");
        if (cssLineHeight instanceof Integer) {
            // Building an Integer into a Length needs the element's factory, so a bound element is
            // required for Integer values.
            cssLineHeight = element.getFactory().create(Length.LengthType.Fixed, (Integer) cssLineHeight);
        }

        if (cssLineHeight instanceof CssKeyword) {
            if (CssKeyword.normal == cssLineHeight) {
                cssLineHeight = Length.NORMAL;
            } else if (CssKeyword.getOrCreate("min-content") == cssLineHeight) {
                cssLineHeight = Length.MIN_CONTENT;
            } else if (CssKeyword.maxContent == cssLineHeight) {
                cssLineHeight = Length.MAX_CONTENT;
            }
        }

        boolean inherit = cssLineHeight == null || cssLineHeight == CssKeyword.inherit || cssLineHeight == Length.UNDEFINED;
        if (inherit) {
            // At the root, or on a self-parented element, nothing is left to inherit from, so the
            // answer is NORMAL.
            if (this.element.getParent() == null || this.element == this.element.getParent()) {
                return Length.NORMAL;
            }

            DocElement tmpElement = this.element;
            cssLineHeight = this.element.getParent().getStyle().getLineHeightValue();
            this.element = tmpElement;
        }

        // Any keyword still left at this point, beyond normal, min-content and max-content, counts
        // as NORMAL.
        if (cssLineHeight instanceof CssKeyword) {
            cssLineHeight = Length.NORMAL;
        }

        if (cssLineHeight == null) {
            cssLineHeight = Length.UNDEFINED;
        }

        // Length values that are also FunctionValue come back as UNDEFINED, as does anything that
        // is not a Length.
        if (!(cssLineHeight instanceof FunctionValue) && cssLineHeight instanceof Length) {
            return (Length) cssLineHeight;
        } else {
            return Length.UNDEFINED;
        }
    }


    // Asks the parent element for its size first, recursing to the root, where 16 is the base. The
    // own font-size is read without inheritance; a missing value returns the parent's size.
    // Percent and relative values multiply the parent's size by getValue(), so 1.5 under a 16
    // parent gives 24. Root-relative values use the root font size, absolute lengths resolve
    // against the element, and anything else is its raw value.
    public float getFontSize() {
        final float defaultFontSize = (float) CssStyle.DEFAULT_FONT_SIZE;
        float parentFontSize = defaultFontSize;
        DocElement tmpElement = this.element;
        if (this.element != null && this.element.getParent() != null) {
            parentFontSize = this.element.getParent().getFontSize();
        }
        this.element = tmpElement;
        Length cssFontSize = this.getLengthOrNull("font-size");
        if (cssFontSize == null) {
            return parentFontSize;
        } else {
            float result;
            if (cssFontSize.isPercent()) {
                result = cssFontSize.getValue() * parentFontSize;
            } else {
                if (cssFontSize.isRelative()) {
                    result = cssFontSize.getValue() * parentFontSize;
                } else {
                    if (cssFontSize.isRootRelative()) {
                        result = cssFontSize.getValue() * this.element.getRootFontSize();
                    } else {
                        if (cssFontSize.isAbsolute()) {
                            result = cssFontSize.resolveFloat(1f, element);
                        } else {
                            result = cssFontSize.getValue();
                        }
                    }
                }
            }

            return result;
        }
    }

    // Takes a full property name and reads its inherited text, ignoring case: dotted gives 1,
    // dashed 2, double -1, and every other value or no value gives 0.
    protected int getBorderStyleType(String side) {
        String val = this.getStringOr(side, null);
        if (val != null)

        {
            String v = val.toString();
            if ("dotted".equalsIgnoreCase(v)) {
                return 1;
            }

            if ("dashed".equalsIgnoreCase(v)) {
                return 2;
            }


            if ("double".equalsIgnoreCase(v)) {
                return -1;
            }

        }

        return 0;
    }

    // True for relative, fixed or sticky; absolute is reported by isAbsolutelyPositioned instead.
    public boolean isPositioned() {
        CssValue pos = this.getCssValue("position");
        return pos == CssKeyword.relative || pos == CssKeyword.fixed || pos == CssKeyword.sticky;
    }


    // Without complex-script support, everything is left-to-right. Both the RTL keyword and a
    // plain "rtl" string are accepted. A missing or INHERIT value is taken from the parent.
    public boolean isRtl() {
        // With no element bound, the complex-script check is skipped and the direction property
        // decides.
        if (this.element != null && !this.element.getContext().getFontCache().supportComplexScripts()) {
            return false;
        } else {
            Object cssDir = this.getStyle("direction");
            if (cssDir != null && cssDir != CssKeyword.inherit) {
                if (CssKeyword.rtl == cssDir) {
                    return true;
                } else if (cssDir instanceof String && "rtl".equals(cssDir))
                    return true;

                return false;
            } else if (this.element != null && this.element.getParent() != null && this.element != this.element.getParent()) {
                DocElement tmpElement = this.element;
                boolean res = this.element.getParent().isRtl();
                this.element = tmpElement;

                return res;
            } else {
                return false;
            }
        }
    }

    public boolean isAbsolutelyPositioned() {
        CssValue pos = this.getCssValue("position");
        if (pos == CssKeyword.absolute) {
            return true;
        }
        return false;
    }

    public CssValue getAlign() {
        return this.getCssValue("align");
    }

    // Uses the generic resolver rather than getTextAlign, so middle does not count as center here.
    public boolean isTextAlignCenter() {
        return this.getCssValue("text-align") == CssKeyword.center;
    }

    public boolean isTextAlignRight() {
        return this.getCssValue("text-align") == CssKeyword.right;
    }

    public boolean isRightToLeft() {
        return this.isRtl();
    }

    // Returns null when display is unset or when a multi-keyword value cannot be mapped. A
    // multi-keyword CssFunction is reduced by substring tests, with flex checked before table and
    // table before block. So "inline flex" gives inline-flex, "block flex" gives flex, and
    // "inline" alone gives null.
    public CssKeyword getDisplay() {
        Object obj = this.getStyle("display");
        if (obj == null) {
            return null;
        } else {
            CssKeyword res = null;

            if (obj instanceof CssKeyword) {
                res = (CssKeyword) obj;
            } else if (obj instanceof String) {
                res = CssKeyword.getOrCreate((String) obj);
            } else if (obj instanceof CssFunction && ((CssFunction) obj).size() > 0) {

                final String s = obj.toString();
                boolean block = s.contains("block");
                boolean table = s.contains("table");
                boolean flex = s.contains("flex");
                if (s.contains("inline")) {
                    if (flex) {
                        res = CssKeyword.getOrCreate("inline-flex");
                    } else if (table) {
                        res = CssKeyword.getOrCreate("inline-table");
                    } else if (block) {
                        res = CssKeyword.getOrCreate("inline-block");
                    } else {
                        res = null;
                    }
                } else if (flex) {
                    res = CssKeyword.getOrCreate("flex");
                } else if (table) {
                    res = CssKeyword.getOrCreate("table");
                } else if (block) {
                    res = CssKeyword.getOrCreate("block");
                } else {
                    res = null;
                }

            }

            return res;
        }
    }

    // A missing or unmappable display counts as inline-level, as do inline, inline-table,
    // inline-block and inline-flex; every other keyword is block-level. resolveValue and
    // getColor(String, RgbaColor) pass values between elements based on this answer.
    public boolean isInlineLevel() {
        CssKeyword display = this.getDisplay();
        if (display != null
                && display != CssKeyword.inline
                && display != CssKeyword.inlineTable
                && display != CssKeyword.inlineBlock
                && display != CssKeyword.inlineFlex) {
            return false;
        }
        return true;
    }

    // Result type of getBoxOrient.
    public enum BoxOrient {
        HORIZONTAL,
        VERTICAL
    }

    // True for row-reverse or column-reverse; each comparison calls getFlexDirection again.
    public boolean isReverseFlow() {
        return getFlexDirection() == FlexDirection.FlowRowReverse || getFlexDirection() == FlexDirection.FlowColumnReverse;
    }

    public Length getHeight()
            {
        return this.getLength("height");
    }

    public Length getWidth()
            {
        return this.getLength("width");
    }

    // Returns the parent element's align-items, with normal replaced by normalValueBehavior. It
    // needs a bound element that has a parent.
    public ItemPosition resolveAlign(CssStyle parent, ItemPosition normalValueBehavior) {
        if (getAutoAlignment() == ItemPosition.ItemPositionAuto) {
            return element.getParent().getStyle().resolveAlign(normalValueBehavior);
        }

        return pickAlignment(getAlignSelf(), normalValueBehavior);
    }

    // Only normal is replaced; every other value, auto included, passes through.
    private ItemPosition pickAlignment(ItemPosition value, ItemPosition autoValue) {
        if (value == ItemPosition.ItemPositionNormal) {
            return autoValue;
        }
        return value;
    }

    private ItemPosition resolveAlign(ItemPosition autoValue) {
        return pickAlignment(getAlignItems(), autoValue);
    }

    // Inherited text, lowercased, with auto as the default, then mapped by parseAlignment.
    public ItemPosition getAlignSelf() {
        String value = getStringOr("align-self", "auto").toLowerCase();
        return parseAlignment(value);
    }

    // Inherited text, lowercased, with normal as the default.
    public ItemPosition getAlignItems() {
        String value = getStringOr("align-items", "normal").toLowerCase();
        return parseAlignment(value);
    }

    public ItemPosition getAlignContent() {
        String value = getStringOr("align-content", "normal").toLowerCase();
        return parseAlignment(value);
    }

    // A non-auto flex-basis answers true at once. With an auto basis, the first non-auto of width
    // and then min-width decides, and only a percentage makes it true; if both are auto, the
    // answer is false.
    public boolean isFlexBasisIndefinite() {
        if (!getFlexBasis().isAuto())
            return true;
        Length style = getLength("width");
        if (!style.isAuto())
            return style.isPercent();
        style = getLength("min-width");
        if (!style.isAuto())
            return style.isPercent();
        return false;
    }

    // Exact match on lowercase text. Both "first baseline" and "baseline" give
    // ItemPositionBaseline, and unknown text gives ItemPositionAuto through getAutoAlignment.
    private ItemPosition parseAlignment(String val) {
        if ("auto".equals(val))
            return ItemPosition.ItemPositionAuto;
        if ("normal".equals(val))
            return ItemPosition.ItemPositionNormal;
        if ("stretch".equals(val))
            return ItemPosition.ItemPositionStretch;
        if ("first baseline".equals(val))
            return ItemPosition.ItemPositionBaseline;
        if ("last baseline".equals(val))
            return ItemPosition.ItemPositionLastBaseline;
        if ("center".equals(val))
            return ItemPosition.ItemPositionCenter;
        if ("start".equals(val))
            return ItemPosition.ItemPositionStart;
        if ("end".equals(val))
            return ItemPosition.ItemPositionEnd;
        if ("self-start".equals(val))
            return ItemPosition.ItemPositionSelfStart;
        if ("self-end".equals(val))
            return ItemPosition.ItemPositionSelfEnd;
        if ("flex-start".equals(val))
            return ItemPosition.ItemPositionFlexStart;
        if ("flex-end".equals(val))
            return ItemPosition.ItemPositionFlexEnd;
        if ("left".equals(val))
            return ItemPosition.ItemPositionLeft;
        if ("right".equals(val))
            return ItemPosition.ItemPositionRight;
        if ("space-around".equals(val))
            return ItemPosition.ItemPositionSpaceAround;
        if ("space-between".equals(val))
            return ItemPosition.ItemPositionSpaceBetween;
        if ("space-evenly".equals(val))
            return ItemPosition.ItemPositionSpaceEvenly;
        if ("baseline".equals(val))
            return ItemPosition.ItemPositionBaseline;

        return getAutoAlignment();
    }

    public enum ItemPosition {
        ItemPositionAuto,
        ItemPositionNormal,
        ItemPositionStretch,
        ItemPositionBaseline,
        ItemPositionLastBaseline,
        ItemPositionCenter,
        ItemPositionStart,
        ItemPositionEnd,
        ItemPositionSelfStart,
        ItemPositionSelfEnd,
        ItemPositionFlexStart,
        ItemPositionFlexEnd,
        ItemPositionLeft,
        ItemPositionRight,
        ItemPositionSpaceBetween,
        ItemPositionSpaceAround,
        ItemPositionSpaceEvenly
    }

    // Constant ItemPositionAuto; parseAlignment falls back to it.
    private ItemPosition getAutoAlignment() {
        return ItemPosition.ItemPositionAuto;
    }

    public Length getMaxWidth() {
        return this.getLength("max-width");
    }

    public Length getMaxHeight() {
        return this.getLength("max-height");
    }

    public Length getMinHeight() {
        return this.getLength("min-height");
    }

    public Length getMinWidth() {
        return this.getLength("min-width");
    }

    public Length getMarginTop() {
        return this.getLength("margin-top");
    }

    public Length getMarginLeft() {
        return this.getLength("margin-left");
    }

    public Length getMarginBottom() {
        return this.getLength("margin-bottom");
    }

    public Length getMarginRight() {
        return this.getLength("margin-right");
    }

    public Length getMarginLeftValue() {
        return this.getLength("margin-left");
    }

    public Length getMarginRightOrEnd() {
        return this.getLength("margin-right");
    }

    // When isVerticalWriting is true the block size is the width, otherwise the height.
    public Length getBlockSize() {
        return this.isVerticalWriting() ? this.getWidth() : this.getHeight();
    }

    // Mirror of getBlockSize: height when isVerticalWriting is true, otherwise width.
    public Length getInlineSize() {
        return this.isVerticalWriting() ? this.getHeight() : this.getWidth();
    }

    public Length getMinInlineSize() {
        return this.isVerticalWriting() ? this.getMinWidth() : this.getMinHeight();
    }

    public Length getMaxInlineSize() {
        return this.isVerticalWriting() ? this.getMaxWidth() : this.getMaxHeight();
    }

    public Length getMinBlockSize() {
        return this.isVerticalWriting() ? this.getMinHeight() : this.getMinWidth();
    }

    public Length getMaxBlockSize() {
        return this.isVerticalWriting() ? this.getMaxHeight() : this.getMaxWidth();
    }


    public enum GridSide {
        ColumnStartSide,
        ColumnEndSide,
        RowStartSide,
        RowEndSide
    }

    public enum TrackSizingStep {
        ResolveIntrinsicMinimums,
        ResolveContentBasedMinimums,
        ResolveMaxContentMinimums,
        ResolveIntrinsicMaximums,
        ResolveMaxContentMaximums,
        MaximizeTracks
    }

    public enum TrackDefiniteness {
        UntranslatedDefinite,
        TranslatedDefinite,
        Indefinite
    }

    public enum TrackAxis {
        ForColumns,
        ForRows
    }

    public enum SizingPhase {
        TrackSizing,
        IntrinsicSizeComputation
    }

    public enum SizingIteration {
        ColumnSizingFirstIteration,
        RowSizingFirstIteration,
        ColumnSizingSecondIteration,
        RowSizingSecondIteration
    }

    public enum InfinityPolicy {
        AllowInfinity,
        ForbidInfinity
    }

    public boolean isVerticalWriting() {
        return !isHorizontalMode(this.getWritingMode());
    }

    public Length getLeft() {
        return this.getLength("left");
    }

    public Length getRight() {
        return this.getLength("right");
    }

    public Length getTop() {
        return this.getLength("top");
    }

    public Length getBottom() {
        return this.getLength("bottom");
    }

    // True only when both left and right are auto.
    public boolean hasAutoHorizontalOffsets() {
        return (this.getLeft().isAuto() && this.getRight().isAuto());
    }

    public boolean hasAutoVerticalOffsets() {
        return (this.getTop().isAuto() && this.getBottom().isAuto());
    }

    // True when either horizontal margin is auto, unlike the offset checks, which need both.
    public boolean hasAutoHorizontalMargin() {
        return (this.getMarginLeft().isAuto() || this.getMarginRight().isAuto());
    }

    // flipForColumns picks the left/right pair; otherwise top/bottom is checked.
    // hasAutoBlockOffsets makes the opposite choice.
    public boolean hasAutoInlineOffsets(boolean flipForColumns) {
        return flipForColumns ? this.hasAutoHorizontalOffsets() : this.hasAutoVerticalOffsets();
    }

    public boolean hasAutoBlockOffsets(boolean flipForColumns) {
        return flipForColumns ? this.hasAutoVerticalOffsets() : this.hasAutoHorizontalOffsets();
    }

    public Length getIntrinsicWidth(CssStyle style) {
        return Length.UNDEFINED;
    }

    public Length getIntrinsicHeight(CssStyle style) {
        return Length.UNDEFINED;
    }

    public Length getIntrinsicMargin(CssStyle style) {
        return Length.UNDEFINED;
    }

    public Length getIntrinsicPadding(CssStyle style) {
        return Length.UNDEFINED;
    }

    // True when at least one of the four margins is not auto.
    public boolean hasNonAutoMargins() {
        return !getMarginLeft().isAuto()
                || !getMarginRight().isAuto()
                || !getMarginTop().isAuto()
                || !getMarginBottom().isAuto();
    }


    public CssValue getBoxSizing() {
        return this.getCssValue("box-sizing");
    }

    public enum BoxAlign {
        BSTRETCH,
        BSTART,
        BCENTER,
        BEND,
        BBASELINE
    }

    // A missing value, stretch or an unknown keyword gives BSTRETCH. inherit asks the parent's
    // style, which needs a bound element with a parent.
    public BoxAlign getBoxAlign() {
        CssValue valueBoxAlign = this.getCssValue("box-align");
        if (valueBoxAlign != null && CssKeyword.stretch != valueBoxAlign) {
            if (CssKeyword.start == valueBoxAlign) {
                return BoxAlign.BSTART;
            } else if (CssKeyword.center == valueBoxAlign) {
                return BoxAlign.BCENTER;
            } else if (CssKeyword.end == valueBoxAlign) {
                return BoxAlign.BEND;
            } else if (CssKeyword.baseline == valueBoxAlign) {
                return BoxAlign.BBASELINE;
            } else if (CssKeyword.inherit == valueBoxAlign) {
                DocElement tmpElement = this.element;
                BoxAlign res = this.element.getParent().getStyle().getBoxAlign();
                this.element = tmpElement;

                return res;
            } else {
                return BoxAlign.BSTRETCH;
            }
        } else {
            return BoxAlign.BSTRETCH;
        }
    }

    // Only the vertical keyword gives VERTICAL. inherit asks the parent's style, and every other
    // value, or no value, gives HORIZONTAL.
    public BoxOrient getBoxOrient() {
        CssValue value = this.getCssValue("box-orient");
        if (value != null && CssKeyword.horizontal != value) {
            if (CssKeyword.vertical == value) {
                return BoxOrient.VERTICAL;
            } else if (CssKeyword.inlineAxis == value || CssKeyword.blockAxis == value || CssKeyword.inherit != value) {
                return BoxOrient.HORIZONTAL;
            } else {
                DocElement tmpElement = this.element;
                BoxOrient res = this.element.getParent().getStyle().getBoxOrient();
                this.element = tmpElement;

                return res;
            }
        } else {
            return BoxOrient.HORIZONTAL;
        }
    }


    public enum OverflowMode {
        OVISIBLE,
        OHIDDEN,
        OSCROLL,
        OAUTO,
        OOVERLAY,
        OPAGEDX,
        OPAGEDY
    }

    public enum GridTrackType {
        LengthType,
        FlexType
    }

    public enum GridPlacement {
        AutoPosition,
        ExplicitPosition,
        SpanPosition,
        NamedGridAreaPosition
    }

    public enum GridSizeType {
        MainOrPreferredSize,
        MinSize,
        MaxSize
    }

    public enum GridTrackSizing {
        LengthTrackSizing,
        MinMaxTrackSizing,
        FitContentTrackSizing
    }

    public enum WritingMode {
        TopToBottomWritingMode,
        BottomToTopWritingMode,
        LeftToRightWritingMode,
        RightToLeftWritingMode
    }

    public boolean isReverseWritingMode() {
        WritingMode writingMode = this.getWritingMode();
        if (writingMode == WritingMode.RightToLeftWritingMode || writingMode == WritingMode.BottomToTopWritingMode) {
            return true;
        }
        return false;
    }

    public enum GridAxis {
        GridAxisStart,
        GridAxisEnd,
        GridAxisCenter
    }

    public boolean isHorizontalMode(WritingMode writingMode) {
        return writingMode == WritingMode.LeftToRightWritingMode || writingMode == WritingMode.RightToLeftWritingMode;
    }

    public boolean isVerticalMode(WritingMode writingMode) {
        return !isHorizontalMode(writingMode);
    }

    // Maps the four writing-mode keywords one to one. A missing value or any other value gives
    // TopToBottomWritingMode, the same as horizontal-tb.
    public WritingMode getWritingMode() {
        CssValue value = this.getCssValue("writing-mode");
        if (value == CssKeyword.horizontalTb) {
            return WritingMode.TopToBottomWritingMode;
        }
        if (value == CssKeyword.horizontalBt) {
            return WritingMode.BottomToTopWritingMode;
        }
        if (value == CssKeyword.verticalLr) {
            return WritingMode.LeftToRightWritingMode;
        }
        if (value == CssKeyword.verticalRl) {
            return WritingMode.RightToLeftWritingMode;
        }
        return WritingMode.TopToBottomWritingMode;
    }

    // Each keyword constant maps to its enum value. baseline and any unlisted value give
    // ContentPositionNormal.
    public ContentPosition getJustifyContent() {
        CssValue valueJustify = this.getCssValue("justify-content");
        if (valueJustify == CssKeyword.center) {
            return ContentPosition.ContentPositionCenter;
        }
        if (valueJustify == CssKeyword.start) {
            return ContentPosition.ContentPositionStart;
        }
        if (valueJustify == CssKeyword.end) {
            return ContentPosition.ContentPositionEnd;
        }
        if (valueJustify == CssKeyword.left) {
            return ContentPosition.ContentPositionLeft;
        }
        if (valueJustify == CssKeyword.right) {
            return ContentPosition.ContentPositionRight;
        }
        if (valueJustify == CssKeyword.flexStart) {
            return ContentPosition.ContentPositionFlexStart;
        }
        if (valueJustify == CssKeyword.flexEnd) {
            return ContentPosition.ContentPositionFlexEnd;
        }
        if (valueJustify == CssKeyword.stretch) {
            return ContentPosition.ContentDistributionStretch;
        }
        if (valueJustify == CssKeyword.spaceBetween) {
            return ContentPosition.ContentDistributionSpaceBetween;
        }
        if (valueJustify == CssKeyword.spaceAround) {
            return ContentPosition.ContentDistributionSpaceAround;
        }
        if (valueJustify == CssKeyword.spaceEvenly) {
            return ContentPosition.ContentDistributionSpaceEvenly;
        }
        return ContentPosition.ContentPositionNormal;
    }

    public enum ContentPosition {
        ContentPositionNormal,
        ContentPositionBaseline,
        ContentPositionLastBaseline,
        ContentPositionCenter,
        ContentPositionStart,
        ContentPositionEnd,
        ContentPositionFlexStart,
        ContentPositionFlexEnd,
        ContentPositionLeft,
        ContentPositionRight,

        ContentDistributionDefault,
        ContentDistributionSpaceBetween,
        ContentDistributionSpaceAround,
        ContentDistributionSpaceEvenly,
        ContentDistributionStretch
    }

    public Length getFlexBasis() {
        return getLength("flex-basis");
    }

    // nowrap, wrap and wrap-reverse map to their values; anything else, or no value, gives
    // FlexNoWrap.
    public FlexWrap getFlexWrap() {
        CssValue value = this.getCssValue("flex-wrap");
        if (value == CssKeyword.nowrap) {
            return FlexWrap.FlexNoWrap;
        }
        if (value == CssKeyword.wrap) {
            return FlexWrap.FlexWrap;
        }
        if (value == CssKeyword.wrapReverse) {
            return FlexWrap.FlexWrapReverse;
        }

        return FlexWrap.FlexNoWrap;
    }

    public enum FlexWrap {
        FlexNoWrap,
        FlexWrap,
        FlexWrapReverse
    }

    // row, row-reverse, column and column-reverse map directly; anything else, or no value, gives
    // FlowRow.
    public FlexDirection getFlexDirection() {
        CssValue value = this.getCssValue("flex-direction");
        if (value == CssKeyword.row) {
            return FlexDirection.FlowRow;
        }
        if (value == CssKeyword.rowReverse) {
            return FlexDirection.FlowRowReverse;
        }
        if (value == CssKeyword.column) {
            return FlexDirection.FlowColumn;
        }
        if (value == CssKeyword.columnReverse) {
            return FlexDirection.FlowColumnReverse;
        }
        return FlexDirection.FlowRow;
    }

    public boolean isColumnFlex() {
        FlexDirection direction = this.getFlexDirection();
        return direction == FlexDirection.FlowColumn || direction == FlexDirection.FlowColumnReverse;
    }

    public enum FlexDirection {
        FlowRow,
        FlowRowReverse,
        FlowColumn,
        FlowColumnReverse
    }

    // A plain inherited length, so a missing flex-grow comes back as Length.UNDEFINED, while
    // getFlexShrink substitutes a fixed 1.
    public Length getFlexGrow() {
        return this.getLength("flex-grow");
    }

    public Length getFlexShrink() {
        return this.getLengthOr("flex-shrink", 1);
    }

    // Reads the overflow text with visible as the default. Only hidden gives OHIDDEN; scroll, auto
    // and every other value count as OVISIBLE.
    public OverflowMode getOverflowX() {
        String val = this.getStringOr("overflow", "visible");
        if ("hidden".equals(val)) {
            return OverflowMode.OHIDDEN;
        }
        return OverflowMode.OVISIBLE;
    }

    // Same mapping as getOverflowX, also read from the overflow property.
    public OverflowMode getOverflowY() {
        String val = this.getStringOr("overflow", "visible");
        if ("hidden".equals(val)) {
            return OverflowMode.OHIDDEN;
        }
        return OverflowMode.OVISIBLE;
    }

    public enum Flexibility {
        PositiveFlexibility,
        NegativeFlexibility
    }

    public enum FlexFlipMode {
        FlipForRowReverse,
        NoFlipForRowReverse
    }

    public enum TextDirection {
        LTR,
        RTL
    }

    public enum LogicalSide {
        BeforeSide,
        EndSide,
        AfterSide,
        StartSide
    }

    public enum PhysicalSide {
        NilSide,
        TopSide,
        RightSide,
        BottomSide,
        LeftSide
    }

    public enum LineOrientation {
        HorizontalLine,
        VerticalLine
    }

    public enum InlinePosition {
        PositionOnContainingLine,
        PositionOfInteriorLineBoxes
    }

    public enum MarkingMode {
        MarkOnlyThis,
        MarkContainingBlockChain
    }

    public enum OverflowAlignment {
        OverflowAlignmentDefault,
        OverflowAlignmentUnsafe,
        OverflowAlignmentSafe
    }

    // Memberless type whose instances hasMarker looks for in the attributes map.
    public static class ValueMarker {
    }
}
