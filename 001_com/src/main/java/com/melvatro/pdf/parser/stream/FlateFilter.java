/*
 * Inflates a parent stream's decoded bytes with zlib the first time decode is called, then caches
 * the result along with its length and end. The decoded flag is set even when inflation fails. In
 * that case the parent's bytes are kept and returned on every later call.
 */
package com.melvatro.pdf.parser.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * a filter to apply a Flate decoding function
 */
public class FlateFilter extends BaseStream {

    /**
     * creates a new filter with the given parent stream
     */
    public FlateFilter(BaseStream parentStream) {
        // data stays null until decode runs, so length and end start out describing the parent's
        // still-compressed size.
        parent = parentStream;

        data               = null;
        start              = 0;
        position           = 0;
        params             = parentStream.params;

        length             = parentStream.length;
        end                = start + length;
    } // FlateFilter()

    public String toString() {
        return new String(data);
    }

    @Override
    public byte[] decode() {
        if (!decoded) {
            if (parent != null) data = parent.decode();
            try {
                data = inflate(data);
                length = data.length;
                end = start + length;
            } catch (Exception ex) {
                // When inflation throws, data still holds the parent's output, so the bounds are
                // recomputed from that array.
                length = data.length;
                end = start + length;
                ex.printStackTrace();
            }
            decoded = true;
        }
        return data;
    }

    /**
     * decodes data in deflate compression
     */
    public static byte[] inflate(byte[] data) throws IOException, DataFormatException {
        // The whole array is supplied at once. Output is drained in 1024-byte chunks until the
        // inflater reports finished. A zero-byte result (more input or a dictionary needed) ends
        // the loop, so input cut short returns what was produced so far instead of spinning.
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        int bytesRead;

        // The compressed length is only a starting capacity; the output stream grows as needed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            if ((bytesRead = inflater.inflate(buffer)) == 0) {
                break;
            }
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.close();
        return outputStream.toByteArray();
    } // inflate(byte[])
}
