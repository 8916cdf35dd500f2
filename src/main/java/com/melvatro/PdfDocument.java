package com.melvatro;

import com.melvatro.cache.FileCache;
import com.melvatro.pdf.PdfDocumentBase;
import com.melvatro.pdf.encryption.EncryptionException;
import com.melvatro.pdf.parser.PdfRecoverableException;
import com.melvatro.util.ColorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PdfDocument extends PdfDocumentBase {

	
	public PdfDocument(byte[] bytes, String pwd) throws InvokeException {
		super(bytes, pwd);
	}

	public PdfDocument(InputStream inputStream, String pwd) throws InvokeException {
		super(inputStream, pwd);
	}

	public PdfDocument(URL url, String pwd) throws InvokeException {
		super(url, pwd);
	}

	/**
	 * Wraps an already built parser document and sets initialized. No bytes, stream, URL or password are
	 * stored.
	 */
	public PdfDocument(com.melvatro.pdf.parser.PdfDocument pdf) throws InvokeException {
		this.pdf = pdf;
		initialized = true;
	}

	/**
	 * Joins two PDFs and writes the result to the output stream, which is closed afterwards.
	 *
	 * @param is1 input stream which has to be the 1st one
	 * @param is2 2nd input stream
	 * @param os an output stream with result
	 *
	 * @throws IOException on Exception
	 */
	public static void mergePDFs(InputStream is1, InputStream is2, OutputStream os) throws IOException {
		// Both inputs are read fully into memory. Neither input stream is closed here.
		byte[] bytes1 = ColorUtil.readFully(is1);
		byte[] bytes2 = ColorUtil.readFully(is2);
		com.melvatro.pdf.parser.PdfDocument file1 = new com.melvatro.pdf.parser.PdfDocument (bytes1, null, null, MELVATRO.getVersion());
		file1.load(false);
		com.melvatro.pdf.parser.PdfDocument file2 = new com.melvatro.pdf.parser.PdfDocument(bytes2, null, null, MELVATRO.getVersion());
		// file1 must be opened first because its object count is the first number for loading file2.
		file2.loadDocument(file1.getObjectCount(), false);
		try {
			file1.writeMerged(os, file2, true, null, -1);
		} catch (EncryptionException exn) {
			// Wrapped so that callers only have to handle IOException.
			throw new IOException (exn);
		}
		// Reached only when merging succeeds; if an exception is thrown, os stays open.
		os.close();
	}

	@Override
	protected void readPdf(int minVersion) throws IOException, InvalidPasswordException {
		// A stream takes precedence over a URL. Each source is cleared after reading, so a
		// repeated parse reuses the stored bytes.
		if (inputStream != null) {
			bytes = ColorUtil.readFully(inputStream);
			inputStream.close();
			inputStream = null;
		} else if (url != null) {
			FileCache fc = new FileCache(null, null, null, null, revision);
			bytes = fc.getBytes(url.toString(), false);
			url = null;
		}
		if (bytes != null) {
			pdf = new com.melvatro.pdf.parser.PdfDocument(bytes, null, password, MELVATRO.getVersion());
			try {
				pdf.loadDocument(minVersion, false);
				initialized = true;
				return;
			} catch (PdfRecoverableException ppe) {
				// A password failure is reported as InvalidPasswordException, not IOException.
				throw new InvalidPasswordException (ppe.getMessage());
			}
		}
		// Reached only when there are no bytes, no stream and no URL.
		throw new InvokeException("invalid state: no PDF data given");
	}

}
