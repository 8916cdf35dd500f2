package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Default object of type TYPE_NULL whose text is empty. Subclasses override type, text and
 * writing.
 */
public class PdfBaseObject implements PdfObject {
	
    public PdfReader document;
    public ObjectKey objectId;
	
	@Override
	public int getType() {
		return TYPE_NULL;
	}
	
	@Override
	public String toString() {
		return "";
	}
	
	public void remapReferences(HashMap<ObjectKey,PdfReference> refMap) throws IOException {}
	
	public void loadReferences() throws IOException {}

	/**
	 * The trailing space keeps the value from running into the next token.
	 */
	public void write(PdfOutputWrapper out, PdfContext context, HashMap<Integer,Long> xrefOffsets, PdfEncryption.Decryptor decryptor) throws IOException {
	    if (objectId != null && objectId.assignedNumber>0) {
			Integer objKey = new Integer(objectId.assignedNumber);
			recordOffset(objKey, out, xrefOffsets);
			out.write((objectId.toString() + " obj\n").getBytes());
			if (context.encryptionSettings.fallbackDecryptor != null) {
				context.encryptionSettings.fallbackDecryptor.loadObject(objKey.intValue(), 0);
			}
	    }
	    out.write((this.toString()+" ").getBytes());
	    if (objectId!=null) {
			out.write("\nendobj\n".getBytes());
		}
	}
	
    /**
     * Guard against revisiting an object during remapReferences.
     */
    public boolean visited;

	/**
	 * Maps the object number to the current output position, replacing any earlier entry.
	 */
	public void recordOffset(Integer objKey, PdfOutputWrapper out, HashMap<Integer,Long> xrefOffsets) {
		xrefOffsets.put(objKey, new Long(out.getByteCount()));
	}
	
	/**
	 * Equal when type and text form match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PdfBaseObject) {
			PdfBaseObject compare=(PdfBaseObject)obj;
			if (getType()!=compare.getType()) return false;
			if (!toString().equals(compare.toString())) return false;
			return true;
		}
		return false;
	}
	
	public void release() {
	}
	
		
}
