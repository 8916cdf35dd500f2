/*
 * Bag of inherited SVG paint and font values. The boxed Float fields and the references stay null
 * when no ancestor set them, so "unset" differs from zero; the int linecap and linejoin default to
 * 0.
 */
package com.melvatro.svg.parser;

import java.awt.Color;

/**
 * The presentation state an SVG container hands down to its children (kept on a stack).
 */
public class Style {
    public Color fill;
    public Color stroke;
    public Float strokeWidth;
    public Float strokeOpacity;
    public Float fillOpacity;
    public int strokeLinecap;
    public int strokeLinejoin;
    public FloatList dashArray;
    public Gradient fillGradient;
    public String fontFamily;
    public Float fontSize;
    public String fontStyle;
    public String fontWeight;
    public String textAnchor;
}
