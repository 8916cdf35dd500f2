/*
 * Models the PDF null value, written as the keyword null, with one shared instance whose identity
 * is cleared after each write.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.util.HashMap;

public class PdfNull extends PdfObject {

	public static final PdfNull NULL = new PdfNull();
	
	@Override
	public String toString() {
		return "null";
	}
	
	@Override
	public int getType() {
		return TYPE_NULL;
	}

	@Override
	public void writeTo(PdfSerializable out, PdfDocument doc, HashMap<Integer,Long> xrefOffsets, int num, int gen) throws IOException, PdfEncryptionException {
		super.writeTo(out, doc, xrefOffsets, num, gen);
		// Clearing objectId makes later writes of the shared instance emit a bare null, without an
		// obj/endobj wrapper.
		this.objectId = null;
		this.visited = false;
	}


}
