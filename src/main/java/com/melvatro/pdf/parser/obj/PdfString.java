/*
 * Holds the raw bytes of a PDF string and renders them either as a parenthesised literal or as a
 * hex string. getValue decodes the bytes back into text, choosing UTF-16BE when they start with a
 * byte order mark. When the string is written in a document that has an encryptor, the plain form
 * is replaced by hex of the encrypted bytes, keyed by the current object number and generation.
 * Equality and hashing compare the bytes only, so the same bytes in literal and hex form are
 * equal.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * PDF string object. The bytes are kept as read or as encoded; text that does not fit in one
 * byte per character, or text given with the unicode flag, is held as UTF-16BE with a byte order
 * mark. Strings inside a numbered object are encrypted with that object's number when written.
 */
public class PdfString extends PdfObject {

    private final byte[] bytes;
    /** written as a hex string {@code <...>} instead of a literal */
    private final boolean hex;

    public PdfString(String text) {
        this(text, false);
    }

    public PdfString(String text, boolean unicode) {
        // Null text becomes the empty string, which gives zero bytes.
        if (text == null) text = "";
        boolean wide = unicode;
        // The scan stops at the first char above 0xff; when unicode is already true, no char is
        // checked.
        for (int i = 0; i < text.length() && !wide; i++) {
            if (text.charAt(i) > 0xff) wide = true;
        }
        if (wide) {
            // Example: "Ω" (U+03A9) gives the bytes FE FF 03 A9.
            byte[] b = text.getBytes(StandardCharsets.UTF_16BE);
            bytes = new byte[b.length + 2];
            bytes[0] = (byte) 0xfe;
            bytes[1] = (byte) 0xff;
            System.arraycopy(b, 0, bytes, 2, b.length);
        } else {
            // Every char fits in one byte here, so ISO-8859-1 maps each char to one byte without
            // loss.
            bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        }
        hex = false;
    }

    public PdfString(byte[] data, boolean hex) {
        // The array is stored rather than copied, and getBytes returns that same array; a null
        // array becomes an empty one.
        bytes = data != null ? data : new byte[0];
        this.hex = hex;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** the decoded text: UTF-16 when the bytes start with a byte order mark, else one char a byte */
    public String getValue() {
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public String getText() {
        return getValue();
    }

    @Override
    public String toString() {
        return hex ? toHex(bytes) : toLiteral(bytes);
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2 + 2).append('<');
        for (byte b : data) {
            // Writes the high nibble, then the low nibble, in lowercase; for example, byte 0xAB
            // gives "ab", so the output is two chars per byte plus the angle brackets.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.append('>').toString();
    }

    static String toLiteral(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length + 2).append('(');
        for (byte b : data) {
            int c = b & 0xff;
            switch (c) {
                // Parentheses and backslash are escaped so that the literal's own brackets stay
                // unambiguous.
                case '(': case ')': case '\\': sb.append('\\').append((char) c); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20) {
                        // Other control bytes become three-digit octal escapes: adding 0x200
                        // forces a leading 1 that substring then drops. Example: 9 + 0x200 =
                        // 0x209, which is octal 1011, giving \011.
                        sb.append('\\').append(Integer.toOctalString(c + 0x200).substring(1));
                    } else {
                        // Bytes from 0x20 upward, including 0x80 to 0xff, become one char each,
                        // and the ISO-8859-1 write in writeTo turns each back into the same byte.
                        sb.append((char) c);
                    }
            }
        }
        return sb.append(')').toString();
    }

    @Override
    public void writeTo(PdfSerializable out, PdfDocument doc, HashMap<Integer, Long> xrefOffsets, int num, int gen) throws IOException, PdfEncryptionException {
        if (objectId != null && objectId.assignedNumber > 0) {
            assignNumber(new Integer(objectId.assignedNumber), out, xrefOffsets);
            out.write((objectId.toString() + " obj\n").getBytes());
            num = objectId.assignedNumber;
            gen = objectId.assignedGeneration;
        }
        String text = toString();
        // Encryption needs a positive object number; a string outside any numbered object (num 0)
        // is written in plain form.
        if (doc != null && doc.objects.encryptor != null && num > 0) {
            // This branch always writes hex, because ciphertext can hold any byte value.
            text = toHex(doc.objects.encryptor.encrypt(num, gen, bytes));
        }
        // ISO-8859-1 turns each char back into one byte, keeping escapes and hex digits intact;
        // the trailing space separates this token from the next.
        out.write((text + " ").getBytes(StandardCharsets.ISO_8859_1));
        if (objectId != null && objectId.assignedNumber > 0) {
            out.write("\nendobj\n".getBytes());
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PdfString && Arrays.equals(bytes, ((PdfString) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int getType() {
        return TYPE_STRING;
    }
}
