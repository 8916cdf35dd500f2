package com.melvatro.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;

/**
 * This is a simple utility that dumps byte arrays in hexadecimal.
 *
 */

public class HexDump {

    /**
     * The text written for a null array.
     */
    public static final String NULL_TEXT = "null";

    /**
     * An array to make hex numbers from.
     */
    private static final char[] HEX_DIGITS =
        {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
         'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Built on first use by initPrintable(), not at class load.
     */
    private static BitSet printableChars = null;

    /**
     * Only 0x20 to 0x7e count as printable; every other byte shows as '.' in the text column.
     */
    private static final String PRINTABLE_CHARS =
        " !\"#$%&'()*+,-./" + // 0x20 map to 0x2f
        "0123456789:;<=>?" +  // 0x30 map to 0x3f
        "@ABCDEFGHIJKLMNO" +  // 0x40 map to 0x4f
        "PQRSTUVWXYZ[\\]^_" + // 0x50 map to 0x5f
        "`abcdefghijklmno" +  // 0x60 map to 0x6f
        "pqrstuvwxyz{|}~";    // 0x70 map to 0x7e

    /**
     * Dumps an array of bytes to a string.
     */

    public static String dump(byte[] data) {
        if (data == null) {
            return NULL_TEXT;
        }

        StringWriter writer = new StringWriter();
        PrintWriter w = new PrintWriter(writer);

        // Address 0, so the first line is labelled 0000 whatever the data is.
        dumpAtRange(0, w, data, 0, data.length);
        return writer.toString();
    }

    /**
     * Dumps an array of bytes to a PrintWriter.
     */

    public static void dumpTo(PrintWriter w, byte[] data) {
        if (data != null) {
            dumpAtRange(0, w, data, 0, data.length);
        }
    }

    /**
     * Dumps a range of an array of bytes to a PrintWriter.
     */

    public static void dumpRange(PrintWriter w, byte[] data, int offset,
            int length) {
        if (data != null) {
            dumpAtRange(0, w, data, offset, length);
        }
    }

    /**
     * Dumps an array of bytes to a PrintWriter, starting at a given address.
     */

    public static void dumpAt(int address, PrintWriter w, byte[] data) {
        if (data != null) {
            dumpAtRange(address, w, data, 0, data.length);
        }
    }

    /**
     * Dumps a range of an array of bytes to a PrintWriter, starting at a
     * given address.
     */
    public static void dumpAtRange(int address, PrintWriter w, byte[] data,
            int offset, int length) {
        // Just in case...
        if (data == null && length == 0)
            return;

        // Set the data details.
        int bytesPerLine = 16;
        int position = 0;
        // Address width depends on offset + length, not on address. Under 65536 it is 4 hex
        // digits, under 16777216 it is 6, otherwise 8. For example, 100000 bytes prints 6 digits.
        int bitsAddress = (offset + length < 65536 ? 16
                : (offset + length < 16777216 ? 24 : 32));
        // Rounds up: 17 bytes make 2 lines, and 0 bytes print nothing.
        int lineCount = (length + bytesPerLine - 1) / bytesPerLine;

        for (int j = 0; j < lineCount; j++) {
            // The label is address plus the line start and does not include offset.
            position = address + j * bytesPerLine;

            // Digits go from high to low. hexDigit keeps 4 bits each, so an address wider than the
            // column shows only its low digits.
            for (int offset2 = bitsAddress - 4; offset2 >= 0; offset2 -= 4)
                w.print(hexDigit(position >> offset2));
            w.print(" ");

            for (int k = 0; k < bytesPerLine; k++) {
                int pos = j * bytesPerLine + k;
                if (pos < length && data != null) {
                    w.print(" ");
                    byte value = data[offset + pos];
                    // The byte is signed, so >> 4 sign-extends. hexDigit masks to the low nibble,
                    // so (byte)0xF0 still prints "F0".
                    w.print(hexDigit(value >> 4));
                    w.print(hexDigit(value));
                } else {
                    // Pads a short last line so the text column stays aligned.
                    w.print("   ");
                }
            }
            w.print("  ");

            for (int i = 0; i < bytesPerLine; i++) {
                int pos = j * bytesPerLine + i;
                if (data != null && pos < length) {
                    // A negative byte becomes a char of 0xFF80 or above. It is outside the set and
                    // prints as '.'.
                    char ch = (char)data[offset + pos];
                    if (isPrintable(ch))
                        w.print(ch);
                    else
                        w.print('.');
                } else {
                    w.print(' ');
                }
            }
            w.println();
        }
    }

    // helpers and internal methods

    /**
     * This utility takes a byte array and translates it to a textual format
     * where each byte is written as two hex digits, separated by commas and
     * surrounded by square brackets, ie. the array {1,2,3} would be
     * &quot;[01,02,03]&quot;.
     */

    public static String joinBytes(byte[] data) {
        return join(data, "[", ",", "]");
    }

    /**
     * Translates an array of bytes into a hex string starting with
     * open surrounding character and ending with the closing surrounder.
     */

    public static String join(byte[] data, String open, String delim,
            String close) {
        return appendJoined(null, data, open, delim, close).toString();
    }

    public static StringBuffer appendJoined(StringBuffer sb, byte[] data,
            String open, String delim, String close) {

        if (data != null) {
            if (sb == null) {
                int l = data.length;
                int ol = (open == null ? 0 : open.length());
                int dl = (delim == null ? 0 : delim.length());
                int cl = (close == null ? 0 : close.length());

                // data + delimiter + open + close size
                sb = new StringBuffer(2 * l + dl * Math.max(l - 1, 0) + ol + cl);
            }

            if (open != null) {
                sb.append(open);
            }

            for (int i = 0; i < data.length; i++) {
                if (i > 0 && delim != null) {
                    sb.append(delim);
                }

                byte b = data[i];

                appendHex(sb, b);
            }

            if (close != null) {
                sb.append(close);
            }
        } else {
            // Null data adds just "null", without open or close.
            if (sb == null) {
                sb = new StringBuffer(NULL_TEXT);
            } else {
                sb.append(NULL_TEXT);
            }
        }
        return sb;
    }

    public static String joinObjects(Object[] objects) {
        return appendObjects(null, objects).toString();
    }

    public static StringBuffer appendObjects(StringBuffer sb, Object[] objects) {
        return appendObjectsDelimited(sb, objects, "{", ",", "}");
    }

    public static String joinObjectsWith(Object[] objects, String delim) {
        return joinObjectsDelimited(objects, "{", delim, "}");
    }

    public static String joinObjectsWrapped(Object[] objects, String open,
            String close) {
        // The separator is always ",".
        return joinObjectsDelimited(objects, open, ",", close);
    }

    public static String joinObjectsDelimited(Object[] objects, String open,
            String delim, String close) {
        return appendObjectsDelimited(null, objects, open, delim, close)
                .toString();
    }

    public static StringBuffer appendObjectsDelimited(StringBuffer sb,
            Object[] objects, String open, String delim, String close) {
        if (objects != null) {
            int size = objects.length;
            if (sb == null) {
                // create the base buffer
                sb = new StringBuffer(5 * size + 2);
            }

            if (open != null) {
                sb.append(open);
            }

            for (int i = 0; i < size; i++) {
                if (i > 0 && delim != null) {
                    sb.append(delim);
                }

                if (objects[i] == null) {
                    sb.append(NULL_TEXT);
                } else {
                    sb.append(objects[i].toString());
                }
            }

            if (close != null) {
                sb.append(close);
            }
        } else {
            if (sb == null) {
                sb = new StringBuffer(NULL_TEXT);
            } else {
                sb.append(NULL_TEXT);
            }
        }
        return sb;
    }

    private static char hexDigit(int value) {
        // Masking to 0..15 makes shifted or sign-extended values index the table correctly.
        return HEX_DIGITS[value & 0xF];
    }

    public static boolean isPrintable(char ch) {
        // Control characters are rejected before the set is looked at.
        if (!Character.isISOControl(ch)) {
            if (printableChars == null)
                initPrintable();
            return printableChars.get(ch);
        }
        return false;
    }

    public static String toHexString(byte b) {
        return appendHex(null, b).toString();
    }

    public static String toSpacedHexString(byte[] b) {
        return join(b, null, " ", null);
    }

    public static StringBuffer appendHex(StringBuffer sb, byte b) {
        if (sb == null) {
            sb = new StringBuffer(2);
        }
        sb.append(hexDigit(b >> 4));
        sb.append(hexDigit(b));
        return sb;
    }

    // ensure one-time-only initialization of char masks
    private static synchronized void initPrintable() {
        if (printableChars == null) {
            // 128 bits cover ASCII. BitSet.get returns false for any larger char.
            printableChars = new BitSet(128);

            for (int l = 0; l < PRINTABLE_CHARS.length(); l++)
                printableChars.set(PRINTABLE_CHARS.charAt(l));
        }
    }
}
