package com.melvatro.pdf.parser.obj;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.Deflater;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.PdfEncryption.Decryptor;

/**
 * Class representing PDF stream object with additional logic of compression and decryption.
 */
public class PdfStream2 extends PdfDictionary
{
    /**
     * Flag if the stream to be compressed
     */
    protected boolean compress;
    
    /**
     * Buffer with stream data
     */
    public StringBuilder buffer;
    
    /**
     * Original data to be compressed
     */
    public byte[] rawData;
    
    /**
     * Compressed data
     */
    public byte[] encodedData; 
    
    public boolean flag; 

    /**
     * Constant of compression algorithm level
     */
    private static final int COMPRESSION_LEVEL = 8;

    /**
     * Constructor for PdfStream2 class with compression enabled
     * @param reader PdfReader instance
     */
    public PdfStream2(PdfReader reader)
    {
        super(reader);
        compress = true;
    }

    /**
     * Constructor for PdfStream2 class
     * @param reader PdfReader instance
     * @param c Compress flag
     */
    public PdfStream2(PdfReader reader, boolean c)
    {
        super(reader);
        compress = c;
    }

    /**
     * Returns the text representation of PdfStream2 instance
     * @return String with stream entries
     */
    @Override
    public String toString()
    {
        return super.toString() + "\n... string buffer ...";
    }

    /**
     * Appends text to the buffer string.
     * @param s String to be appended
     */
    public void appendText(String s)
    {
        if (buffer == null)
            buffer = new StringBuilder();
        buffer.append(s);
    }

    /**
     * Sets stream raw data. This data will be compressed but will not appear
     * when toString() method is invoked.
     * @param b Raw data
     */
    public void setRawData(byte[] b)
    {
        rawData = b;
    }

    /**
     * Compresses the output stream data.
     * @param context PdfContext
     */
    public void encode(PdfContext context)
    {
        Deflater deflater;

        byte[] bytes;
        // Only a non-empty text buffer is encoded here; rawData on its own is left for write().
        if (buffer != null && buffer.length() > 0)
        {
            try
            {
                // ISO8859_1 maps each character to a single byte, so the text keeps its byte
                // values.
                bytes = buffer.toString().getBytes("ISO8859_1");
                int l = bytes.length;
                // Compression is skipped when it was disabled at construction or when the context
                // marks the output as already compressed.
                if (compress && !context.compressed)
                {
                    // Data of 4 bytes or fewer is stored uncompressed; the zlib header and
                    // checksum alone take 6 bytes.
                    if (l > 4)
                    {
                        deflater = new Deflater(COMPRESSION_LEVEL);
                        // room for deflate output larger than the input
                        byte[] r = new byte[l * 2 + 64];
                        deflater.setInput(bytes);
                        deflater.finish();
                        // One deflate call is enough because the buffer exceeds the output size:
                        // 100 input bytes get a 264-byte buffer.
                        l = deflater.deflate(r);
                        deflater.end();
                        bytes = new byte[l];
                        System.arraycopy(r, 0, bytes, 0, l);
                        // The Filter entry is set only when data was actually deflated, so
                        // uncompressed streams carry no filter.
                        put("Filter", new PdfName("FlateDecode"));
                    }
                }
                encodedData = bytes;
                // Once encodedData holds the result, the buffer and rawData are dropped, and
                // write() then emits encodedData without compressing it again.
                buffer.setLength(0);
                buffer = null;
                rawData = null;
            }
            catch (UnsupportedEncodingException ex){}
        }
    }

    /**
     * Writes the PdfStream2 and PdfDictionary to a PdfOutputWrapper stream
     * @param stream PdfOutputWrapper stream
     * @param context PdfContext
     * @param position Position where to insert
     * @throws IOException 
     * @see PdfDictionary
     */
    public void writeToStream(PdfOutputWrapper stream, PdfContext context, long position) throws IOException
    {
        // The position argument is ignored; writing uses no offsets map and no decryptor.
        write(stream, context, null, null);
    }

    /**
     * Writes the PdfStream2 and PdfDictionary to a PdfOutputWrapper stream
     * @param stream PdfOutputWrapper stream
     * @param context PdfContext
     * @param decr Decryption instance
     * @param offsets HashMap of the new positions
     * @throws IOException 
     * @see PdfDictionary
     */
    @Override
    public void write(PdfOutputWrapper stream, PdfContext context, HashMap<Integer, Long> offsets, Decryptor decr)
            throws IOException
    {
        Deflater def;
        byte compressed[];
        
        // Only objects with an assigned number get an "obj" header, an offset record and a
        // per-object decryptor; the rest are written inline.
        if (objectId != null && objectId.assignedNumber > 0)
        {
            Integer key = new Integer(objectId.assignedNumber);
            recordOffset(key, stream, offsets);
            stream.write((objectId.toString() + " obj\n").getBytes());
            // A fallback decryptor replaces the passed one, keyed by the assigned number and
            // generation 0.
            if (context.reader.fallbackDecryptor != null)
                decr = context.reader.fallbackDecryptor.getDecryptor(key.intValue(), 0);
        }

        int l = 0;
        // Data that is already encoded is written as is; otherwise buffer takes precedence over
        // rawData.
        if (encodedData != null)
            l = encodedData.length;
        else if ((buffer != null && buffer.length() > 0) || (rawData != null && rawData.length > 0))
        {
            rawData = buffer != null ? buffer.toString().getBytes("ISO8859_1") : rawData;

            l = rawData == null ? 0 : rawData.length;
            if (compress && !context.compressed)
            {
                if (l > 4)
                {
                    def = new Deflater(COMPRESSION_LEVEL);
                    // room for deflate output larger than the input
                    compressed = new byte[l * 2 + 64];

                    def.setInput(rawData);
                    def.finish();
                    l = def.deflate(compressed);
                    def.end();
                    rawData = new byte[l];
                    System.arraycopy(compressed, 0, rawData, 0, l);
                    put("Filter", new PdfName("FlateDecode"));
                }
            }
            // Keeping the result in encodedData means a second write neither reads the buffer nor
            // compresses again.
            encodedData = rawData;
            buffer = null;
            rawData = null;
        }

        // With no data at all, a single zero byte is emitted as the body.
        byte enc[] = encodedData == null ? new byte[]{0} : encodedData;
        if (decr != null)
            enc = decr.process(encodedData == null ? new byte[]{0} : encodedData);

        // Length must be absent or a direct PdfNumber; an existing one is updated in place to the
        // size of the data before decryptor processing.
        PdfNumber len = (PdfNumber) get("Length");
        if (len != null)
            len.value = l;
        else
            put("Length", new PdfNumber(l));

        ObjectKey idd = objectId;
        // objectId is cleared so the dictionary writes without its own header, then restored for
        // endobj.
        objectId = null;
        super.write(stream, context, offsets, decr);

        stream.write("\nstream\n".getBytes());
        stream.write(enc);
        stream.write("\nendstream".getBytes());

        objectId = idd;
        if (objectId != null)
            stream.write("\nendobj\n".getBytes());
    }
    
    /**
     * Retrieves the type of PdfBaseObject instance as an integer.
     * @return PDF Base Object type
     */
    @Override
    public int  getType()
    {
        return 14;
    }

}
