/*
 * Base type for PDF values: it reports the null type and an empty text form, and writes itself as
 * that text plus a space. When objectId carries a positive assignedNumber, writing first records
 * the current byte count in the offsets map under that number, then wraps the text in obj and
 * endobj lines. Equality compares only type and text.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.util.HashMap;

public class PdfObject implements PdfObject2 {
	
    public CrossRefTable xref;
    public ObjectId objectId;
	
	@Override
	public int getType() {
		return TYPE_NULL;
	}
	
	@Override
	public String toString() {
		return "";
	}
	
	public void traverse(HashMap<ObjectId,PdfReference> refMap) throws IOException {}
	
	public void visit() throws IOException {}

	public void writeTo(PdfSerializable out, PdfDocument doc, HashMap<Integer,Long> xrefOffsets, int num, int gen) throws IOException, PdfEncryptionException {
	    // The offset is recorded before the header is written, so it points at the start of the
	    // obj line.
	    if (objectId != null && objectId.assignedNumber>0) {
			Integer objKey = new Integer(objectId.assignedNumber);
			assignNumber(objKey, out, xrefOffsets);
			out.write((objectId.toString() + " obj\n").getBytes());
	    }
	    out.write((this.toString()+" ").getBytes());
	    if (objectId!=null && objectId.assignedNumber>0) {
			out.write("\nendobj\n".getBytes());
		}
	}
	
    /**
     * Guard against revisiting an object during traverse.
     */
    public boolean visited;

	public void assignNumber(Integer objKey, PdfSerializable out, HashMap<Integer,Long> xrefOffsets) {
		xrefOffsets.put(objKey, new Long(out.getByteCount()));
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PdfObject) {
			PdfObject compare=(PdfObject)obj;
			if (getType()!=compare.getType()) return false;
			if (!toString().equals(compare.toString())) return false;
			return true;
		}
		return false;
	}
	
	public void release() {
	}
	
		
}
