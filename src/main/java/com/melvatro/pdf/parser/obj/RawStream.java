package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfSerializable;
import com.melvatro.pdf.parser.stream.PdfInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The stream body comes from a parsed input stream. It is written as read, apart from encryption.
 */
public final class RawStream extends PdfDictionary2 {

    public PdfInputStream stream;

    /** constructs a stream based on a dictionary object **/
    public RawStream(PdfDictionary2 dict, PdfInputStream pdfInputStream) {

        super(dict.xref);

        // The dictionary's entries are kept, and the input stream points back to this object
        // through params.
        entries = dict.entries;

        if (pdfInputStream != null) {

            stream = pdfInputStream;
            stream.params = this;

        }

    }

    /**
     * Two streams are equal when both Length values resolve to the same number, the dictionaries
     * are equal and the stream contents are equal. Any exception counts as not equal.
     */
    @Override
    public boolean equals(Object obj) {

        try {

            if (!(obj instanceof RawStream)) {
                return false;
            }

            RawStream stream1 = (RawStream) obj;
            PdfObject o1 = get("Length");
            PdfObject o2 = stream1.get("Length");

            PdfNumber pn1 = (PdfNumber) xref.resolve(o1);
            PdfNumber pn2 = (PdfNumber) stream1.xref.resolve(o2);

            if (pn1 == null || pn2 == null || pn1.value != pn2.value) {
                return false;
            }

            if (!super.equals(stream1)) {
                return false;
            }

            if (!stream.equals(stream1.stream)) {
                return false;
            }

            return true;

        } catch (Exception e) {
        }

        return false;

    }


    public void setStream(PdfInputStream stream) {
        this.stream = stream;
    }

    /** returns the string representation of the stream dictionary **/
    @Override
    public String toString() {
        return super.toString() + "\n... stream ...";
    }

    public void writeStream(PdfSerializable out, PdfDocument doc, long size) throws IOException {
        //NOP
    }

    @Override
    public void writeTo(PdfSerializable out, PdfDocument doc, HashMap xrefOffsets, int num, int gen) throws IOException, PdfEncryptionException {

        if (objectId != null && objectId.assignedNumber > 0) {

            assignNumber(new Integer(objectId.assignedNumber), out, xrefOffsets);

            out.write((objectId.toString() + " obj\n").getBytes());

            // num and gen carry this object's number and generation down to the nested writes.
            num = objectId.assignedNumber;
            gen = objectId.assignedGeneration;

        }

        byte[] wbuf = stream != null ? stream.getRawData() : new byte[0];

        //Encryption
        if(doc.objects.encryptor != null && objectId != null && objectId.assignedNumber > 0) {
            wbuf = doc.objects.encryptor.encrypt(objectId.assignedNumber, 0L, wbuf);
        }

        if (stream != null) {

            PdfNumber pn = null;
            // A Length that is not a direct number (type 7) is replaced by a direct number. Either
            // way it ends up holding the length of the bytes written (after encryption, which
            // AES makes longer).
            PdfObject2 tmpLength = get("Length");
            if (tmpLength != null && tmpLength.getType() == TYPE_NUMBER) {
                pn = (PdfNumber) tmpLength;
            }

            if(pn != null) {
                pn.value = wbuf.length;
            } else {
                setValue("Length", new PdfNumber(wbuf.length));
            }
        }

        // objectId is cleared so that the dictionary is written without an object wrapper. It is
        // restored before endobj.
        ObjectId oid = objectId;
        objectId = null;

        super.writeTo(out, doc, xrefOffsets, num, gen);

        out.write("\nstream\n".getBytes());

        out.write(wbuf);

        out.write("\nendstream".getBytes());

        objectId = oid;

        if(objectId != null && objectId.assignedNumber > 0) out.write("\nendobj\n".getBytes());

    }

    @Override
    public int getType() { return TYPE_STREAM; }

    /**
     * A raw stream reports no children.
     */
    @Override
    public List getChildren() throws PdfParseException {
        return new ArrayList();
    }
}
