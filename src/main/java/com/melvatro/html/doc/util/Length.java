/*
 * A length held as a type tag and a float value, where percentages are stored as fractions (0.5
 * means 50%). The of() factories intern instances in the shared synchronized list CACHE, so equal
 * lengths share one object. The resolve methods turn percent, em and rem values into pixels from a
 * base and font sizes. AbsoluteLength and CalcLength override comparison and resolution for
 * physical units and calc() expressions.
 */
package com.melvatro.html.doc.util;

import com.melvatro.html.doc.elements.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Length implements Comparable<Length> {

    /**
     * Units for AbsoluteLength, which converts each of them to points when resolved.
     */
    public enum Unit {
        MM,
        CM,
        PT,
        PA, 
        IN
    }

    public static Length getZero() {
        return ZERO;
    }
    
    Length (LengthType type, float value) {
        this.type = type;
        this.value = value;
    }
    
    public boolean isAbsolute () {
        return this.type == Length.LengthType.Fixed;
    }
    
    public String toString () {
        if (isRelative()) return value + "em"; 
        if (isRootRelative()) return value + "rem"; 
        if (isPercent())  return ((int) (value * 100f)) + "%"; 
        // Fixed and all remaining types print their value cut to an int, so 12.7 prints "12".
        return "" + (int) value;
    }
    
    public int compareTo (Length o) {
        // any non-zero result means "not equal"
        if (o == null) return Short.MAX_VALUE;
        // Rejecting AbsoluteLength keeps a plain length from matching an absolute one of the same
        // type and value in CACHE.
        if (this.type != o.type || this.value != o.value || o instanceof AbsoluteLength) return Short.MAX_VALUE;
        return 0;
    }
    
    public boolean equals (Object obj) {
        if (!(obj instanceof Length)) return false;
        // List.indexOf calls equals on its argument, so CACHE lookups in of() go through this
        // method and, for an AbsoluteLength, through its own compareTo.
        return 0 == compareTo ((Length) obj);
    }
    
    Length() {
        this.value = 0.0F;
        this.type = Length.LengthType.Auto;
    }

    Length(float px) {
        this.value = px;
        this.type = Length.LengthType.Auto;
    }

    public static Length ofAuto(float value) {
        return of(Length.LengthType.Auto, value);
    }
    
    // Instances are interned in CACHE so that equal lengths are shared.
    public static Length of(Length.LengthType type, float value) {
        // The first instance registered wins: of(Fixed, 2) returns the FIXED_TWO object made at
        // class load, and the new instance is dropped.
        Length length = new Length(type, value);
        int index = CACHE.indexOf(length);
        if (index < 0) {
            CACHE.add(length);
            return length;
        } else {
            return CACHE.get(index);
        }
    }

    public static Length of(Length.LengthType type, float value, Length.Unit unit) {
        AbsoluteLength length = new AbsoluteLength(type, value, unit);
        int index = CACHE.indexOf(length);
        if (index < 0) {
            CACHE.add(length);
            return length;
        } else {
            return CACHE.get(index);
        }
    }

    public static Length of(Length.LengthType type, double value) {
        // The double is narrowed to float before the lookup, so doubles that round to the same
        // float share one instance.
        return of(type, (float)value);
    }

    public static Length of(Length.LengthType type, double value, Length.Unit unit) {
        return of(type, (float)value, unit);
    }

    public float getValue() {
        return this.value;
    }

    public boolean isNaN() {
        return this.value != this.value;
    }

    public int roundToInt() {
        // Adds 0.5 and truncates toward zero, so 2.5 gives 3 but -2.5 gives -2, unlike resolveInt.
        return (int)(this.getValue() + 0.5F);
    }

    public int resolveInt (float base, float emSize, float remSize) {
        if (this == Length.ZERO) return 0;
        float pixel = 0;
        // Percent multiplies the fraction by base, em and rem multiply by the font size cut to an
        // int, and all other types return the raw value: 1.5em with an emSize of 13.7 gives 1.5 ×
        // 13 = 19.5, which rounds away from zero to 20.
        if (this.isPercent()) pixel = this.getValue()*base;
        else if (this.isRelative()) pixel = this.getValue()*(int)emSize;
        else if (this.isRootRelative()) pixel = this.getValue()*(int)remSize;
        else pixel = this.getValue();
        return (int) (pixel + (pixel > 0 ? 0.5f : -0.5f));
    }

    public float resolveFloat (float base, float emSize, float remSize) {
        if (this == Length.ZERO) return 0;
        float pixel = 0;
        if (this.isPercent()) pixel = this.getValue()*base;
        else if (this.isRelative()) pixel = this.getValue()*(int)emSize;
        else if (this.isRootRelative()) pixel = this.getValue()*(int)remSize;
        else pixel = this.getValue();
        return pixel;
    }

    public int resolveInt (float base, Element e) {
        if (this == Length.ZERO) return 0;
        float pixel = 0;
        if (this.isPercent()) pixel = this.getValue()*base;
        else if (this.isRelative()) pixel = this.getValue()*(e==null? 16 : (int)e.getFontSize());
        else if (this.isRootRelative()) pixel = this.getValue()*(e==null? 16 : (int)e.getRootFontSize());
        else pixel = this.getValue();
        return (int) (pixel + (pixel > 0 ? 0.5f : -0.5f));
    }

    public float resolveFloat (float base, Element e) {
        if (this == Length.ZERO) return 0;
        float pixel = 0;
        if (this.isPercent()) pixel = this.getValue()*base;
        else if (this.isRelative()) pixel = this.getValue()*(e==null? 16 : (int)e.getFontSize());
        else if (this.isRootRelative()) pixel = this.getValue()*(e==null? 16 : (int)e.getRootFontSize());
        else pixel = this.getValue();
        return pixel;
    }

    public boolean isFixed() {
        return this.type == Length.LengthType.Fixed;
    }

    public boolean isPercentLike() {
        return this.isPercent() || this.isCalc();
    }

    public boolean isNonNegative () {
        return this.value>=0;
    }

    public boolean isAuto() {
        return this.type == Length.LengthType.Auto;
    }    

    public boolean isPercent() {
        return this.type == Length.LengthType.Percent;
    }

    public boolean isCalc() {
        return false;
    }

    public boolean isRootRelative() {
        return this.type == Length.LengthType.RootRelative;
    }

    public float getPercentValue() {
        return this.value * 100.0F;
    }

    public boolean isZero() {
        // Zero means a value in [0, EPSILON) whatever the type, so an auto 0 is zero, while -1e-6
        // is neither zero nor, by isNegative, negative.
        return this.value >= 0.0F && this.value < EPSILON;
    }

    public static boolean isNonNegativeNearZero (float value) {
        return value >= 0.0F && value < EPSILON;
    }

    public static boolean isBelowEpsilon (float value) {
        return value < EPSILON;
    }

    public boolean isRelative() {
        return this.type == Length.LengthType.Relative;
    }

    public boolean isUndefined() {
        return this.type == LengthType.Undefined || this.type == Length.LengthType.Auto;
    }

    public Length.LengthType getType() {
        return this.type;
    }

    public boolean isNegative() {
        return this.value < -EPSILON;
    }

    public static boolean nearlyEquals (float value1, float value2) {
        // The exact check comes first, so 0 against 0 returns before safeDivide would have to
        // compute 0/0.
        if (value1 == value2) return true;
        float diff = Math.abs(value1 - value2);
        float norm1 = Math.abs(value1);
        float norm2 = Math.abs(value2);
        // The difference is tested against both magnitudes: 100000 and 100000.5 differ by 5e-6 of
        // each and match, while 0 against any non-zero value fails because dividing by 0 gives
        // Float.MAX_VALUE.
        return safeDivide(diff, norm1) <= EPSILON && safeDivide(diff, norm2) <= EPSILON;
    }

    public static float safeDivide (float a, float b) {
        // Clamps a quotient that would overflow to Float.MAX_VALUE and one that would underflow to
        // 0; the first product is computed in double so the test itself cannot overflow.
        if (b < 1f && a > b * (double) Float.MAX_VALUE) {
            return Float.MAX_VALUE;
        } else if (b > 1f && a < b * Float.MIN_VALUE) {
            return 0f;
        }
        return a / b;
    }

    public boolean isResolved () {
        // True for fixed, percent, calc and em lengths; rem, auto and keyword types return false.
        return isFixed() || isPercentLike() || isRelative();
    }

    public boolean isDynamic() {
        return false;
    }

    public boolean isPublic() {
        return false;
    }

    public boolean isIntrinsic () {
        return false;
    }    
    
    public boolean isInherited () {
        return false;
    }

    public boolean isFlexible () {
        return false;
    }

    public boolean isDerived () {
        return false;
    }

    /** A plain number, such as a line-height of 1.5, which multiplies the font size. */
    public boolean isUnitless() {
        return this.type == LengthType.Default;
    }

    /** Em and percent lengths, which scale with the font size where a font size is the base. */
    public boolean isFontRelative() {
        return isRelative() || isPercent();
    }

    /** A keyword that stands where a length may stand (auto, normal, min-content …), not a measure. */
    public boolean isKeyword() {
        switch (this.type) {
            // Every other type, Undefined included, counts as a keyword.
            case Fixed: case Percent: case Relative: case RootRelative: case Default: case Calculated: case Fraction:
                return false;
            default:
                return true;
        }
    }

    /**
     * Percent values are fractions, so getPercentValue and toString multiply them by 100.
     */
    protected final float value;
    protected final Length.LengthType type;
    public static final double EPSILON = 1.0E-5D;
    /**
     * CACHE must be declared before the constants built with of(), because static fields
     * initialise in textual order and of() would otherwise use a null list.
     */
    public static List<Length> CACHE = Collections.synchronizedList(new ArrayList<>());
    /**
     * Built directly, so ZERO is not in CACHE and of(Auto, 0) returns a different object; the
     * resolve methods test for ZERO by identity.
     */
    public static final Length ZERO = new Length();
    public static final Length FIXED_ZERO = of(Length.LengthType.Fixed, 0.0F);
    public static final Length FIXED_ONE = of(Length.LengthType.Fixed, 1.0F);
    public static final Length FIXED_TWO = of(Length.LengthType.Fixed, 2.0F);
    /**
     * Equal under equals() to NORMAL, which is a separate object, so only == tells the two apart.
     */
    public static final Length DEFAULT_LINE_HEIGHT = of(Length.LengthType.Default, 1.2F);
    public static final Length PERCENT_MINUS_TWO = of(Length.LengthType.Percent, -2.0F);
    public static final Length PERCENT_MINUS_ONE = of(Length.LengthType.Percent, -1.0F);
    public static final Length UNDEFINED = of(Length.LengthType.Undefined, 0.0F);
    public static final Length MIN_CONTENT = of(Length.LengthType.MinContent, 0.0F);
    public static final Length MAX_CONTENT = of(Length.LengthType.MaxContent, 0.0F);
    /**
     * Markers compared by identity; built directly, so of() never hands them out for a parsed value.
     * NORMAL is line-height: normal (1.2 times the font size), FONT_METRICS a line height taken from the
     * font's ascent and descent.
     */
    public static final Length NORMAL = new Length(Length.LengthType.Default, 1.2F);
    public static final Length FONT_METRICS = new Length(Length.LengthType.Intrinsic, 0.0F);
    /**
     * The width of a box whose width is auto while its block layout runs: an auto length of its own
     * (not from CACHE), so no fixed width is applied and the width is taken from the content.
     */
    public static final Length UNCONSTRAINED = new Length(Length.LengthType.Auto, 0.0F);

    /**
     * The tag selects the resolve branch and which is...() predicates return true; a CalcLength
     * carries Calculated.
     */
    public static enum LengthType {
        Percent,
        Relative,
        RootRelative,
        Fixed,
        Default,
        Auto,
        Intrinsic,
        MinIntrinsic,
        MinContent,
        MaxContent,
        FillAvailable,
        FitContent, 
        Calculated, 
        Fraction,
        Undefined;
    }

}
