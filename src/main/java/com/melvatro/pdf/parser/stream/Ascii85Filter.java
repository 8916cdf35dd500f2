/*
 * Decodes ASCII85 text from a parent stream into binary on the first decode call and caches the
 * result. Each outer pass collects five base-85 digits, skipping whitespace, and writes up to four
 * bytes. A 'z' stands for a whole group of zeros, and '~>' ends the data. If decoding throws,
 * decode keeps the parent's bytes and marks itself decoded either way.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.PdfLexer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * a filter to apply a Ascii85 decoding function
 */
public class Ascii85Filter extends PdfInputStream {

    /**
     * creates a new filter with the given parent stream
     */
    public Ascii85Filter(PdfInputStream parentStream) {
        parent = parentStream;

        // The parent's current array is taken at construction, with null replaced by an empty
        // array, so length is valid before decode runs.
        data               = parentStream.data == null ? new byte[0] : parentStream.data;
        start              = 0;
        position           = 0;
        params             = parentStream.params;

        length             = data.length;
        end                = start + length;
    } // Ascii85Filter(Stream)


    @Override
    public byte[] decode() {
        if (!decoded) {
            if (parent != null) data = parent.decode();
            try {
                data = decodeToBytes(data);
                length = data.length;
                end = start + length;
            } catch (Exception ex) {
                length = data.length;
                end = start + length;
                ex.printStackTrace();
            }
            decoded = true;
        }
        return data;
    }



    /**
     * Ascii85 special char 'z' for a group of four zero bytes
     */
    private final static int ZERO_GROUP = 0x7a;

    /**
     * Ascii85 special char end sequence
     */
    private final static int ETS1 = 0x7e;

    /**
     * Ascii85 special char end sequence last byte
     */
    private final static int ETS2 = 0x3e;



    /**
     * Decodes data which is encoded in Ascii85.
     *
     * @param buffer An input buffer.
     * @param bytes the output stream object
     * @throws Exception if the data is corrupted.
     */
    private static void decodeAscii85(byte[] buffer, ByteArrayOutputStream bytes) throws Exception {
        int c;
        // pos walks the input across all groups and is never reset.
        int pos = 0;

        // Ascii stuff, so ints are enough
        int group[] = new int[5];
        int i;

        do {
            i = 0;
            while (i < 5) {
                // get Ascii data without white spaces
                do {
                    c = 0xff & buffer[pos++];
                } while (PdfLexer.isWhitespace(c));

                group[i] = c;
                if (group[i] == ETS1) {
                    // got '~', the next char must be '>'
                    do {
                        c = 0xff & buffer[pos++];
                    } while (PdfLexer.isWhitespace(c));

                    if (c != ETS2) throw new IOException("Bad character in ASCII85Decode: not ~>");
                    // Missing digits are padded with the highest digit, 84 ('u' minus '!'), which
                    // rounds the partial group up so its leading bytes come out right. The break
                    // leaves i equal to the number of real digits read.
                    Arrays.fill(group, i, 5, 'u' - '!');
                    break;
                }
                if (group[i] >= '!' && group[i] <= 'u') {
                    group[i] -= '!';
                } else {
                    if (group[i] != ZERO_GROUP) {
                        throw new IOException("Bad character in ASCII85Decode.  offset: "
                            + pos + ", char: " + group[i] + "(" + (char)group[i] + ")");
                    }
                    // 'z' is accepted only as the first character of a group. Setting i to 4
                    // before the increment completes the group as all zeros, so four zero bytes
                    // are written.
                    if (i != 0) throw new IOException("Inappropriate 'z' in ASCII85Decode");
                    Arrays.fill(group, 0);
                    i = 4;
                }
                i++;
            }
            // A full group leaves i at 5, which becomes 4 bytes to write. A group of n digits cut
            // off by the terminator yields n-1 bytes, e.g. two digits give one byte. A terminator
            // at the start of a group leaves i at 0 and writes nothing.
            if (i > 0) --i;

            // The largest group, 85^5 - 1, exceeds int range and wraps. A valid group's 32-bit
            // pattern is unchanged by this, so the shifts below still extract the right bytes.
            int value = (group[0] * 85 * 85 * 85 * 85) + (group[1] * 85 * 85 * 85) + (group[2] * 85 * 85)
                      + (group[3] * 85) + group[4];
            // distribute the characters
            for (int x = 0; x < i; x++) {
                // Bytes go out most significant first: x = 0 takes bits 24 to 31 and x = 3 takes
                // bits 0 to 7.
                bytes.write((byte) ((value >> 8 * (3 - x)) & 0xff));
            }

        } while (i == 4);
    } // decodeAscii85(byte[], ByteArrayOutputStream


    /**
     * decodes data which is encoded in Ascii85.
     */
    private byte[] decodeToBytes(byte[] byteArray) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        decodeAscii85(byteArray, bytes);
        return bytes.toByteArray();
    }  // decodeToBytes ()

}
