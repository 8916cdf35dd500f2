/*
 * Wraps a PDF that comes from bytes, a stream, a URL or an already built PdfContext, and offers a
 * static merge of two PDFs. The constructors hand the source to the base class. parse then turns
 * whichever source is set into bytes, builds a PdfContext with the password and loads its objects
 * from the given position. mergePDFs fully loads the first document, loads the second starting at
 * the first one's next position, and writes both to the output stream.
 */
package com.melvatro;

import com.melvatro.cache.FileCache;
import com.melvatro.pdf.PdfDocumentBase;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfRecoverableException;
import com.melvatro.util.CharMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PdfDocument extends PdfDocumentBase {

	
	public PdfDocument(byte[] streamOfPDF, String passwd) throws InvokeException {
		super(streamOfPDF, passwd);
	}
	
	public PdfDocument(InputStream streamOfPDF, String passwd) throws InvokeException {
		super(streamOfPDF, passwd);
	}
	
	public PdfDocument(URL urlOfPDF, String passwd) throws InvokeException {
		super(urlOfPDF, passwd);
	}
	
	/**
	 * Skips parsing: the given context is used as is and the instance is marked initialized at
	 * once.
	 */
	public PdfDocument(PdfContext pdf) throws InvokeException {
		super();
		this.pdf=pdf;
		initialized = true;		
	}
	
	/**
	* merge second PDF to first PDF
	* 
	* @param pdf1 stream with first pdf content
	* @param pdf2 stream with second pdf content
	* @param os stream for write result (stream will be closed)
	* @throws IOException
	*/
	
	public static void mergePDFs(InputStream pdf1, InputStream pdf2, OutputStream os) throws IOException {
		byte[] content1 = CharMapping.readFully(pdf1);
		byte[] content2 = CharMapping.readFully(pdf2);
		PdfContext pdf1Context = new PdfContext(content1, null, MELVATRO.getVersion());
		pdf1Context.load(false);
		PdfContext pdf2Context = new PdfContext(content2, null, MELVATRO.getVersion());
		// The second document's objects are loaded starting at the position the first document
		// reports as next, so writeMerged receives them placed after the first document's.
		pdf2Context.loadObjects(pdf1Context.getNextPosition(), false);
		pdf1Context.writeMerged(os, pdf2Context, true, null, -1);
		os.close();
	}

	@Override
	protected void parse(int pos) throws IOException, InvalidPasswordException {

		// The stream is read fully, closed and cleared. If no stream or URL is set, the bytes
		// already held are parsed.
		if (inputStream != null) {
			bytes = CharMapping.readFully(inputStream);
			inputStream.close();
			inputStream = null;
		}
		else if (url != null) {
			bytes = new FileCache(null, null, null, null, new Object()).getBytes(url.toString(), false);
			url=null;
		}
		
		if (bytes != null) {
			pdf = new PdfContext(bytes, password, MELVATRO.getVersion());
			try {
				pdf.loadObjects(pos, false);
			} catch (PdfRecoverableException e) {
				throw new InvalidPasswordException(e.getMessage());
			}
		} else {
			throw new InvokeException("invalid state: no PDF data given");
		}
	}


}
