package com.melvatro.pdf.parser.obj;

/**
 * Class representing PDF number object.
 */

public final class PdfNumber extends PdfNumeric implements Comparable
{
    /**
     * Numeric value
     */
    public int value;

    /**
     * PdfNumber object constructor
     * @param value Numeric value
     */
    public PdfNumber(int  value)
    {
        this.value = value;
    }

    /**
     * Returns the string representation of PdfNumber object
     * @return Text value
     */
    @Override
    public String toString()
    {
        return "" + value;
    }

    /**
     * Compares two objects for order
     * @param obj Object to compare the current object to.
     * @return Less integer number than zero, zero or greater than zero.
     */
    @Override
    public int compareTo(Object obj)
    {
        if (obj instanceof PdfNumber)
        {
            // Explicit comparison instead of subtraction avoids int overflow, as in
            // Integer.MIN_VALUE - 1.
            return value < ((PdfNumber) obj).value ? -1 : (value == ((PdfNumber) obj).value ? 0 : 1);
        } else
        {
            // This number is reported as smaller than anything that is not a PdfNumber, including
            // null.
            return -1;
        }
    }

    /**
     * Compares two objects
     * @param obj Object to compare the current object to.
     * @return True the both objects are equal
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PdfNumber)
        {
            return value == ((PdfNumber) obj).value;
        } else
        {
            return false;
        }
    }
    
    /**
     * Equal numbers hash alike, so numbers can key the xref table's seen-offset map.
     */
    @Override
    public int hashCode()
    {
        return value;
    }

    /**
     * Increases the value of the current object.
     */
    public void increment()
    {
        // The value is changed in place, so every holder of this instance sees the new value.
        value++;
    }
    
    /**
     * Retrieves the type of PdfObject instance as an integer.
     * @return PDF Base Object type
     */
    @Override
    public int  getType()
    {
        return TYPE_NUMBER;
    }

    @Override
    public float floatValue()
    {
        // The conversion is exact only up to 2^24 in magnitude: 16777217 becomes 16777216.0f.
        return value;
    }
}
