/*
 * Wraps a SAX attribute list and its matching declarations. Every typed getter goes through
 * getAttribute, so the same CSS-over-markup order applies to floats, lists, lengths and colours;
 * getColor also consults the inherited Style. Absent or unreadable values generally come back as
 * null, while getLength, resolveLength and the getters that take a default substitute their
 * fallback.
 */
package com.melvatro.svg.parser;

import com.melvatro.css.Declarations;
import com.melvatro.html.doc.RgbColor;

import java.awt.Color;

import org.xml.sax.Attributes;

/**
 * The attributes of one SVG element together with the CSS declarations that apply to it. A CSS
 * value wins over the attribute of the same name. Numbers are read in user units (px): pt, pc, in,
 * cm, mm, em and ex are converted, and "n%" reads as the fraction n/100 unless a base is given.
 */
public class SvgAttributes {
    private final Attributes attrs;
    private final Declarations declarations;

    public SvgAttributes(Attributes attrs, Declarations declarations) {
        this.attrs = attrs;
        this.declarations = declarations;
    }

    /** The attribute as written in the markup, CSS left aside; the name is matched in any case. */
    public String getRawAttribute(String name) {
        // With no SAX attributes, only CSS can supply a value through getAttribute.
        if (attrs == null) {
            return null;
        }
        // The exact qualified name is tried first. The loop runs only when that finds nothing, and
        // it stops at the first attribute whose name matches ignoring case.
        String v = attrs.getValue(name);
        for (int i = 0; v == null && i < attrs.getLength(); i++) {
            if (name.equalsIgnoreCase(attrs.getQName(i))) {
                v = attrs.getValue(i);
            }
        }
        return v;
    }

    /** The CSS value of the property, else the attribute. */
    public String getAttribute(String name) {
        if (declarations != null) {
            // The CSS lookup always uses the lowercased name, whatever case the caller passes.
            Object v = declarations.get(name.toLowerCase());
            if (v != null) {
                // A CSS value of any type is turned into trimmed text, so the parsers below see
                // strings from either source.
                return v.toString().trim();
            }
        }
        String v = getRawAttribute(name);
        return v == null ? null : v.trim();
    }

    public String getAttributeOr(String name, String def) {
        String v = getAttribute(name);
        return v == null ? def : v;
    }

    public Float getFloat(String name) {
        return parseLength(getAttribute(name), null);
    }

    public Float getFloat(String name, Float def) {
        Float f = getFloat(name);
        return f == null ? def : f;
    }

    /**
     * Alias of getFloat(name, def); getOptionalFloat below is likewise an alias of getFloat(name).
     */
    public Float getFloatAttribute(String name, Float def) {
        return getFloat(name, def);
    }

    public Float getOptionalFloat(String name) {
        return getFloat(name);
    }

    /**
     * A length whose percentage refers to base; an absent or unreadable value gives base.
     */
    public Float getLength(String name, Float base) {
        Float f = parseLength(getAttribute(name), base);
        return f == null ? base : f;
    }

    /**
     * An empty or unreadable list gives null rather than an empty list.
     */
    public FloatList getFloatList(String name) {
        String v = getAttribute(name);
        if (v == null || v.length() == 0) {
            return null;
        }
        try {
            return FloatList.parse(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Resolves a length; a percentage is taken of base. An unreadable value gives 0. */
    public static float resolveLength(String value, Float base) {
        // Unlike getLength, an unreadable value becomes 0 here, not base.
        Float f = parseLength(value, base);
        return f == null ? 0 : f.floatValue();
    }

    private static Float parseLength(String v, Float base) {
        if (v == null) {
            return null;
        }
        v = v.trim();
        float factor = 1;
        String lower = v.toLowerCase();
        // With a base the percentage is taken of it, so "50%" with base 200 gives 100. Without a
        // base it is a fraction, so "50%" gives 0.5.
        if (v.endsWith("%")) {
            factor = base == null ? 0.01f : base.floatValue() / 100;
            v = v.substring(0, v.length() - 1);
        } else if (lower.length() > 2 && Character.isLetter(lower.charAt(lower.length() - 1))) {
            String unit = lower.substring(lower.length() - 2);
            if (unit.equals("px")) factor = 1;
            else if (unit.equals("pt")) factor = 96f / 72;
            else if (unit.equals("pc")) factor = 16;
            else if (unit.equals("in")) factor = 96;
            else if (unit.equals("cm")) factor = 96 / 2.54f;
            else if (unit.equals("mm")) factor = 96 / 25.4f;
            else if (unit.equals("em")) factor = 16;
            else if (unit.equals("ex")) factor = 8;
            else return null;
            v = v.substring(0, v.length() - 2);
        }
        // A plain number keeps factor 1, and text that is not a number, such as "auto", gives
        // null.
        try {
            return Float.valueOf(Float.parseFloat(v.trim()) * factor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The colour of a paint property. "none" gives null; an absent value or "inherit" gives the
     * inherited fill or stroke of style.
     */
    public Color getColor(String name, Style style) {
        String v = getAttribute(name);
        // An absent value and "inherit" both fall back to style. Only fill and stroke have
        // inherited colours; any other name gives null.
        if (v == null || v.equalsIgnoreCase("inherit")) {
            if (style == null) {
                return null;
            }
            return name.equals("fill") ? style.fill : name.equals("stroke") ? style.stroke : null;
        }
        v = v.toLowerCase();
        if (v.equals("none")) {
            return null;
        }
        if (v.equals("transparent")) {
            return new Color(0, 0, 0, 0);
        }
        if (v.equals("currentcolor")) {
            // currentColor reads this element's own color. Passing a null style keeps an absent
            // color from inheriting, so a missing color, or a color that is itself currentColor,
            // yields black.
            Color c = name.equals("color") ? null : getColor("color", null);
            return c == null ? Color.BLACK : c;
        }
        try {
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                // Three-digit hex doubles each digit, so "#f80" becomes "ff8800". The Color(int)
                // constructor makes the result opaque.
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                return new Color(Integer.parseInt(hex, 16));
            }
            if (v.startsWith("rgb")) {
                // Parts are split on commas, spaces or slashes, so "rgb(255 0 0 / 50%)" gives
                // ["255", "0", "0", "50%"]. Percent channels scale by 2.55, and each channel is
                // clamped to 0–255.
                String[] parts = v.substring(v.indexOf('(') + 1, v.lastIndexOf(')')).trim().split("[,\\s/]+");
                int[] c = new int[3];
                for (int i = 0; i < 3; i++) {
                    String p = parts[i].trim();
                    c[i] = p.endsWith("%") ? Math.round(Float.parseFloat(p.substring(0, p.length() - 1)) * 2.55f)
                            : Math.round(Float.parseFloat(p));
                    c[i] = Math.max(0, Math.min(255, c[i]));
                }
                int a = 255;
                if (parts.length > 3) {
                    String p = parts[3].trim();
                    // Alpha is a 0–1 number or a percentage. Both 0.5 and "50%" give round(127.5)
                    // = 128.
                    float f = p.endsWith("%") ? Float.parseFloat(p.substring(0, p.length() - 1)) / 100 : Float.parseFloat(p);
                    a = Math.max(0, Math.min(255, Math.round(f * 255)));
                }
                return new Color(c[0], c[1], c[2], a);
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Anything else is tried as a colour name; when fromName finds nothing, the result is
        // null.
        RgbColor named = RgbColor.fromName(v);
        return named == null ? null : named.toAwtColor();
    }
}
