/*
 * Reads big-endian numbers, fixed-length strings and raw bytes from a byte array through one
 * cursor that every read advances. The caller's array is kept as given, so rewriteInt writes into
 * it. Reads past the end fail with ArrayIndexOutOfBoundsException from the array access. The peek
 * methods and regionMatches take absolute offsets and leave the cursor where it is.
 */
package com.melvatro.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Simple char buffer to extract strings and values from byte buffer
 * 
 */
public class RandomAccessReader
{
    /** Default encoding charset name */
    public static final String CHARSET = "Cp1252";

    private byte[] buffer;

    /**
     * Index of the next byte to read; every read method advances it by the number of bytes it
     * consumes.
     */
    private int position = 0;

    public RandomAccessReader(byte[] buf) {
        buffer = buf;
    }

    public String readString(int len)
    {
        byte[] data;
        // A zero or negative length returns null and leaves the cursor where it is.
        if (len > 0)
        {
            data = new byte[len];
            System.arraycopy(buffer, position, data, 0, len);
            position += len;
        } else
        {
            return null;
        }

        try
        {
            // Cp1252 is a single-byte charset, so the result has exactly len characters.
            return new String(data, CHARSET);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public String readUtf16String(int len) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // Reads len / 2 big-endian chars and drops NUL chars, so an odd len leaves its last byte
        // unread. Example: len 6 over bytes 00 41 00 00 00 42 returns "AB" and advances the cursor
        // by 6.
        int num = len / 2;
        for (int i = 0; i < num; i++)
        {
            char c = readChar();

            if (c != '\0')
            {
                sb.append(c);
            }

        }
        return sb.toString();
    }

    public char readChar() throws IOException
    {
        int ch1 = buffer[position++] & 0xff;
        int ch2 = buffer[position++] & 0xff;

        if ((ch1 | ch2) < 0)
            throw new IOException();
        // The high byte comes first: bytes 12 34 give the char 0x1234.
        return (char) ((ch1 << 8) + (ch2 << 0));
    }

    public int readInt() throws IOException
    {
        int ch1 = buffer[position++] & 0xff;
        int ch2 = buffer[position++] & 0xff;
        int ch3 = buffer[position++] & 0xff;
        int ch4 = buffer[position++] & 0xff;

        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new IOException();
        // Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives a
        // negative int.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    public long readUnsignedInt() throws IOException
    {
        int ch1 = buffer[position++] & 0xff;
        int ch2 = buffer[position++] & 0xff;
        int ch3 = buffer[position++] & 0xff;
        int ch4 = buffer[position++] & 0xff;

        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new IOException();
        // ch1 is widened to long before the shift, so bytes FF FF FF FF give 4294967295 rather
        // than -1.
        return (((long) ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
    }

    /**
     * Overwrites the 4 bytes just before the current reader position with the given 32-bit int <code>i</code>
     * (big-endian); the position is the same afterwards.
     */
    public void rewriteInt(int i) throws IOException
    {
        position -= 4;

        buffer[position++] = (byte) (0xff & (i >> 24));
        buffer[position++] = (byte) (0xff & (i >> 16));
        buffer[position++] = (byte) (0xff & (i >> 8));
        buffer[position++] = (byte) (0xff & (i >> 0));
    }

    public int readUnsignedShort() throws IOException
    {
        int ch1 = buffer[position++] & 0xff;
        int ch2 = buffer[position++] & 0xff;
        if ((ch1 | ch2) < 0)
            throw new IOException();
        return (ch1 << 8) + (ch2 << 0);
    }

    public short readShort() throws IOException
    {
        int ch1 = buffer[position++] & 0xff;
        int ch2 = buffer[position++] & 0xff;
        if ((ch1 | ch2) < 0)
            throw new IOException();
        // The cast keeps only the low 16 bits and sign-extends them: bytes FF FE give -2.
        return (short) ((ch1 << 8) + (ch2 << 0));
    }

    /**
     * @return 16-bit unsigned int in big-endian order
     */
    public int readUnsignedShortBE()
    {
        // Same result as readUnsignedShort, but it declares no exception.
        return (((buffer[position++] & 0xff) << 8) | ((buffer[position++] & 0xff)));
    }

    /**
     * @return 16-bit unsigned int in little-endian order
     */
    public int readUnsignedShortLE()
    {
        // The low byte comes first: bytes 34 12 give 0x1234.
        return ((buffer[position++] & 0xff) | (((buffer[position++] & 0xff) << 8)));
    }

    public int readUnsignedByte() throws IOException
    {
        int ch = buffer[position++] & 0xff;
        if (ch < 0)
            throw new IOException();
        return ch;
    }

    public void readFully(byte[] data) throws IOException
    {
        int n = data.length;
        // Copies exactly data.length bytes; there must be that many bytes left after the cursor.
        System.arraycopy(buffer, position, data, 0, n);
        position += n;
    }

    public void readFully(byte[] data, int off, int len) throws IOException
    {
        System.arraycopy(buffer, position, data, off, len);
        position += len;
    }

    public void skip(int n)
    {
        // Zero or negative counts are ignored, and there is no check against the end of the
        // buffer.
        if (n > 0)
        {
            position += n;
        }
    }

    public void seek(int pos)
    {
        // Negative positions are ignored, and a position past the end is accepted until the next
        // read.
        if (pos >= 0)
        {
        	position = pos;
        }
    }

    public void reset()
    {
        position = 0;
    }

    public int getPosition()
    {
        return position;
    }

    /**
     * Nothing to release: the data is a byte array.
     */
    public void close()
    {
    }

    public int peekUnsignedShortBE(int i)
    {
        // Reads at absolute offset i without moving the cursor; i + 1 must be inside the buffer.
        return (((buffer[i] & 0xff) << 8) | ((buffer[i + 1] & 0xff)));
    }

    public int peekUnsignedShortLE(int i)
    {
        return ((buffer[i] & 0xff) | (((buffer[i + 1] & 0xff) << 8)));
    }

    public boolean regionMatches(int offset, byte[] bytes, int boffset, int len)
    {
        // Compares len bytes, starting at absolute offsets in each array, and stops at the first
        // difference; a zero or negative len returns true.
        while (len-- > 0)
        {
            if (buffer[offset++] != bytes[boffset++])
            {
                return false;
            }
        }
        return true;
    }
}
