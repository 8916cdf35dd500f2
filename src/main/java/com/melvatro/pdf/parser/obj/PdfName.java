package com.melvatro.pdf.parser.obj;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Class representing PDF name object.
 */
public final class PdfName extends PdfObject
{
    /**
     * Name data in byte format
     */
    private final byte[] bytes;
    /**
     * Lazily cached; 0 means not yet computed, so a name whose string hash is 0 is recomputed on
     * every call.
     */
    private transient int hash;

    /**
     * Returns the string representation of PdfName object
     * @return String of name data
     */
    @Override
    public String toString()
    {
        // Bytes that cannot stand in a name (whitespace, delimiters, '#', non-ASCII) are written
        // as #xx, so a name read with escapes is written back the same way.
        StringBuilder sb = new StringBuilder("/");
        for (byte b : bytes)
        {
            int c = b & 0xff;
            if (c < 0x21 || c > 0x7e || "#()<>[]{}/%".indexOf(c) >= 0)
                sb.append('#').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * PdfName objects constructor
     * @param content Name data in byte format
     */
    public PdfName(byte[] content)
    {
        if (content != null)
        {
            bytes = new byte[content.length];
            // The copy keeps later changes to the caller's array from altering this name, which
            // equals() and hashCode() depend on.
            System.arraycopy(content, 0, bytes, 0, content.length);
        } else
        {
            bytes = new byte[0];
        }
    }

    /**
     * PdfName object constructor
     * @param s Name value
     */    
    public PdfName(String s)
    {
        byte[] latin1 = null;
        try
        {
            // ISO8859_1 gives one byte per character; characters above 0xFF become '?' bytes.
            latin1 = s.getBytes("ISO8859_1");
        }
        catch (UnsupportedEncodingException ex)
        {
        }
        bytes = latin1;
    }

    /**
     * Returns name value
     * @return Name value
     */
    public String getValue()
    {
        // #xx escapes are already resolved by the lexer
        return decode(bytes);
    }

    /**
     * Compare two objects
     * @param obj Given object
     * @return True the both objects are equal
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof PdfName))
            return false;
        // Names are equal only when their raw bytes match, not when their decoded values match.
        return Arrays.equals(bytes, ((PdfName)obj).bytes);
    }

    /**
     * Retrieves the hashcode of the PdfName object
     * @return Hashcode
     */
    @Override
    public int hashCode()
    {
        if (hash == 0)
            hash = (new String(bytes)).hashCode();
        return hash;
    }

    /**
     * Converts the bytes to a string, one character per byte
     * @param b Name data
     * @return String decoded object
     */
    public static final String decode(byte b[])
    {
        char cc[] = new char[b.length];
        for (int i = 0; i < b.length; i++)
            cc[i] = (char)(b[i] & 0xff);

        return new String(cc);
    }
    
    /**
     * Encodes a String into a byte array.
     * This method encodes a String into a byte array.
     * @param s String to be encoded
     * @return byte array with the same numeric value for each character.
     */
    public static final byte[] encode(String s)
    {
        int n = s.length();
        byte cc[] = new byte[n];
        for (int i = 0; i < n; i++)
            cc[i] = (byte)s.charAt(i);

        return cc;
    }

    /**
     * Retrieves the type of PdfObject instance as an integer.
     * @return PDF Base Object type
     */
    @Override
    public int  getType()
    {
        return TYPE_NAME;
    }
}
