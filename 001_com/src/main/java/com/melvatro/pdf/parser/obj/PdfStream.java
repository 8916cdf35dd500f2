package com.melvatro.pdf.parser.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfEncryption.Decryptor;
import com.melvatro.pdf.parser.stream.BaseStream;

/**
 * Class representing PDF stream object.
 */
public final class PdfStream extends PdfDictionary
{
    /**
     * Stream data
     */
    public BaseStream stream;

    /**
     * Constructor for PdfStream object using a dictionary and data stream
     * @param dict PdfDictionary
     * @param fis BaseStream
     */
    public PdfStream(PdfDictionary dict, BaseStream fis)
    {
        super(dict.document);
        // The entries map is shared, not copied, so changes made through either object show in
        // both.
        entries = dict.entries;
        if (fis != null)
        {
            stream = fis;
            // The data stream is linked back to this object as its parameters.
            fis.params = this;    
        }
    }

    /**
     * Checks if two objects are the instances of PdfStream class and have the same lengths.
     * They are equivalent if each of their entries are equivalent.
     * @param obj Object for equality.
     * @return true if each of the entries are equivalent, false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        try
        {
            if (!(obj instanceof PdfStream))
                return false;
            PdfStream other = (PdfStream) obj;
            
            PdfBaseObject la = get("Length");
            PdfBaseObject lb = other.get("Length");
    
            // Lengths are resolved through each object's own document, so direct numbers and
            // indirect references compare by value.
            PdfNumber l1 = (PdfNumber) document.resolve((PdfObject) la);
            PdfNumber l2 = (PdfNumber) other.document.resolve((PdfObject) lb);
    
            // A missing or different length returns false before the entries and data are
            // compared.
            if (l1 == null || l2 == null || l1.value != l2.value)
                return false;
            if (!super.equals(other))
                return false;
            return stream.equals(other.stream);
        }
        catch (PdfParseException pe){}

        // A parse failure during resolution counts as not equal.
        return false;
    }

    /**
     * Sets stream source bytes
     * @param s BaseStream
     */
    public void setSource(BaseStream s)
    {
        stream = s;
    }

    /**
     * Returns the text representation of PdfStream object
     * @return String with stream entries
     */
    @Override
    public String toString()
    {
        return super.toString() + "\n... stream ...";
    }

    /**
     * Writes the PdfStream to a PdfOutputWrapper stream
     * @param stream PdfOutputWrapper stream
     * @param context PdfContext
     * @param position Position where to insert
     * @throws IOException 
     * @see PdfDictionary
     */
    public void writeToStream(PdfOutputWrapper stream, PdfContext context, long position) throws IOException
    {
        write(stream, context, null, null);
    }

    /**
     * Writes the Pdf dictionary and data to a PdfOutputWrapper stream
     * @param stream PdfOutputWrapper stream
     * @param context PdfContext
     * @param decr Decryption instance
     * @param offsets HashMap of the new positions
     * @throws IOException 
     * @see PdfDictionary
     */
    @Override
    public void write(PdfOutputWrapper stream, PdfContext context, HashMap offsets, Decryptor decr)
            throws IOException
    {
        if (objectId != null && objectId.assignedNumber > 0)
        {
            Integer key = new Integer(objectId.assignedNumber);
            recordOffset(key, stream, offsets);
            stream.write((objectId.toString() + " obj\n").getBytes());
            if (context.reader.fallbackDecryptor != null)
                decr = context.reader.fallbackDecryptor.getDecryptor(key.intValue(), 0);
        }

        if (this.stream != null)
        {
            PdfNumber len = null;
            PdfObject el = get("Length");
            // A direct Length number is updated in place; any other Length, such as a reference,
            // is replaced with a direct number.
            if (el != null && el.getType() == 7)
                len = (PdfNumber) el;
            if (len != null)
                len.value = this.stream.length;
            else
                put("Length", new PdfNumber(this.stream.length));
        }

        // The stored bytes are written without recompression; only the decryptor, if any,
        // transforms them.
        byte[] baseBuffer = this.stream != null ? this.stream.getRawData() : new byte[0];
        if (decr != null)
        {
            baseBuffer = decr.process(baseBuffer);
        }

        ObjectKey idd = objectId;
        // objectId is cleared so the dictionary writes without its own header, then restored for
        // endobj.
        objectId = null;

        super.write(stream, context, offsets, decr);

        stream.write("\nstream\n".getBytes());
        stream.write(baseBuffer);
        stream.write("\nendstream".getBytes());

        objectId = idd;
        if (objectId != null)
        {
            stream.write("\nendobj\n".getBytes());
        }
    }

    /**
     * Retrieves the type of PdfBaseObject instance as an integer.
     * @return PDF Base Object type
     * @see PdfBaseObject
     */
    @Override
    public int  getType()
    {
        return 11;
    }
    
    
    /**
     * This method returns an empty list.
     * @return Empty list
     * @throws PdfParseException
     * @see PdfBaseObject
     * @see PdfStream
     */
    @Override
    public List getValues() throws PdfParseException
    {
        // A new empty list is returned on each call, so a stream reports no values even though it
        // has entries.
        return new ArrayList();
    }

}
