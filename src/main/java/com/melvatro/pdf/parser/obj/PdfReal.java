/*
 * Holds a PDF real number as a float, whose text form comes from TextUtil.formatNumber.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.util.TextUtil;

public final class PdfReal extends PdfNumeric {

	public final float value;

	public PdfReal(float value) {
		this.value = value;
	}

	public PdfReal(double value) {
		// Narrowed to float, so distinct doubles that round to the same float give equal PdfReal
		// values.
		this.value = (float) value;
	}

	@Override
	public String toString() {
		return TextUtil.formatNumber(value);
	}

	/**
	 * Exact float comparison. Only another PdfReal can match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PdfReal) {
			return this.value == ((PdfReal)obj).value;
		} else {
			return false;
		}
	}

	@Override
	public int getType() {
		return TYPE_FLOAT;
	}

	@Override
	public float floatValue() {
		return value;
	}

}
