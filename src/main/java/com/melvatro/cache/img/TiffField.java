/*
 * Holds one TIFF directory entry: a tag, a type code, a count and an untyped value array whose
 * Java element type must match the type code. The array getters cast value directly and throw
 * ClassCastException on a mismatch. The getXxxValue methods switch on the type to widen one
 * element, treating BYTE, UNDEFINED and SHORT as unsigned and dividing numerator by denominator
 * for the rational types. compareTo looks only at tags, so sorting fields orders them by tag.
 */
package com.melvatro.cache.img;

import java.io.Serializable;

/**
 * This class represents an Image File Directory (IFD) field in a TIFF 6.0
 * stream: a tag, a data type, a value count and the values themselves.
 * All arithmetic types are stored internally as arrays having a single primitive
 * type: byte, char, short, int, long, float, or double.
 *<p>
 * The correspondence between TIFF 6.0 data types and the types allowed for
 * their storage in the TIFFField are given in the following table.
 *<p>
 * <table>
 * <tr><td><b>TIFF 6.0 Data type</b></td>    <td><b>Java type</b></td>
 *     <td><b>TIFF 6.0 name</b></td>          <td><b>Explanation</b></td>
 * <tr><td>1</td>  <td>byte[]</td>   <td>BYTE</td>      <td> 8-bit unsigned integer</td>
 * <tr><td>2</td>  <td>String[]</td> <td>ASCII</td>     <td> ASCII strings</td>
 * <tr><td>3</td>  <td>char[]</td>   <td>SHORT</td>     <td> 16-bit (2-byte) unsigned integer</td>
 * <tr><td>4</td>  <td>long[]</td>   <td>LONG</td>      <td> 32-bit (4-byte) unsigned integer</td>
 * <tr><td>5</td>  <td>long[][2]</td><td>RATIONAL</td>  <td> Two LONGs: the first represents the numerator of a fraction; the second the denominator</td>
 * <tr><td>6</td>  <td>byte[]</td>   <td>SBYTE</td>     <td> 8-bit signed integer</td>
 * <tr><td>7</td>  <td>byte[]</td>   <td>UNDEFINED</td> <td> An 8-bit byte that may contain anything, depending on the definition of the field</td>
 * <tr><td>8</td>  <td>short[]</td>  <td>SSHORT</td>    <td> A 16-bit (2-byte) signed (twos-complement) integer</td>
 * <tr><td>9</td>  <td>int[]</td>    <td>SLONG</td>     <td> A 32-bit (4-byte) signed (twos-complement) integer </td>
 * <tr><td>10</td> <td>int[][2]</td> <td>SRATIONAL</td> <td> Pairs of signed integers used as fractions</td>
 * <tr><td>11</td> <td>float[]</td>  <td>FLOAT</td>     <td> single precision (4-byte) IEEE format</td>
 * <tr><td>12</td> <td>double[]</td> <td>DOUBLE</td>    <td> double precision (8-byte) IEEE format</td>
 * </table>
 *
 */
public class TiffField implements Comparable, Serializable
{
	private static final long serialVersionUID= 9088332901412823834L;

	public static final int BYTE = 1;
	public static final int ASCII = 2;
	public static final int SHORT = 3;
	public static final int LONG = 4;
	public static final int RATIONAL = 5;
	public static final int SBYTE = 6;
	public static final int UNDEFINED = 7;
	public static final int SSHORT = 8;
	public static final int SLONG = 9;
	public static final int SRATIONAL = 10;
	public static final int FLOAT = 11;
	public static final int DOUBLE = 12;

	/**
	 * value must be the array type the class table gives for type; neither constructor checks
	 * this, so a mismatch surfaces only when a getter casts.
	 */
	int tag;
	int type;
	int count;
	Object value;

	/**
	 * Leaves every field at zero or null for package code to fill in.
	 */
	TiffField() {
	}

	public TiffField(int tag,
			int type,
			int count,
			Object value) {
		this.tag = tag;
		this.type = type;
		this.count = count;
		this.value = value;
	}

	public int getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public byte[] getBytes() {
		return (byte[]) value;
	}

	public char[] getChars() {
		return (char[]) value;
	}

	public short[] getShorts() {
		return (short[]) value;
	}

	public int[] getInts() {
		return (int[]) value;
	}

	public long[] getLongs() {
		return (long[]) value;
	}

	public float[] getFloats() {
		return (float[]) value;
	}

	public double[] getDoubles() {
		return (double[]) value;
	}

	public int[][] getIntPairs() {
		return (int[][]) value;
	}

	public long[][] getLongPairs() {
		return (long[][]) value;
	}

	/**
	 * E.g. a stored byte -1 returns 255 for BYTE or UNDEFINED and -1 for SBYTE. LONG, ASCII,
	 * rational, FLOAT and DOUBLE throw ClassCastException.
	 */
	public int getIntValue(int index) {
		switch (type) {
			case BYTE:
			case UNDEFINED:
				return ((byte[]) value)[index] & 0xff; // Unsigned
			case SHORT:
				return ((char[]) value)[index] & 0xffff; // Unsigned
			case SBYTE:
				return ((byte[]) value)[index];
			case SSHORT:
				return ((short[]) value)[index];
			case SLONG:
				return ((int[]) value)[index];
			default:
				throw new ClassCastException();
		}
	}

	/**
	 * Accepts the int types plus LONG, returning the stored long unchanged; ASCII, rational and
	 * floating types throw.
	 */
	public long getLongValue(int index) {
		switch (type) {
			case BYTE:
			case UNDEFINED:
				return ((byte[]) value)[index] & 0xff; // Unsigned
			case SHORT:
				return ((char[]) value)[index] & 0xffff; // Unsigned
			case LONG:
				return ((long[]) value)[index];
			case SBYTE:
				return ((byte[]) value)[index];
			case SSHORT:
				return ((short[]) value)[index];
			case SLONG:
				return ((int[]) value)[index];
			default:
				throw new ClassCastException();
		}
	}

	/**
	 * Rationals are divided in double and then narrowed, e.g. {1, 3} gives 0.33333334f; a zero
	 * denominator yields infinity or NaN, not an exception. UNDEFINED and ASCII throw
	 * ClassCastException here.
	 */
	public float getFloatValue(int index) {
		switch (type) {
			case BYTE:
				return ((byte[]) value)[index] & 0xff;
			case SHORT:
				return ((char[]) value)[index] & 0xffff;
			case LONG:
				return ((long[]) value)[index];
			case RATIONAL: {
				long[] r = getLongPair(index);
				return (float) ((double) r[0]/ r[1]);
			}
			case SBYTE:
				return ((byte[]) value)[index];
			case SSHORT:
				return ((short[]) value)[index];
			case SLONG:
				return ((int[]) value)[index];
			case SRATIONAL: {
				int[] r = getIntPair(index);
				return (float) ((double) r[0]/ r[1]);
			}
			case FLOAT:
				return ((float[]) value)[index];
			case DOUBLE:
				return (float) ((double[]) value)[index];
			default:
				throw new ClassCastException();
		}
	}

	/**
	 * Makes the same conversions as getFloatValue without narrowing, e.g. {1, 3} gives
	 * 0.3333333333333333.
	 */
	public double getDoubleValue(int index) {
		switch (type) {
			case BYTE:
				return ((byte[]) value)[index] & 0xff;
			case SHORT:
				return ((char[]) value)[index] & 0xffff;
			case LONG:
				return ((long[]) value)[index];
			case RATIONAL: {
				long[] r = getLongPair(index);
				return (double) r[0]/ r[1];
			}
			case SBYTE:
				return ((byte[]) value)[index];
			case SSHORT:
				return ((short[]) value)[index];
			case SLONG:
				return ((int[]) value)[index];
			case SRATIONAL: {
				int[] r = getIntPair(index);
				return (double) r[0]/ r[1];
			}
			case FLOAT:
				return ((float[]) value)[index];
			case DOUBLE:
				return ((double[]) value)[index];
			default:
				throw new ClassCastException();
		}
	}

	public String getString(int index) {
		return ((String[]) value)[index];
	}

	/**
	 * Returns the stored inner array itself, so writing to it changes the field.
	 */
	public int[] getIntPair(int index) {
		return ((int[][]) value)[index];
	}

	/**
	 * For type LONG the whole long[] value is returned and index is ignored; for other types value
	 * must be a long[][].
	 */
	public long[] getLongPair(int index) {
		return (type == LONG) ? getLongs() : ((long[][]) value)[index];
	}

	/**
	 * Fields with equal tags compare as 0 whatever their type or values; null throws
	 * IllegalArgumentException, and a non-TiffField throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		if (o == null) {
			throw new IllegalArgumentException();
		}
		int oTag = ((TiffField) o).getTag();
		if (tag < oTag) {
			return -1;
		} else if (tag > oTag) {
			return 1;
		} else {
			return 0;
		}
	}
}
