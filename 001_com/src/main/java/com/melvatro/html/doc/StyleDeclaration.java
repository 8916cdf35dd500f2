/*
 * Holds the CSS property values of one element, the owner, in two string-keyed maps: one of
 * declared values and one of computed values. From these it produces typed results such as
 * lengths, pixel sizes, colours, keyword terms and small layout enums. Most getters read the
 * declared map first. When a key is absent or set to inherit, they ask the owner's parent, either
 * through the parent's style or through a method on the parent element, so results come from
 * walking up the element tree. setOwner must be called before any lookup that needs the tree. The
 * computed map is set as a whole and is read only by compareTo, getComputed, isKeywordValue,
 * getComputedString, toComputedString and toDebugString; inheritance lookups use declared values
 * alone.
 */
package com.melvatro.html.doc;

import com.melvatro.css.CssName;
import com.melvatro.css.DimensionTerm;
import com.melvatro.css.StringTerm;
import com.melvatro.css.Term;
import com.melvatro.css.TermList;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.css.PropertyDefinition;
import com.melvatro.html.doc.css.StyleSheetParser;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.Base;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StyleDeclaration extends Base implements Comparable<StyleDeclaration> {

    public static boolean debug;
    public static final int MAX_PRIORITY = 250;
    /**
     * getFontSizePx uses this as the parent's pixel size when the owner or its parent is missing,
     * and relative font sizes multiply it.
     */
    public static final int DEFAULT_FONT_SIZE = 16;
    /*
     * Declared values come from parsed CSS rules; computed values are
     * kept separately under the same keys.
     */

    HashMap<String, Object> declaredValues;
    /**
     * Uses the same keys as the declared map. setComputed stores the caller's map object itself
     * rather than a copy.
     */
    HashMap<String, Object> computedValues;

    /**
     * The element whose parent chain supplies inherited values. It is null until setOwner.
     * isFloated, getLineHeightPx, getLineHeight and the warning path of getLength use it without a
     * null check.
     */
    private CellElement owner;

    /**
     * Tells only same from different: it returns 0 when both declarations hold matching values and
     * 1 otherwise, never a negative number, so it cannot order a sort. The cheap tests run first:
     * null mismatches, then map sizes, then values key by key. Example: two declarations whose
     * declared maps are both {color: opaque red} and that have no computed maps return 0. Adding
     * any key to one of them makes the sizes differ, and the result becomes 1.
     */
    @Override
    public int compareTo(StyleDeclaration b) {
        // Only the case where this side lacks computed values but b has them is rejected here. The
        // reverse case goes on to the key loop.
        if (computedValues == null && b.computedValues != null) {
            return 1;
        }
        // After this test the two declared maps are either both null or both non-null, so the
        // later reads of b.declaredValues need no null check.
        if (declaredValues == null && b.declaredValues != null
                || declaredValues != null && b.declaredValues == null) {
            return 1;
        }

        // Sizes are compared only when both sides have computed maps.
        if (computedValues != null && b.computedValues != null
                && computedValues.size() != b.computedValues.size()) {
            return 1;
        }
        if (declaredValues != null && declaredValues.size() != b.declaredValues.size()) {
            return 1;
        }

        if (computedValues != null)
            for (String k : computedValues.keySet()) {
                // When b has no computed map, each computed value here is matched against b's
                // declared value for the same key instead.
                if (b.computedValues == null) {
                    if (b.declaredValues == null || !computedValues.get(k).equals(b.declaredValues.get(k))) {
                        return 1;
                    }
                } else {
                    if (!computedValues.get(k).equals(b.computedValues.get(k))) {
                        return 1;
                    }
                }
            }
        if (declaredValues != null)
            for (String k : declaredValues.keySet()) {
                Object v = declaredValues.get(k);
                // Array values such as font lists are compared element by element with ==. Two
                // arrays holding equal text in distinct String objects therefore count as
                // different.
                if (v instanceof String[]) {
                    Object v2 = b.declaredValues.get(k);
                    if (!(v2 instanceof String[])) {
                        //differ
                        return 1;
                    }
                    String[] av = (String[]) v;
                    String[] av2 = (String[]) v2;

                    if (av.length != av2.length) {
                        return 1;
                    }
                    for (int j = 0; j < av.length; j++) {
                        if (av[j] != av2[j]) {
                            return 1;
                        }
                    }
                } else if (!v.equals(b.declaredValues.get(k))) {
                    return 1;
                }
            }

        return 0;

    }

    /**
     * Must be called before the inheritance-walking getters are used.
     */
    public void setOwner(CellElement mp) {
        owner = mp;
    }

    /**
     * Returns a new declaration whose declared map is a shallow HashMap clone of this one, minus
     * display, float and clear. The computed map and the owner are not carried over, so the copy
     * needs setOwner before any tree lookup. If this declaration has no declared map, the copy has
     * none either.
     */
    public StyleDeclaration copyStripped(boolean stripBorders) {
        StyleDeclaration ss = new StyleDeclaration();

        if (declaredValues != null) {
            ss.declaredValues = (HashMap) declaredValues.clone();
            ss.declaredValues.remove("display");
            ss.declaredValues.remove("float");
            ss.declaredValues.remove("clear");

            // Keys are removed through the iterator, because removing them from the key set inside
            // a for-each loop would throw ConcurrentModificationException. Every key containing
            // "border" is dropped, for example border-top-width and border-collapse.
            if (stripBorders) {
                for (Iterator<String> iKeys = ss.declaredValues.keySet().iterator(); iKeys.hasNext(); ) {
                    String v = iKeys.next();
                    if (v.indexOf("border") >= 0) {
                        iKeys.remove();
                    }
                }
            }
        }

        return ss;
    }

    /**
     * Any object that is not a StyleDeclaration, null included, is unequal. Otherwise equality
     * means compareTo returned 0.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof StyleDeclaration) {
            StyleDeclaration b = (StyleDeclaration) o;
            return 0 == this.compareTo(b);
        }
        return false;
    }

    /**
     * Null or empty input leaves the declaration unchanged. The first non-empty map is kept by
     * reference, not copied, so later putAll calls also write into that caller's map. On a key
     * clash the incoming value wins.
     */
    public void addDeclared(HashMap<String, Object> values) {

        if (values == null || values.isEmpty()) {
            return;
        }

        if (this.declaredValues == null) {
            this.declaredValues = values;
        } else {
            this.declaredValues.putAll(values);
        }
    }

    /**
     * Same steps as addDeclared, including keeping the first map by reference.
     */
    public void mergeDeclared(HashMap<String, Object> values) {
        if (values == null || values.isEmpty()) {
            return;
        }

        if (this.declaredValues == null) {
            this.declaredValues = values;
        } else {
            this.declaredValues.putAll(values);
        }
    }

    /**
     * Replaces the computed map outright with the caller's map and keeps no earlier entries. Null
     * or empty input leaves whatever map was there.
     */
    public void setComputed(HashMap values) {
        if (values == null || values.isEmpty()) {
            return;
        }

        computedValues = values;
    }

    /**
     * Returns the live map, or null if setComputed has never received a non-empty map.
     */
    public HashMap getComputed() {
        return computedValues;
    }


    /**
     * True only when the computed map holds a KeywordMarker under the key. Declared values and
     * inheritance play no part.
     */
    public boolean isKeywordValue(String code) {

        if (computedValues != null) {
            Object o = computedValues.get(code);
            if (o != null) {
                if (o instanceof KeywordMarker) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isInheritable(String key) {
        //it also may be inherited if explicitly set to inherit
        return PropertyDefinition.forName(key).isInherited();
    }

    /**
     * Reads the computed map only. It returns null when there is no map or no entry.
     */
    public String getComputedString(String key) {
        if (computedValues != null) {
            Object v = computedValues.get(key);
            if (v != null) {
                return v.toString();
            }
        }

        return null;
    }

    /**
     * Returns the raw declared entry with no inheritance or keyword handling, so the result may
     * itself be CssName.inherit or CssName.unset.
     */
    public Object getDeclared(String key) {
        Object v = null;

        if (declaredValues != null) {
            v = declaredValues.get(key);
        }

        return v;

    }


    /**
     * Creates the declared map on first use, so keywords can be stored before any addDeclared
     * call.
     */
    public void putKeyword(String key, CssName css) {
        if (declaredValues == null) {
            declaredValues = new HashMap<>();
        }

        declaredValues.put(key, css);
    }


    public void removeDeclared(String k) {
        if (declaredValues != null) {
            declaredValues.remove(k);
        }
    }

    /**
     * Prints declared values only, as sorted CSS text. Example: a map with color set to opaque red
     * and font-size set to inherit prints "color: rgb(255,0,0);". The inherit entry is skipped and
     * the trailing space is trimmed.
     */
    @Override
    public String toString() {
        HashMap map = new HashMap();
        if (declaredValues != null) {
            map.putAll(declaredValues);
        }
        StringBuilder sb = new StringBuilder();
        appendCss(map, sb);
        return sb.toString().trim();
    }

    /**
     * Same formatting as toString, applied to the computed map.
     */
    public String toComputedString() {
        HashMap map = new HashMap();
        if (computedValues != null) {
            map.putAll(computedValues);
        }
        StringBuilder sb = new StringBuilder();
        appendCss(map, sb);
        return sb.toString().trim();
    }


    /**
     * Computed values are added after declared ones, so on a shared key the computed value is
     * shown. Entries are joined with no separator, and array items are joined without commas.
     */
    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        HashMap map = new HashMap();

        if (declaredValues != null) {
            map.putAll(declaredValues);
        }
        if (computedValues != null) {
            map.putAll(computedValues);
        }

        List<String> sKeys = new ArrayList(map.keySet());
        Collections.sort(sKeys);
        for (String key : sKeys) {
            Object v = map.get(key);
            if (v != null) {
                // A value starting with "file:" is cut to its last path segment. For
                // "file:/a/b/img.png" the last slash is at index 9, so the text becomes "..." plus
                // "/img.png", giving ".../img.png".
                if (v != null && v.toString().startsWith("file:")) {
                    String vs = v.toString();
                    int dch = Math.max(vs.lastIndexOf("/"), vs.lastIndexOf('\\'));
                    if (dch > 0) {
                        v = "..." + vs.substring(dch);
                    }
                }

                sb.append(key).append(":");

                if (v instanceof String[]) {
                    String[] av = (String[]) v;
                    for (int j = 0; j < av.length; j++) {
                        sb.append(av[j]);
                    }
                } else if (v instanceof Color) {
                    Color c = (Color) v;
                    // Colour components print as 0–255 integers in red, green, blue, alpha order.
                    sb.append(c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
                } else {
                    sb.append(v.toString());
                }

            } else {
                // A key mapped to null prints as its bare name.
                sb.append(key);
            }
        }

        return sb.toString();
    }

    /**
     * Writes one "key: value; " clause per entry in sorted key order, so the same map always
     * yields the same text. Values go through StyleSheetParser.escapeValue, except colours, which
     * are rebuilt as rgb() or rgba().
     */
    private void appendCss(HashMap map, StringBuilder sb) {
        List<String> sKeys = new ArrayList(map.keySet());
        Collections.sort(sKeys);
        for (String key : sKeys) {
            Object v = map.get(key);
            if (v != null) {
                // Entries holding inherit or unset are left out entirely rather than printed as
                // keywords.
                if (v == CssName.inherit || v == CssName.unset) {
                    continue;
                }

                if (v != null && v.toString().startsWith("file:")) {
                    String vs = v.toString();
                    int dch = Math.max(vs.lastIndexOf("/"), vs.lastIndexOf('\\'));
                    if (dch > 0) {
                        v = "..." + vs.substring(dch);
                    }
                }

                sb.append(key).append(": ");

                // An array becomes a comma-separated list with each item escaped separately, and
                // the clause ends with "; ".
                if (v instanceof String[]) {
                    String[] av = (String[]) v;
                    for (int j = 0; j < av.length; j++) {
                        String s = av[j];
                        sb.append(StyleSheetParser.escapeValue(s));
                        if (j < av.length - 1) {
                            sb.append(", ");
                        }
                    }
                    sb.append("; ");
                } else if (v instanceof Color) {
                    Color c = (Color) v;
                    // Only partly transparent colours use rgba, with alpha written as its 0–255
                    // integer. Half-transparent blue, for example, prints "rgba(0,0,255,128); ".
                    if (c.getAlpha() < 0xff) {
                        sb.append("rgba(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha() + "); ");
                    } else {
                        sb.append("rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "); ");
                    }
                } else {
                    sb.append(StyleSheetParser.escapeValue(v.toString())).append("; ");
                }
            } else {
                // A null value is written as the text null after the key.
                sb.append(key).append(": null; ");
            }
        }
    }

    /**
     * Resolves a property the same way as getValueOr, with null meaning that nothing applies.
     */
    public Object getValue(String k) {
        return getValueOr(k, (Object) null);
    }

    /**
     * Resolution order: unset returns defVal at once. Any other declared value except inherit is
     * returned as stored. A missing border property on an inline-level element copies the parent's
     * value when the parent is inline-level too. Otherwise the parent is asked only if the key was
     * declared inherit or its property definition inherits. Example: a child with nothing declared
     * for an inheritable key returns whatever its parent resolves for that key.
     */
    public Object getValueOr(String k, Object defVal) {
        Object decl = getDeclared(k);
        if (decl == CssName.unset) {
            return defVal;
        }

        boolean inherit = decl != null && decl == CssName.inherit;
        if (decl != null) {
            if (!inherit) {
                return decl;
            }
        } else {
            // The owner is saved and reassigned around each parent call, here and in later
            // methods. The call runs on the parent's declaration, and this field ends up holding
            // the same owner.
            CellElement savedOwner = owner;
            // isInlineLevel treats an undeclared display as inline, so two elements that declare
            // no display both pass this test. defVal is passed on to the parent, so the caller's
            // default survives the climb.
            if (owner != null
                    && owner.getParent() != null
                    && k.startsWith("border")
                    && isInlineLevel() && owner.getParent().getStyle().isInlineLevel()
            ) {
                owner = savedOwner;
                Object v = owner.getParent().getStyle().getValueOr(k, defVal);
                owner = savedOwner;
                if (v == null) {
                    return defVal;
                }
                return v;
            } else {
                owner = savedOwner;
            }
        }

        // Past this point the owner and its parent exist, and the key is either explicitly inherit
        // or inheritable by definition.
        if (
                owner == null
                        || owner.getParent() == null
                        ||
                        !(
                                inherit
                                        || isInheritable(k)
                        )
        ) {
            return defVal;
        }

        // The self-parent test stops endless recursion when an element is recorded as its own
        // parent.
        if (owner == null || owner != owner.getParent()) {
            // On this path, a TextElement owner gets defVal for text-align instead of the parent's
            // value.
            if (owner instanceof TextElement && "text-align".equals(k)) {
                return defVal;
            }
            // The parent is asked through getValue, so when nothing up the chain has the key the
            // result is null, not defVal.
            Object v = owner.getParent().getStyle().getValue(k);
            // k == "font-size" compares references, so it matches only when k is the same interned
            // string, as a literal argument is. A percentage font-size inherited from the parent
            // then yields defVal instead of the parent's Length.
            if (v instanceof Length && k == "font-size" && ((Length) v).isPercent()) {
                return defVal;
            }
            return v;
        }
        return defVal;

    }

    /**
     * Term values come back unchanged. Anything else, such as a plain String, is turned into a
     * keyword by CssName.fromString on its text. The result is null when nothing resolves.
     */
    public Term getCssName(String k) {
        Object v = getValue(k);
        if (v == null) {
            return null;
        }

        Term val;
        if (v instanceof Term) {
            val = (Term) v;
        } else {
            val = CssName.fromString(v.toString());
        }

        return val;
    }

    /**
     * Non-keyword values such as a Length or Color are logged through log(256, ...) and reported
     * as CssName.invalidValue rather than thrown.
     */
    public CssName getKeyword(String k) {
        Object v = getValue(k);
        if (v == null) {
            return null;
        }


        if (v instanceof CssName) {
            return (CssName) v;
        } else if (v instanceof String) {
            return CssName.fromString((String) v);
        } else {
            log(256, "ERROR: returned not CSSName for " + k);
            return CssName.invalidValue;
        }
    }

    /**
     * Reads the declared value only. The "undefined" test uses ==, so it catches that interned
     * literal but not an equal string built at run time.
     */
    public String getDeclaredString(String k, String def) {
        Object v = getDeclared(k);
        if (v == null || v == "undefined") {
            return def;
        } else {
            return v.toString();
        }
    }

    /**
     * Same as getDeclaredString, but resolved through getValue, so inherited values count.
     */
    public String getStringOr(String k, String def) {
        Object v = getValue(k);
        if (v == null || v == "undefined") {
            return def;
        } else {
            return v.toString();
        }
    }

    /**
     * Only Length.NOT_SET is replaced, by a fixed length of iDef. Keywords such as normal come
     * through as their Length constants. Example: getFlexShrink with nothing set gets
     * Length.fromInt(1).
     */
    public Length getLengthOr(String k, int iDef) {
        Length ss = getLength(k);
        if (ss == Length.NOT_SET) {
            ss = Length.fromInt(iDef);
        }
        return ss;
    }

    /**
     * Resolves through getValue, so inheritance applies, and never returns null: no value gives
     * NOT_SET. Integers become fixed lengths, and three keywords map to Length constants. Any
     * other value, such as another keyword, is logged as a warning through the owner's config and
     * also gives NOT_SET; that path needs a non-null owner.
     */
    public Length getLength(String k) {
        Object v = getValue(k);
        if (v == null) {
            return Length.NOT_SET;
        }

        if (v instanceof Integer) {
            return Length.of(Length.Type.Fixed, ((Integer) v).intValue());
        } else if (v instanceof Length) {
            return (Length) v;
        } else if (v instanceof CssName) {
            if (CssName.normal == v) {
                return Length.NORMAL;
            }
            if (CssName.maxContent == v) {
                return Length.MAX_CONTENT;
            }
            if (CssName.fillAvailableInline == v) {
                return Length.FILL_AVAILABLE;
            }
        }

        owner.getConfig().getLog().log((short) 256, "WARNING: unexpected CSS value " + v.toString() + " for " + k);
        return Length.NOT_SET;
    }

    /**
     * Reads the declared value only, so unlike getLength nothing is inherited. A missing value
     * gives null rather than NOT_SET. A non-length value is logged through the owner's config and
     * also gives null.
     */
    public Length getLengthOrNull(String k) {
        Object v = getDeclared(k);
        if (v == null) {
            return null;
        }

        if (v instanceof Integer) {
            return Length.of(Length.Type.Fixed, ((Integer) (v)).intValue());
        } else if (v instanceof Length) {
            return (Length) v;
        } else {
            owner.getConfig().getLog().log((short) 256, "ERROR: returned not CSSName for " + k);
            return null;
        }
    }

    /**
     * Reads the declared value only. A Length is converted to pixels with factor 1.0; a missing
     * value or any other type gives 0.
     */
    public int getIntOrZero(String k) {
        Object iV = getDeclared(k);
        if (iV == null) {
            return 0;
        }

        if (iV instanceof Integer) {
            return ((Integer) iV).intValue();
        }

        if (iV instanceof Length) {
            return ((Length) iV).toPixels(1.0f, owner);
        }

        return 0;
    }

    /**
     * Same as getRgbaOr, except that a null result climbs to the parent's style, recursing up the
     * tree, when the property inherits or stopOnExplicit is true. A null result arises only when
     * def is null or an inherit chain found nothing, because getValueOr otherwise substitutes def.
     */
    public RgbColor getRgbaInherited(String k, RgbColor def, boolean stopOnExplicit) {
        Object v = getValueOr(k, def);
        if (v == null) {

            if (
                    owner != null
                            && owner.getParent() != null
                            &&
                            (
                                    isInheritable(k) || stopOnExplicit
                            )
            ) {
                return owner.getParent().getStyle().getRgbaInherited(k, def, stopOnExplicit);
            } else {
                return def;
            }

        } else if (v instanceof RgbColor) {
            return (RgbColor) v;
        } else if (v instanceof Color) {
            Color c = (Color) v;
            return new RgbColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        } else if (CssName.transparent == v) {
            // transparent becomes an all-zero RGBA. none and unrecognized values fall back to def.
            return new RgbColor(0, 0, 0, 0);
        } else if (CssName.none == v) {
            return def;
        } else {
            return def;
        }
    }

    /**
     * Converts the resolved value. An RgbColor is returned as is. A java.awt.Color is copied
     * component by component, alpha included. transparent becomes 0,0,0,0. Anything else, none
     * included, gives def.
     */
    public RgbColor getRgbaOr(String k, RgbColor def) {
        Object v = getValueOr(k, def);
        if (v == null) {
            return def;
        } else if (v instanceof RgbColor) {
            return (RgbColor) v;
        } else if (v instanceof Color) {
            Color c = (Color) v;
            return new RgbColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        } else if (CssName.transparent == v) {
            return new RgbColor(0, 0, 0, 0);
        } else if (CssName.none == v) {
            return def;
        } else {
            return def;
        }
    }

    /**
     * Reads the declared value first. When it is absent, the parent is consulted only if both this
     * element and its parent are inline-level, and this applies to any key, not just borders.
     * Unlike the other colour getters, none returns null, so callers can tell an explicit none
     * apart from a missing value, which returns def.
     */
    public RgbColor getRgbaOrNull(String k, RgbColor def) {
        Object v = getDeclared(k);
        if (v == null) {
            CellElement savedOwner = owner;
            if (owner != null && owner.getParent() != null
                    && isInlineLevel() && owner.getParent().getStyle().isInlineLevel()
            ) {
                owner = savedOwner;
                v = owner.getParent().getStyle().getRgbaOrNull(k, def);
                owner = savedOwner;
                // A parent that reports none, or nothing at all, becomes def here rather than
                // null.
                if (v == null) {
                    return def;
                }
            } else {
                owner = savedOwner;
                return def;
            }
        }

        if (v instanceof RgbColor) {
            return (RgbColor) v;
        } else if (v instanceof Color) {
            Color c = (Color) v;
            return new RgbColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        } else if (CssName.transparent == v) {
            return new RgbColor(0, 0, 0, 0);
        } else if (CssName.none == v) {
            return null;
        } else {
            return def;
        }
    }


    /**
     * An absent or inherit value climbs to the parent's style when the property inherits or
     * inherit was explicit; otherwise the result is null. Single values become one-element arrays:
     * a String "serif" gives {"serif"}. A stored String[] is returned as the same array object, so
     * a caller writing into it changes this declaration. Other types give null.
     */
    public String[] getStringArray(String key) {
        Object iV = getDeclared(key);
        boolean inherit = iV != null && iV == CssName.inherit;
        if (iV == null || inherit) {
            if (owner != null
                    && owner.getParent() != null
                    &&
                    (
                            isInheritable(key) || inherit
                    )
            ) {
                return owner.getParent().getStyle().getStringArray(key);
            } else {
                return null;
            }
        }

        if (iV instanceof String) {
            return new String[]{(String) iV};
        }
        if (
                iV instanceof CssName
                        || iV instanceof StringTerm
        ) {
            return new String[]{iV.toString()};
        }

        if (iV instanceof String[]) {
            return (String[]) iV;
        }

        return null;
    }


    /**
     * Resolved through getValue. Percentage and contextual lengths give def; for example, a
     * resolved width of 50% yields def. Other lengths are converted to pixels with factor 1.0.
     */
    public int getIntOr(String k, int def) {
        Object iV = getValue(k);
        if (iV == null || iV == Length.NOT_SET) {
            return def;
        } else if (iV instanceof Integer) {
            return ((Integer) iV).intValue();
        } else if (iV instanceof Length) {
            Length v = (Length) iV;
            if (v.isPercent() || v.isContextual()) {
                return def;
            }
            return v.toPixels(1.0f, owner);
        } else return def;
    }

    /**
     * Accepts Integer, Float, Double, DimensionTerm numbers and non-percent Lengths, which are
     * evaluated with factor 1.0. Percentages and other types give def.
     */
    public float getFloatOr(String k, float def) {
        Object iV = getValue(k);
        if (iV == null || iV == Length.NOT_SET) {
            return def;
        } else if (iV instanceof Integer) {
            return ((Integer) iV).intValue();
        } else if (iV instanceof Float) {
            return ((Float) iV).floatValue();
        } else if (iV instanceof Double) {
            return ((Double) iV).floatValue();
        } else if (iV instanceof DimensionTerm) {
            return (float) ((DimensionTerm) iV).getNumber();
        } else if (iV instanceof Length) {
            Length v = (Length) iV;
            if (v.isPercent()) {
                return def;
            }
            return v.evaluate(1.0f, owner);
        } else return def;
    }

    /**
     * Reads the declared text-align. If it is absent or inherit, the parent element's getTextAlign
     * is asked, except at the root, for a self-parented element or for a TextElement owner, which
     * get Unset. middle is read as Center, and unknown keywords give Unset.
     */
    public TextAlign getTextAlign() {
        Object v = getDeclared("text-align");
        if (v == null || v == CssName.inherit) {
            if (owner == null || owner.getParent() == null
                    || owner == owner.getParent() || owner instanceof TextElement) {
                return TextAlign.Unset;
            }
            CellElement savedOwner = owner;
            TextAlign ta = owner.getParent().getTextAlign();
            owner = savedOwner;
            return ta;
        }

        if (v != null) {
            if (CssName.unset == v) return TextAlign.Unset;
            if (CssName.start == v) return TextAlign.Start;
            if (CssName.end == v) return TextAlign.End;
            if (CssName.left == v) return TextAlign.Left;
            if (CssName.right == v) return TextAlign.Right;
            if (CssName.center == v) return TextAlign.Center;
            if (CssName.middle == v) return TextAlign.Center;
            if (CssName.justify == v) return TextAlign.Justify;
            if (CssName.matchParent == v) return TextAlign.MatchParent;
        }
        return TextAlign.Unset;
    }

    /**
     * Inherits under the same rules as getTextAlign, with Normal as the fallback. nowrap is
     * matched by its text, while the other modes are matched by keyword identity; anything
     * unmatched is Normal.
     */
    public WhiteSpaceMode getWhiteSpace() {
        Object v = getDeclared("white-space");
        if (v == null || v == CssName.inherit) {
            if (owner == null || owner.getParent() == null
                    || owner == owner.getParent() || owner instanceof TextElement
            ) {
                return WhiteSpaceMode.Normal;
            }
            CellElement savedOwner = owner;
            WhiteSpaceMode ws = owner.getParent().getWhiteSpaceMode();
            owner = savedOwner;
            return ws;
        }

        if (v != null) {
            String sVal = v.toString();
            if (CssName.pre == v) return WhiteSpaceMode.Pre;
            if ("nowrap".equals(sVal)) return WhiteSpaceMode.Nowrap;
            if (CssName.preWrap == v) return WhiteSpaceMode.PreWrap;
            if (CssName.preLine == v) return WhiteSpaceMode.PreLine;
            if (CssName.breakSpaces == v) return WhiteSpaceMode.BreakSpaces;
        }
        return WhiteSpaceMode.Normal;
    }

    /**
     * float inherits only when declared inherit. A missing value, or a keyword outside the five
     * listed, gives None without asking the parent. Example: float: inherit under a parent whose
     * float side is Left returns Left.
     */
    public FloatSide getFloat() {
        Object v = getDeclared("float");
        boolean inherit = v != null && v == CssName.inherit;
        if (v != null && !inherit) {
            String sVal = v.toString();
            if (CssName.none == v) return FloatSide.None;
            if (CssName.left == v) return FloatSide.Left;
            if (CssName.right == v) return FloatSide.Right;
            if (CssName.inlineStart == v) return FloatSide.InlineStart;
            if (CssName.inlineEnd == v) return FloatSide.InlineEnd;
        }

        if (owner == null || owner.getParent() == null
                || !inherit
                || owner == null || owner == owner.getParent() || owner instanceof TextElement
        ) {
            return FloatSide.None;
        }
        CellElement savedOwner = owner;
        FloatSide fv = owner.getParent().getFloatSide();
        owner = savedOwner;
        return fv;
    }

    /**
     * Asks the owner element for its float side instead of reading this declaration, so it needs a
     * non-null owner. Every side other than None counts as floated.
     */
    public boolean isFloated() {
        FloatSide s = owner.getFloatSide();
        if (s == FloatSide.Left || s == FloatSide.Right) return true;
        if (s == FloatSide.InlineStart) return true;
        if (s == FloatSide.InlineEnd) return true;
        return false;
    }

    /**
     * Returns a bit set: underline is 1, line-through 2 and overline 4, taken from the shorthand
     * or the per-line keys. Example: text-decoration-u set to underline plus text-decoration-o set
     * to overline gives 1 + 4 = 5. The parent's flags are used only when the shorthand is absent
     * and every per-line key is absent or inherit.
     */
    public int getTextDecorationFlags() {
        int value = 0;
        Object text_decoration = getDeclared("text-decoration");
        Object u = getDeclared("text-decoration-u");
        Object s = getDeclared("text-decoration-s");
        Object o = getDeclared("text-decoration-o");
        if (
                text_decoration == null
                        && (u == null || u == CssName.inherit)
                        && (s == null || s == CssName.inherit)
                        && (o == null || o == CssName.inherit)
        ) {
            if (owner != null && owner.getParent() != null && owner != owner.getParent()
                    && !(owner instanceof TextElement)
            ) {
                CellElement savedOwner = owner;
                int v2 = owner.getParent().getTextDecorationFlags();
                owner = savedOwner;
                return v2;
            }
            return 0;
        }
        if (CssName.underline == u || CssName.underline == text_decoration) {
            value += 1;
        }
        if (CssName.lineThrough == s || CssName.lineThrough == text_decoration) {
            value += 2;
        }
        if (CssName.overline == o || CssName.overline == text_decoration) {
            value += 4;
        }

        return value;
    }

    /**
     * Reads the declared value only and matches it case-insensitively against tb-rl, vertical-lr
     * and vertical-rl. It is separate from getWritingMode: for vertical-rl this returns true while
     * isVertical returns false.
     */
    public boolean isVerticalWritingMode() {
        Object o = getDeclared("writing-mode");
        String s = null;
        if (o != null) {
            s = o.toString();
        }
        if ("tb-rl".equalsIgnoreCase(s)
                || "vertical-lr".equalsIgnoreCase(s)
                || "vertical-rl".equalsIgnoreCase(s)
        ) {
            return true;
        }

        return false;
    }

    /**
     * Inherits from the parent element under the same conditions as getTextAlign. It returns the
     * value's text, or null when nothing applies.
     */
    public String getTextTransform() {
        Object o = getDeclared("text-transform");
        if (o == null || o == CssName.inherit) {
            if (owner != null && owner.getParent() != null && owner != owner.getParent()
                    && !(owner instanceof TextElement)
            ) {
                CellElement savedOwner = owner;
                o = owner.getParent().getTextTransform();
                owner = savedOwner;
            } else {
                return null;
            }
        }
        return o != null ? o.toString() : null;
    }

    public String getWordBreak() {
        Object o = getDeclared("word-break");
        // unset ends the lookup with null before inheritance is tried. Absent or inherit asks the
        // parent element's getWordBreak, under the usual root, self-parent and TextElement
        // conditions.
        if (o == CssName.unset) {
            return null;
        }
        if (o == null || o == CssName.inherit) {
            if (owner != null && owner.getParent() != null && owner != owner.getParent()
                    && !(owner instanceof TextElement)
            ) {
                CellElement savedOwner = owner;
                o = owner.getParent().getWordBreak();
                owner = savedOwner;
            } else {
                return null;
            }
        }
        return o != null ? o.toString() : null;
    }

    /**
     * Same lookup as getWordBreak, for overflow-wrap.
     */
    public String getOverflowWrap() {
        Object o = getDeclared("overflow-wrap");
        if (o == CssName.unset) {
            return null;
        }
        if (o == null || o == CssName.inherit) {
            if (owner != null && owner.getParent() != null && owner != owner.getParent()
                    && !(owner instanceof TextElement)
            ) {
                CellElement savedOwner = owner;
                o = owner.getParent().getOverflowWrap();
                owner = savedOwner;
            } else {
                return null;
            }
        }
        return o != null ? o.toString() : null;
    }

    /**
     * Same lookup as getWordBreak, for word-wrap.
     */
    public String getWordWrap() {
        Object o = getDeclared("word-wrap");
        if (o == CssName.unset) {
            return null;
        }
        if (o == null || o == CssName.inherit) {
            if (owner != null && owner.getParent() != null && owner != owner.getParent()
                    && !(owner instanceof TextElement)
            ) {
                CellElement savedOwner = owner;
                o = owner.getParent().getWordWrap();
                owner = savedOwner;
            } else {
                return null;
            }
        }
        return o != null ? o.toString() : null;
    }

    /**
     * Starts from the owner's base font size, so the owner must be set. An unset line-height uses
     * the font's max ascent plus max descent when metrics exist, and otherwise 1.2 times the base;
     * normal is also 1.2 times the base. Em and percent values multiply the stored number by the
     * base, so 1.5em at 16px gives 24. Expressions are evaluated with factor 1, and other lengths
     * are taken as pixels.
     */
    public float getLineHeightPx() {
        float factor = owner.getBaseFontSize();
        float pxSize = factor * 1.2f;
        Length tl = getLength("line-height");
        if (tl == null || tl == Length.NOT_SET) {
            if (owner == null) {
                return pxSize;
            }
            CellElement savedOwner = owner;
            FontCacheEntry ffe = owner.getFontEntry();
            owner = savedOwner;
            if (ffe == null || ffe.getMetrics() == null) {
                return pxSize;
            }
            return ffe.getMetrics().getMaxAscent() + ffe.getMetrics().getMaxDescent();
        } else if (tl == Length.NORMAL) {
            return 1.2f * factor;
        } else if (tl.isEm()) {
            return tl.getValue() * factor;
        } else if (tl.isPercent()) {
            return tl.getValue() * factor;
        } else if (tl.isExpression()) {
            return tl.evaluate(1f, owner);
        } else {
            return tl.getValue();
        }

    }

    /**
     * Reads the declared value only. When it is absent, inherit or NOT_SET, the parent element's
     * getLineHeight is used. Integers become fixed lengths and three keywords map to Length
     * constants; any other keyword still present at the end becomes NORMAL. The root and
     * self-parented elements fall back to NORMAL. A declared value of any other type fails the
     * final cast.
     */
    public Length getLineHeight() {
        Object v = getDeclared("line-height");
        if (v instanceof Integer) {
            v = Length.of(Length.Type.Fixed, ((Integer) v).intValue());
        }
        if (v instanceof CssName) {
            if (CssName.normal == v) {
                v = Length.NORMAL;
            }
            if (CssName.maxContent == v) {
                v = Length.MAX_CONTENT;
            }
            if (CssName.fillAvailableInline == v) {
                v = Length.FILL_AVAILABLE;
            }
        }

        if (v == null || v == CssName.inherit || v == Length.NOT_SET) {
            // Needs a non-null owner.
            if (owner.getParent() == null || owner == owner.getParent()) {
                return Length.NORMAL;
            }
            CellElement savedParent = owner;
            v = owner.getParent().getLineHeight();
            owner = savedParent;
        }

        if (v instanceof CssName) {
            v = Length.NORMAL;
        }

        if (v == null) {
            v = Length.NOT_SET;
        }

        return (Length) v;

    }

    /**
     * The parent's base font size, or 16 when there is no parent, is the reference for relative
     * sizes. Only the declared value is read, and a missing font-size returns the parent's size
     * directly. Example: 1.5em under a 20px parent gives 30. rem uses the owner's root font size,
     * expressions evaluate with factor 1, and other lengths are taken as pixels.
     */
    public float getFontSizePx() {
        float basePx = DEFAULT_FONT_SIZE;
        float parentPx = basePx;


        CellElement savedOwner = owner;
        if (
                owner != null
                        &&
                        owner.getParent() != null
        ) {
            parentPx = owner.getParent().getBaseFontSize();
        }

        owner = savedOwner;

        Length ts = getLengthOrNull("font-size");

        if (ts == null) {
            return parentPx;
        }

        float pxSize;

        if (ts.isEm() || ts.isPercent()) {
            pxSize = ts.getValue() * parentPx;
        } else if (ts.isRem()) {
            pxSize = ts.getValue() * owner.getRootFontSize();
        } else if (ts.isPercent()) {
            pxSize = ts.getValue() * parentPx;
        } else if (ts.isExpression()) {
            pxSize = ts.evaluate(1f, owner);
        } else {
            pxSize = ts.getValue();
        }

        return pxSize;

    }

    /**
     * Returns 1 for dotted, 2 for dashed, -1 for double, and 0 for everything else, including
     * solid or an unset style. Matching ignores case and goes through getStringOr, so inheritance
     * and the inline border borrowing apply.
     */
    protected int getBorderStyleCode(String key) {

        String sStyle = getStringOr(key, null);
        if (sStyle != null) {
            if ("dotted".equalsIgnoreCase(sStyle)) {
                return 1;
            } else if ("dashed".equalsIgnoreCase(sStyle)) {
                return 2;
            } else if ("double".equalsIgnoreCase(sStyle)) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * True for relative, fixed and sticky. absolute is reported separately by isAbsolute.
     */
    public boolean isPositioned() {

        Term ps = getCssName("position");
        return (ps == CssName.relative || ps == CssName.fixed || ps == CssName.sticky);
    }

    /**
     * Returns false whenever the owner's config has RTL disabled. Otherwise direction comes from
     * the declaration or, when absent or inherit, from the parent element's isRightToLeft. Both
     * the rtl keyword and a plain "rtl" String count.
     */
    public boolean isRtl() {
        if (owner != null && !owner.getConfig().isRtlEnabled()) {
            return false;
        }

        Object v = getDeclared("direction");
        if (v == null || v == CssName.inherit) {
            if (owner == null || owner.getParent() == null || owner == owner.getParent()) {
                return false;
            }
            CellElement savedOwner = owner;
            boolean rtl = owner.getParent().isRightToLeft();
            owner = savedOwner;
            return rtl;
        }

        if (CssName.rtl == v) {
            return true;
        }

        if (v instanceof String && "rtl".equals((String) v)) {
            return true;
        }

        return false;
    }

    public boolean isAbsolute() {
        if (getCssName("position") == CssName.absolute) {
            return true;
        }

        return false;
    }

    public Term getAlign() {
        return getCssName("align");
    }

    /**
     * Resolved through getCssName, so an inherited text-align counts. Only the center keyword
     * matches here, not middle, which getTextAlign treats as Center.
     */
    public boolean isTextAlignCenter() {
        return getCssName("text-align") == CssName.center;
    }

    public boolean isTextAlignRight() {
        return getCssName("text-align") == CssName.right;
    }

    public boolean isRightToLeft() {
        return isRtl();
    }

    /**
     * Reads the declared value only, is not inherited, and returns null when absent. A
     * multi-keyword TermList is reduced by substring tests on its text, preferring flex, then
     * table, then block, and adding the inline- prefix when "inline" appears. Example: "inline
     * flex" gives inline-flex and "block flow" gives block. A list containing none of the three,
     * or an empty list, gives null.
     */
    public CssName getDisplay() {
        Object dVal = getDeclared("display");
        if (dVal == null) {
            return null;
        }
        CssName cName = null;
        if (dVal instanceof CssName) {
            cName = (CssName) dVal;
        } else if (dVal instanceof String) {
            cName = CssName.fromString((String) dVal);
        } else if (dVal instanceof TermList) {
            TermList list = (TermList) dVal;
            if (list.size() > 0) {
                String sVal = dVal.toString();
                boolean block = sVal.contains("block");
                boolean table = sVal.contains("table");
                boolean flex = sVal.contains("flex");

                if (sVal.contains("inline")) {
                    if (flex) {
                        cName = CssName.fromString("inline-flex");
                    } else if (table) {
                        cName = CssName.fromString("inline-table");
                    } else if (block) {
                        cName = CssName.fromString("inline-block");
                    } else {
                        cName = null;
                    }
                } else {
                    if (flex) {
                        cName = CssName.fromString("flex");
                    } else if (table) {
                        cName = CssName.fromString("table");
                    } else if (block) {
                        cName = CssName.fromString("block");
                    } else {
                        cName = null;
                    }
                }
            }
        }
        return cName;
    }

    /**
     * A null display, whether nothing was declared or a keyword list could not be read, counts as
     * inline-level, like the four inline display keywords.
     */
    public boolean isInlineLevel() {
        CssName d = getDisplay();
        if (
                d == null
                        || d == CssName.inline
                        || d == CssName.inlineBlock
                        || d == CssName.inlineTable
                        || d == CssName.inlineFlex
        ) {
            return true;
        }
        return false;
    }

    /**
     * True for row-reverse and column-reverse.
     */
    public boolean isFlexReverse() {
        boolean isReverse = (
                getFlexDirection() == FlexDirection.FlowRowReverse ||
                        getFlexDirection() == FlexDirection.FlowColumnReverse
        );
        return isReverse;

    }

    public Length getHeight() {
        return getLength("height");
    }

    public Length getWidth() {
        return getLength("width");
    }

    /**
     * autoItemPosition returns ItemPositionAuto, so the answer comes from the owner's parent's
     * align-items, with normal swapped for normalValueBehavior. The owner and its parent must
     * exist. Example: a parent with align-items center gives ItemPositionCenter, and a parent with
     * nothing set gives normalValueBehavior.
     */
    public ItemPosition getAlignSelf(StyleDeclaration parent, ItemPosition normalValueBehavior) {
        if (
                autoItemPosition() == ItemPosition.ItemPositionAuto
        ) {
            return owner.getParent().getStyle().resolveAlignSelf(normalValueBehavior);
        }
        return resolveItemPosition(parseAlignSelf(), normalValueBehavior);
    }

    /**
     * Only normal is replaced by the caller's fallback; every other position, auto included,
     * passes through.
     */
    private ItemPosition resolveItemPosition(ItemPosition alignMode, ItemPosition normalValueBehavior) {
        if (alignMode == ItemPosition.ItemPositionNormal) {
            return normalValueBehavior;
        }
        return alignMode;
    }

    private ItemPosition resolveAlignSelf(ItemPosition normalValueBehavior) {
        return resolveItemPosition(parseAlignItems(), normalValueBehavior);
    }

    /**
     * The value is resolved with getStringOr and lowercased; when nothing is set it is treated as
     * "auto".
     */
    public ItemPosition parseAlignSelf() {
        String sVal = getStringOr("align-self", "auto").toLowerCase();
        ItemPosition value = parseItemPosition(sVal);
        return value;
    }

    /**
     * Same as parseAlignSelf, with "normal" used when nothing is set.
     */
    public ItemPosition parseAlignItems() {
        String sVal = getStringOr("align-items", "normal").toLowerCase();
        ItemPosition value = parseItemPosition(sVal);
        return value;
    }

    /**
     * Uses the same parser as align-self, so space-between and similar values come back as
     * ItemPosition values, and unknown text becomes ItemPositionAuto.
     */
    public ItemPosition getAlignContent() {
        String sVal = getStringOr("align-content", "normal").toLowerCase();
        ItemPosition value = parseItemPosition(sVal);
        return value;
    }


    /**
     * Trace: a flex-basis that is not auto returns true at once. Otherwise a non-auto width
     * decides, giving true only when it is in em. Otherwise a non-auto min-width decides the same
     * way. When both are auto the result is false.
     */
    public boolean isSizeAuto() {
        if (!getFlexBasis().isAuto()) {
            return true;
        }
        Length _width = getLength("width");
        if (!_width.isAuto()) {
            return _width.isEm();
        } else {
            Length _minWidth = getLength("min-width");
            if (!_minWidth.isAuto()) {
                return _minWidth.isEm();
            } else {
                return false;
            }
        }
    }

    /**
     * Matches exact lowercase text. "baseline" and "first baseline" both give
     * ItemPositionBaseline. Text with extra words, such as "center center", matches nothing and
     * gives ItemPositionAuto.
     */
    private ItemPosition parseItemPosition(String sVal) {
        if ("auto".equals(sVal)) return ItemPosition.ItemPositionAuto;
        if ("normal".equals(sVal)) return ItemPosition.ItemPositionNormal;

        if ("stretch".equals(sVal)) return ItemPosition.ItemPositionStretch;
        if ("first baseline".equals(sVal)) return ItemPosition.ItemPositionBaseline;
        if ("last baseline".equals(sVal)) return ItemPosition.ItemPositionLastBaseline;
        if ("center".equals(sVal)) return ItemPosition.ItemPositionCenter;
        if ("start".equals(sVal)) return ItemPosition.ItemPositionStart;
        if ("end".equals(sVal)) return ItemPosition.ItemPositionEnd;
        if ("self-start".equals(sVal)) return ItemPosition.ItemPositionSelfStart;
        if ("self-end".equals(sVal)) return ItemPosition.ItemPositionSelfEnd;
        if ("flex-start".equals(sVal)) return ItemPosition.ItemPositionFlexStart;
        if ("flex-end".equals(sVal)) return ItemPosition.ItemPositionFlexEnd;
        if ("left".equals(sVal)) return ItemPosition.ItemPositionLeft;
        if ("right".equals(sVal)) return ItemPosition.ItemPositionRight;
        if ("space-around".equals(sVal)) return ItemPosition.ItemPositionSpaceAround;
        if ("space-between".equals(sVal)) return ItemPosition.ItemPositionSpaceBetween;

        if ("space-evenly".equals(sVal)) return ItemPosition.ItemPositionSpaceEvenly;

        if ("baseline".equals(sVal)) return ItemPosition.ItemPositionBaseline;

        return ItemPosition.ItemPositionAuto;

    }

    private ItemPosition autoItemPosition() {
        return ItemPosition.ItemPositionAuto;
    }


    /**
     * Each of these size, margin and inset getters goes through getLength, so inheritance follows
     * getValueOr, and the result is Length.NOT_SET rather than null when nothing applies.
     */
    public Length getMaxWidth() {
        return getLength("max-width");
    }

    public Length getMaxHeight() {
        return getLength("max-height");
    }

    public Length getMinHeight() {
        return getLength("min-height");
    }

    public Length getMinWidth() {
        return getLength("min-width");
    }

    public Length getMarginTop() {
        return getLength("margin-top");
    }

    public Length getMarginLeft() {
        return getLength("margin-left");
    }

    public Length getMarginBottom() {
        return getLength("margin-bottom");
    }

    public Length getMarginRight() {
        return getLength("margin-right");
    }

    public Length getMarginLeftValue() {
        return getLength("margin-left");
    }

    public Length getMarginRightValue() {
        return getLength("margin-right");
    }

    /**
     * isVertical is true for horizontal-tb, horizontal-bt and unrecognized modes, so in the
     * default horizontal-tb case the inline size is the width; vertical-lr and vertical-rl give
     * the height. The min, max and block-size getters below switch on the same test.
     */
    public Length getInlineSize() {
        return isVertical() ? getWidth() : getHeight();
    }

    public Length getBlockSize() {
        return isVertical() ? getHeight() : getWidth();
    }

    public Length getMinInlineSize() {
        return isVertical() ? getMinWidth() : getMinHeight();
    }

    public Length getMaxInlineSize() {
        return isVertical() ? getMaxWidth() : getMaxHeight();
    }


    public Length getMinBlockSize() {
        return isVertical() ? getMinHeight() : getMinWidth();
    }

    public Length getMaxBlockSize() {
        return isVertical() ? getMaxHeight() : getMaxWidth();
    }


    /**
     * Resolved through getCssName, so inherited values count. vertical-lr maps to
     * LeftToRightWritingMode and vertical-rl to RightToLeftWritingMode. Absent or unrecognized
     * values give TopToBottomWritingMode.
     */
    public WritingMode getWritingMode() {
        Term writingMode = getCssName("writing-mode");
        if (writingMode == CssName.horizontalTb) {
            return WritingMode.TopToBottomWritingMode;
        }
        if (writingMode == CssName.horizontalBt) {
            return WritingMode.BottomToTopWritingMode;
        }
        if (writingMode == CssName.verticalLr) {
            return WritingMode.LeftToRightWritingMode;
        }
        if (writingMode == CssName.verticalRl) {
            return WritingMode.RightToLeftWritingMode;
        }
        return WritingMode.TopToBottomWritingMode;
    }


    /**
     * Absent or unlisted values, such as baseline, give ContentPositionNormal.
     */
    public ContentAlignment getJustifyContent() {
        Term jContent = getCssName("justify-content");
        if (jContent == CssName.center) {
            return ContentAlignment.ContentPositionCenter;
        }
        if (jContent == CssName.start) {
            return ContentAlignment.ContentPositionStart;
        }
        if (jContent == CssName.end) {
            return ContentAlignment.ContentPositionEnd;
        }
        if (jContent == CssName.left) {
            return ContentAlignment.ContentPositionLeft;
        }
        if (jContent == CssName.right) {
            return ContentAlignment.ContentPositionRight;
        }
        if (jContent == CssName.flexStart) {
            return ContentAlignment.ContentPositionFlexStart;
        }
        if (jContent == CssName.flexEnd) {
            return ContentAlignment.ContentPositionFlexEnd;
        }
        if (jContent == CssName.stretch) {
            return ContentAlignment.ContentDistributionStretch;
        }
        if (jContent == CssName.spaceBetween) {
            return ContentAlignment.ContentDistributionSpaceBetween;
        }
        if (jContent == CssName.spaceAround) {
            return ContentAlignment.ContentDistributionSpaceAround;
        }
        if (jContent == CssName.spaceEvenly) {
            return ContentAlignment.ContentDistributionSpaceEvenly;
        }

        return ContentAlignment.ContentPositionNormal;

    }

    public Length getFlexBasis() {
        return getLength("flex-basis");
    }

    /**
     * Absent or unrecognized values give FlexNoWrap.
     */
    public FlexWrap getFlexWrap() {
        Term fWrap = getCssName("flex-wrap");
        if (fWrap == CssName.nowrap) {
            return FlexWrap.FlexNoWrap;
        }
        if (fWrap == CssName.wrap) {
            return FlexWrap.FlexWrap;
        }
        if (fWrap == CssName.wrapReverse) {
            return FlexWrap.FlexWrapReverse;
        }
        return FlexWrap.FlexNoWrap;
    }


    /**
     * Absent or unrecognized values give FlowRow.
     */
    public FlexDirection getFlexDirection() {
        Term direction = getCssName("flex-direction");
        if (direction == CssName.row) {
            return FlexDirection.FlowRow;
        }
        if (direction == CssName.rowReverse) {
            return FlexDirection.FlowRowReverse;
        }
        if (direction == CssName.column) {
            return FlexDirection.FlowColumn;
        }
        if (direction == CssName.columnReverse) {
            return FlexDirection.FlowColumnReverse;
        }
        return FlexDirection.FlowRow;
    }

    public boolean isFlexColumn() {
        FlexDirection lFlowDirection = getFlexDirection();
        return (lFlowDirection == FlexDirection.FlowColumn ||
                lFlowDirection == FlexDirection.FlowColumnReverse);
    }

    /**
     * Has no default: an unset flex-grow is NOT_SET, whereas getFlexShrink below substitutes a
     * fixed 1.
     */
    public Length getFlexGrow() {
        return getLength("flex-grow");
    }

    public Length getFlexShrink() {
        return getLengthOr("flex-shrink", 1);
    }

    /**
     * Only hidden is told apart; scroll, auto and every other value give OVISIBLE.
     * getOverflowValue below does the same.
     */
    public OverflowValue getOverflow() {
        String sVal = getStringOr("overflow", "visible");
        if ("hidden".equals(sVal)) {
            return OverflowValue.OHIDDEN;
        }
        return OverflowValue.OVISIBLE;
    }

    public OverflowValue getOverflowValue() {
        String sVal = getStringOr("overflow", "visible");
        if ("hidden".equals(sVal)) {
            return OverflowValue.OHIDDEN;
        }
        return OverflowValue.OVISIBLE;
    }

    /**
     * True only for LeftToRightWritingMode and RightToLeftWritingMode, which getWritingMode
     * produces from vertical-lr and vertical-rl.
     */
    public boolean isHorizontalWritingMode(WritingMode mode) {
        return mode == WritingMode.LeftToRightWritingMode || mode == WritingMode.RightToLeftWritingMode;
    }

    public boolean isVerticalMode(WritingMode mode) {

        return !isHorizontalWritingMode(mode);

    }

    public boolean isVertical() {
        return !isHorizontalWritingMode(getWritingMode());
    }


    public Length getLeft() {
        return getLength("left");
    }

    public Length getRight() {
        return getLength("right");
    }

    public Length getTop() {
        return getLength("top");
    }

    public Length getBottom() {
        return getLength("bottom");
    }

    /**
     * Both insets must be auto; an unset inset arrives from getLength as NOT_SET.
     */
    public boolean isHorizontalAuto() {
        return getLeft().isAuto() && getRight().isAuto();
    }

    public boolean isVerticalAuto() {
        return getTop().isAuto() && getBottom().isAuto();
    }

    public boolean hasAutoMargin() {
        return getMarginLeft().isAuto() || getMarginRight().isAuto();
    }

    /**
     * With a horizontal writing mode the left/right pair is tested, otherwise top/bottom;
     * isVerticalAutoInset tests the opposite pair.
     */
    public boolean isHorizontalAutoInset(boolean isHorizontalWritingM) {
        return isHorizontalWritingM ? isHorizontalAuto() : isVerticalAuto();
    }

    public boolean isVerticalAutoInset(boolean isHorizontalWritingM) {
        return isHorizontalWritingM ? isVerticalAuto() : isHorizontalAuto();
    }

    /**
     * Returns Length.NOT_SET whatever style is passed, as do the next three sizing methods.
     */
    public Length getAutoSize(StyleDeclaration style) {
        return Length.NOT_SET;

    }

    public Length getDefaultSize(StyleDeclaration style) {
        return Length.NOT_SET;
    }


    public Length getFallbackSize(StyleDeclaration style) {
        return Length.NOT_SET;
    }

    public Length getPlaceholderSize(StyleDeclaration style) {
        return Length.NOT_SET;
    }

    /**
     * True when any of the four margins is not auto.
     */
    public boolean hasMargin() {
        return !getMarginLeft().isAuto() ||
                !getMarginRight().isAuto() ||
                !getMarginTop().isAuto() ||
                !getMarginBottom().isAuto();
    }

    public Term getBoxSizing() {
        return getCssName("box-sizing");
    }

    /**
     * Absent, stretch and unrecognized values give BSTRETCH. An inherit term asks the parent's
     * style and needs a parent.
     */
    public BoxAlign getBoxAlign() {

        Term justify = getCssName("box-align");
        if (justify == null || CssName.stretch == justify) {
            return BoxAlign.BSTRETCH;
        } else if (CssName.start == justify) {
            return BoxAlign.BSTART;
        } else if (CssName.center == justify) {
            return BoxAlign.BCENTER;
        } else if (CssName.end == justify) {
            return BoxAlign.BEND;
        } else if (CssName.baseline == justify) {
            return BoxAlign.BBASELINE;
        } else if (CssName.inherit == justify) {
            CellElement savedOwner = owner;
            BoxAlign boxAlign = owner.getParent().getStyle().getBoxAlign();
            owner = savedOwner;
            return boxAlign;
        }

        return BoxAlign.BSTRETCH;
    }

    /**
     * Absent, initial, horizontal, inline-axis and unrecognized values give HORIZONTAL, and
     * vertical gives VERTICAL. An inherit term asks the parent's style.
     */
    public BoxOrient getBoxOrient() {

        Term orient = getCssName("box-orient");
        if (orient == null || CssName.initial == orient) {
            return BoxOrient.HORIZONTAL;
        } else if (CssName.vertical == orient) {
            return BoxOrient.VERTICAL;
        } else if (CssName.horizontal == orient || CssName.inlineAxis == orient) {
            return BoxOrient.HORIZONTAL;
        } else if (CssName.inherit == orient) {
            CellElement savedOwner = owner;
            BoxOrient boxOrient = owner.getParent().getStyle().getBoxOrient();
            owner = savedOwner;
            return boxOrient;
        }

        return BoxOrient.HORIZONTAL;
    }

    /**
     * True for vertical-rl and horizontal-bt.
     */
    public boolean isReversedWritingMode() {
        WritingMode mode = getWritingMode();
        return mode == WritingMode.RightToLeftWritingMode || mode == WritingMode.BottomToTopWritingMode;
    }

    /**
     * Stored as a computed value to mark that a key holds a keyword; isKeywordValue tests for it.
     */
    public static class KeywordMarker {
    }

    /**
     * getJustifyContent produces every value here except ContentPositionBaseline,
     * ContentPositionLastBaseline and ContentDistributionDefault.
     */
    public enum ContentAlignment {
        // positional alignment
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

        // distribution
        ContentDistributionDefault,
        ContentDistributionSpaceBetween,
        ContentDistributionSpaceAround,
        ContentDistributionSpaceEvenly,
        ContentDistributionStretch
    }

    public enum GridSide {
        ColumnStartSide,
        ColumnEndSide,
        RowStartSide,
        RowEndSide
    }


    public enum GridPosition {
        AutoPosition,
        ExplicitPosition,
        SpanPosition,
        NamedGridAreaPosition
    }

    public enum GridTrackType {
        LengthType,
        FlexType
    }

    public enum GridTrackSizing {
        LengthTrackSizing,
        MinMaxTrackSizing,
        FitContentTrackSizing,
    }

    public enum BoxAlign {
        BSTRETCH,
        BSTART,
        BCENTER,
        BEND,
        BBASELINE
    }

    /**
     * getOverflow and getOverflowValue return only OVISIBLE and OHIDDEN.
     */
    public enum OverflowValue {
        OVISIBLE,
        OHIDDEN,
        OSCROLL,
        OAUTO,
        OOVERLAY,
        OPAGEDX,
        OPAGEDY
    }

    public enum BoxOrient {
        HORIZONTAL,
        VERTICAL
    }

    public enum IntrinsicSizeType {
        MainOrPreferredSize,
        MinSize,
        MaxSize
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


    public enum FlexDirection {
        FlowRow,
        FlowRowReverse,
        FlowColumn,
        FlowColumnReverse,
    }

    public enum FlexWrap {
        FlexNoWrap,
        FlexWrap,
        FlexWrapReverse
    }

    public enum IntrinsicLinePosition {
        PositionOnContainingLine,
        PositionOfInteriorLineBoxes
    }

    public enum LineOrientation {
        HorizontalLine,
        VerticalLine
    }

    public enum PhysicalSide {
        NilSide,
        TopSide,
        RightSide,
        BottomSide,
        LeftSide
    }

    public enum LogicalSide {
        BeforeSide,
        EndSide,
        AfterSide,
        StartSide
    }

    public enum OverflowAlignment {
        OverflowAlignmentDefault,
        OverflowAlignmentUnsafe,
        OverflowAlignmentSafe
    }

    public enum MarkScope {
        MarkOnlyThis,
        MarkContainingBlockChain,
    }

    public enum WritingMode {
        TopToBottomWritingMode,
        BottomToTopWritingMode,
        LeftToRightWritingMode,
        RightToLeftWritingMode
    }

    public enum Direction {
        LTR,
        RTL
    }

    public enum RowReverseFlip {
        FlipForRowReverse,
        NoFlipForRowReverse
    }

    public enum FlexibilityDirection {
        PositiveFlexibility,
        NegativeFlexibility
    }

    public enum InfinityHandling {
        AllowInfinity,
        ForbidInfinity,
    }

    public enum TrackAxis {
        ForColumns,
        ForRows,
    }

    public enum TrackResolutionStep {
        ResolveIntrinsicMinimums,
        ResolveContentBasedMinimums,
        ResolveMaxContentMinimums,
        ResolveIntrinsicMaximums,
        ResolveMaxContentMaximums,
        MaximizeTracks
    }

    public enum GridAxis {
        GridAxisStart,
        GridAxisEnd,
        GridAxisCenter,
    }

    public enum GridDefiniteness {
        UntranslatedDefinite,
        TranslatedDefinite,
        Indefinite
    }

    public enum GridSizingPurpose {
        TrackSizing,
        IntrinsicSizeComputation
    }

    public enum GridSizingIteration {
        ColumnSizingFirstIteration,
        RowSizingFirstIteration,
        ColumnSizingSecondIteration,
        RowSizingSecondIteration,
    }

    /**
     * getFloat maps each keyword to its value one to one; None also covers unset and unrecognized
     * values.
     */
    public enum FloatSide {
        None,
        Left,
        Right,
        InlineStart,
        InlineEnd
    }

    /**
     * Unset is also the result at the root, for TextElement owners and for unknown keywords.
     */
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

    /**
     * Normal also covers absent and unrecognized values.
     */
    public enum WhiteSpaceMode {
        Normal, Nowrap, Pre, PreWrap, PreLine, BreakSpaces;
    }


}
