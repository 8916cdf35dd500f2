/*
 * A length in a physical unit, built and interned by Length.of(type, value, unit), that resolves
 * by converting the value to points and dividing by the element context's scale, or by 1 when
 * there is no element. compareTo also checks the unit, so lengths that differ only in unit stay
 * distinct in Length.CACHE.
 */
package com.melvatro.html.doc.util;

import com.melvatro.html.doc.elements.Element;

public class AbsoluteLength extends Length {
	private Unit unit;

	AbsoluteLength (LengthType type, float value, Unit unit) {
		super (type, value);
		this.unit = unit;
	}

	@Override
	public boolean isAbsolute() { return true; }

	@Override
	public String toString () {
		if (isRelative()) return value + "em"; 
		if (isRootRelative()) return value + "rem"; 
		if (isPercent())  return ((int) (value * 100f)) + "%"; 
		// A fixed value prints with the enum name, so 2.5 in MM gives "2.5MM".
		return "" + value + "" + unit;
	}

 	@Override
  	public int compareTo (Length o) {
  		// any non-zero result means "not equal"
  		if (o == null) return Short.MAX_VALUE;
  		if (type != o.type || value != o.value) return Short.MAX_VALUE;
  		if (o instanceof AbsoluteLength 
  			&& unit == ((AbsoluteLength) o).unit) return 0;
  		return Short.MAX_VALUE;
  	}

	@Override
 	public int resolveInt (float base, Element e) {
 		if (this == Length.ZERO) return 0;
		float scale = e == null ? 1 : e.getContext().getScale();
 		// A scale of 0 falls back to 1, so the inversion below cannot divide by zero.
 		if (scale == 0) scale = 1f;
 		double inverseScale  = 1d/ scale;
 		// values are converted to points (2.835 pt per mm, 72 pt per inch) and scaled
 		switch (unit) {
	 		// Adding 0.5 before the cast rounds positive results to the nearest whole number, and
	 		// base is not used for any unit: 1 IN at scale 2 gives 72 × 0.5 = 36, and 1 MM at
	 		// scale 1 gives 2.835 + 0.5, which truncates to 3.
	 		case CM: return (int) ((value * 10f * 2.835d * inverseScale) + 0.5d);
 			case MM: return (int) ((value * 2.835d* inverseScale) + 0.5d);
 			case IN: return (int) ((value * 72d * inverseScale) + 0.5d);
 			case PT: return (int) ((value * inverseScale) + 0.5d);
 			case PA: return (int) ((value * 12f * inverseScale) + 0.5d);
 		}
		return (int) resolveFloat (base, e);
	}

 	@Override
 	public float resolveFloat (float base, Element e) {
 		if (this == Length.ZERO) return 0;
 		float scale = e == null ? 1 : e.getContext().getScale();
 		if (scale == 0f) scale=1f;
 		double inverseScale = 1d/ scale;
 		switch (unit) {
	 		case CM: return (float) (value * 10f * 2.835d * inverseScale);
 			case MM: return (float) (value * 2.835d* inverseScale );
 			case IN: return (float) (value * 72d * inverseScale );
 			case PT: return (float) (value*inverseScale);
 			case PA: return (float) (value * 12f * inverseScale);
 		}
		return value;
	}

	/**
	 * Without an element the scale is 1, as in resolveFloat(base, null); calc() terms resolve this way.
	 */
	@Override
	public float resolveFloat (float base, float emSize, float remSize) {
		return resolveFloat (base, (Element) null);
	}

}
