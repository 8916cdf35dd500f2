/*
 * Builds a PDF content stream from text or raw bytes and writes it as a stream object. Text is
 * gathered with appendContent, or bytes are set with setRawBytes. Either compressContent or
 * writeTo turns this input into encodedBytes, deflating it and setting Filter to FlateDecode when
 * compress is on, the document does not ask for uncompressed content, and there are more than 4
 * bytes. writeTo then encrypts the bytes when the document has an encryptor and the object has a
 * number, sets Length to the final byte count, and writes the dictionary followed by the stream
 * bytes. When encodedBytes is already set, writeTo uses it rather than the buffer or rawBytes.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.Deflater;

public class ContentStream extends PdfDictionary2 {

    /**
     * Deflater compression level, on the zlib scale of 0 to 9.
     */
    private static final int COMPRESSION_LEVEL = 8;

    public boolean modified;

    /**
     * When false, the content stays uncompressed whatever the document setting is.
     */
    protected boolean compress = true;
    /**
     * Text content. It is encoded as ISO8859_1, which maps each char to one byte.
     */
    public StringBuilder contentBuffer;
    /**
     * Used by writeTo only when contentBuffer is null.
     */
    public byte[] rawBytes;
    /**
     * Final, possibly deflated, bytes. Once set, writeTo writes these and no longer looks at
     * contentBuffer or rawBytes.
     */
    public byte[] encodedBytes;

    public ContentStream(CrossRefTable xref) {

        super(xref);

    }

    public ContentStream(CrossRefTable xref, boolean compressContent) {

        super(xref);

        compress = compressContent;

    }

    @Override
    public String toString() {
        return super.toString() + "\n... string buffer ...";
    }

    /**
     * The buffer is created lazily on the first append.
     */
    public void appendContent(String content) {
        if (contentBuffer == null) {
            contentBuffer = new StringBuilder();
        }
        contentBuffer.append(content);
    }

    public void setRawBytes(byte[] bytes) {
        rawBytes = bytes;
    }


    /**
     * Returns without change when there is no text, so content given only as rawBytes is left for
     * writeTo to encode.
     */
    public void compressContent(PdfDocument doc) {
        if (contentBuffer == null || contentBuffer.length() <= 0) {
            return;
        }
        try {
            byte[] bytes = contentBuffer.toString().getBytes("ISO8859_1");

            int countBytes = bytes.length;

            // Compression is skipped when it is disabled, when doc.uncompressedContent is set, or when there
            // are 4 bytes or fewer.
            if (compress && !doc.uncompressedContent && countBytes > 4) {

                Deflater deflater = new Deflater(COMPRESSION_LEVEL);

                // The output buffer is the same size as the input, so the deflated form is kept
                // only when it fits in that many bytes. For example, 6 bytes of varied text
                // usually deflate to more than 6 bytes, and they are then stored raw.
                byte[] compressedBuffer = new byte[countBytes];
                deflater.setInput(bytes);
                deflater.finish();

                countBytes = deflater.deflate(compressedBuffer);
                boolean complete = deflater.finished();
                // Frees the Deflater's native memory. The Deflater is not used after this.
                deflater.end();

                // keep the data uncompressed if the deflated output did not fit the buffer

                if (complete) {

                    // toss result into new array

                    bytes = new byte[countBytes];
                    System.arraycopy(compressedBuffer, 0, bytes, 0, countBytes);

                    setValue("Filter", new PdfName("FlateDecode"));

                }

            }

            encodedBytes = bytes;
            // Clearing both inputs makes a later writeTo take the encodedBytes path, so the
            // content is not encoded twice.
            contentBuffer.setLength(0);
            contentBuffer = null;
            rawBytes = null;

        } catch (UnsupportedEncodingException e) {
        }

    }


    /**
     * size is not used. Writes with no offset map, number 0 and generation 0.
     */
    public void writeStream(PdfSerializable out, PdfDocument doc, long size) throws IOException, PdfEncryptionException {

        writeTo(out, doc, null, 0, 0);

    }

    @Override
    public void writeTo(PdfSerializable out, PdfDocument doc, HashMap<Integer, Long> xrefOffsets, int num, int gen) throws IOException, PdfEncryptionException {

        // The obj header, and the endobj after it, are written only for objects that have an
        // assigned number. An unnumbered stream is written as the bare dictionary and stream.
        if (objectId != null && objectId.assignedNumber > 0) {

            assignNumber(new Integer(objectId.assignedNumber), out, xrefOffsets);

            out.write((objectId.toString() + " obj\n").getBytes());

        }

        int bufferLength = 0;

        if (encodedBytes != null) {

            bufferLength = encodedBytes.length;

        } else if ((contentBuffer != null && contentBuffer.length() > 0)
                || (rawBytes != null && rawBytes.length > 0)) {

            // contentBuffer takes precedence over rawBytes when both are set.
            rawBytes = contentBuffer != null
                    ? contentBuffer.toString().getBytes("ISO8859_1")
                    : rawBytes;

            bufferLength = rawBytes == null ? 0 : rawBytes.length;

            if (compress && !doc.uncompressedContent && bufferLength > 4) {

                Deflater deflater = new Deflater(COMPRESSION_LEVEL);

                // The buffer here is twice the input size, so for 5 input bytes a deflated output
                // of up to 10 bytes is still used.
                byte[] compressedBuffer = new byte[bufferLength * 2];

                deflater.setInput(rawBytes);
                deflater.finish();

                int compressedLength = deflater.deflate(compressedBuffer);
                boolean complete = deflater.finished();
                deflater.end();

                // keep the data uncompressed if the deflated output did not fit the buffer

                if (complete) {

                    bufferLength = compressedLength;

                    rawBytes = new byte[bufferLength];
                    System.arraycopy(compressedBuffer, 0, rawBytes, 0, bufferLength);

                    setValue("Filter", new PdfName("FlateDecode"));

                }

            }

            // Stores the result so that repeated writes reuse it.
            encodedBytes = rawBytes;
            contentBuffer = null;
            rawBytes = null;

        }

        // With no content, an empty stream is written and Length becomes 0.
        byte[] wbuf = encodedBytes != null ? encodedBytes : new byte[0];

        if (doc.objects.encryptor != null && objectId != null && objectId.assignedNumber > 0) {

            // Encryption is keyed by the object number. bufferLength is taken again afterwards
            // because the encrypted bytes can be longer than the input.
            wbuf = doc.objects.encryptor.encrypt(objectId.assignedNumber, 0L, wbuf);
            bufferLength = wbuf.length;

        }

        // An existing Length number is updated in place, otherwise a new entry is added. Either
        // way it matches the bytes in wbuf.
        PdfNumber n = (PdfNumber) get("Length");

        if (n != null) {
            n.value = bufferLength;
        } else {
            setValue("Length", new PdfNumber(bufferLength));
        }

        // objectId is cleared while the dictionary is written and restored afterwards, so that
        // write sees no object number. This method writes the obj and endobj lines itself.
        ObjectId oid = objectId;
        objectId = null;

        super.writeTo(out, doc, xrefOffsets, num, gen);

        out.write("\nstream\n".getBytes());

        out.write(wbuf);

        out.write("\nendstream".getBytes());

        objectId = oid;

        if (objectId != null && objectId.assignedNumber > 0) {

            out.write("\nendobj\n".getBytes());

        }

    }

    @Override
    public int getType() {
        return TYPE_CONTENT_STREAM;
    }

}
