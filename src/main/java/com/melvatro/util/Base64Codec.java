/*
 * Thin wrapper over java.util.Base64. encode uses the basic encoder, with padding and no line
 * breaks. decode uses the MIME decoder and reports failure as null plus a log entry.
 */
package com.melvatro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the Basic authentication header (encode) and for base64 data: URLs (decode).
 */
public class Base64Codec {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/**
	 * Decodes base64 text; line breaks and other characters outside the alphabet are skipped.
	 * 
	 * @return the bytes, or null (logged as an error) when the text is not valid base64
	 */
	public static byte[] decode(String data, int logLevel) {
		try {
			// ISO-8859-1 turns each char below 256 into one byte and any other char into '?',
			// which the MIME decoder skips. A null data throws rather than returning null.
			return Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IllegalArgumentException ex) {
			Base.printLog(Base.LOG_ERROR, logLevel, "BASE64", "invalid base64 data: " + ex.getMessage());
			return null;
		}
	}
}
