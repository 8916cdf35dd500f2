/*
 * Reads the position, spacing, anchor, colour and font settings of a text element once, at
 * construction, from its SvgAttributes and the inherited style. The package-private no-argument
 * form leaves every field null.
 */
package com.melvatro.svg.parser;

import java.awt.Color;

/**
 * The attributes of one text, tspan or textPath element. Font values and the fill colour that the
 * element does not set come from the inherited style; what stays null falls back to the parent
 * text block (see TextRun).
 */
public class TextAttributes {
    public Float x;
    public Float y;
    /** Kept as written, because a percentage refers to the path length (textPath). */
    public String dx;
    public Float dy;
    public Float textLength;
    public String textAnchor;
    public Color color;
    public String fontFamily;
    public Float fontSize;
    public String fontStyle;
    public String fontWeight;
    public String styleName;
    public String variant;

    /** Attributes of a text run that sets nothing itself. */
    TextAttributes() {
    }

    public TextAttributes(SvgAttributes attrs, Style style) {
        x = attrs.getFloat("x");
        y = attrs.getFloat("y");
        // Unlike x and dy, dx comes from the markup only, so a CSS declaration for dx is never
        // seen.
        dx = attrs.getRawAttribute("dx");
        dy = attrs.getFloat("dy");
        textLength = attrs.getFloat("textLength");
        textAnchor = attrs.getAttribute("text-anchor");
        // getColor already falls back to the inherited fill, which is why colour is missing from
        // the block below. "none" leaves it null.
        color = attrs.getColor("fill", style);
        fontFamily = attrs.getAttribute("font-family");
        fontSize = attrs.getFloat("font-size");
        fontStyle = attrs.getAttribute("font-style");
        fontWeight = attrs.getAttribute("font-weight");
        // The class attribute is also read raw, without CSS.
        styleName = attrs.getRawAttribute("class");
        variant = attrs.getAttribute("font-variant");
        // With a null style every unset font field stays null. x, y, dy, textLength and variant
        // are never inherited here.
        if (style != null) {
            if (textAnchor == null) textAnchor = style.textAnchor;
            if (fontFamily == null) fontFamily = style.fontFamily;
            if (fontSize == null) fontSize = style.fontSize;
            if (fontStyle == null) fontStyle = style.fontStyle;
            if (fontWeight == null) fontWeight = style.fontWeight;
        }
    }
}
