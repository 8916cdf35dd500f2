package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import java.io.IOException;
import java.util.HashMap;

public class PdfNull extends PdfBaseObject {

	/**
	 * Shared instance used wherever a null value is needed.
	 */
	public static final PdfNull NULL = new PdfNull();
	
	@Override
	public String toString() {
		return "null";
	}
	
	@Override
	public int getType() {
		return TYPE_NULL;
	}

	/**
	 * Clearing objectId and visited lets the shared instance be written inline next time.
	 */
	@Override
	public void write(PdfOutputWrapper out, PdfContext context, HashMap<Integer,Long> xrefOffsets, PdfEncryption.Decryptor decryptor) throws IOException {
		super.write(out, context, xrefOffsets, decryptor);
		this.objectId = null;
		this.visited = false;
	}


}
