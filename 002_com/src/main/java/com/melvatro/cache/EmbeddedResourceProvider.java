/*
 * Turns the payload of a "data:" URL into bytes without any network or file access. canLoad picks
 * this provider for strings beginning with "data:". getResourceAsBytes splits the head between
 * "data:" and the first comma into a MIME type and an encoding part, then decodes the rest.
 * getResourceAsStream only wraps those bytes. As side effects it sets the inherited mime and
 * logLevel fields, so getMime reports the URL decoded last.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.MimeTypes;
import com.melvatro.util.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

/**
 * Provides resources encoded in data: URLs.
 *
 */
public class EmbeddedResourceProvider extends ResourceProvider {

	/**
	 * @return true when the url starts with "data:"
	 */
	@Override
	public boolean canLoad(String onlyDataProtoURL, FileCache fc) {
		return onlyDataProtoURL != null && onlyDataProtoURL.startsWith("data:");
	}

	@Override
	public BufferedInputStream getResourceAsStream(String dataURI, FileCache fc) throws IOException {
		byte[] data = getResourceAsBytes(dataURI, fc);
		return new BufferedInputStream(new ByteArrayInputStream(data));
	}

	@Override
	public byte[] getResourceAsBytes(String absURL, FileCache fc) throws IOException {
		logLevel = fc.getLogLevel();
		mime = MimeTypes.DEFAULT_TYPE;
		final int commaPos = absURL.indexOf(',');
		byte[] data = null;
		// A URL with no comma falls to the MalformedURLException at the end.
		if (commaPos > 0) {
			String mimeAndAttrs = absURL.substring("data:".length(), commaPos);
			int semiPos = mimeAndAttrs.indexOf(';');
			// Only the first ';' splits; a head ending in ";base64", such as
			// "text/plain;charset=UTF-8;base64", is base64-decoded.
			if (semiPos >= 0) {
				mime = mimeAndAttrs.substring(0, semiPos);
				if (mime == null || "".equals(mime))
					mime = MimeTypes.DEFAULT_TYPE;
				String dataStr = absURL.substring(commaPos + 1);
				String encoding = mimeAndAttrs.substring(semiPos + 1).trim();
				if ("base64".equalsIgnoreCase(encoding)
						|| encoding.regionMatches(true, encoding.length() - 7, ";base64", 0, 7)) {
					// resolve percent-escapes before base64 decoding
					int outsidePrecent = dataStr.indexOf('%');
					// Worked example: "SGk%3D" passes through this step as "SGk=", because "3D"
					// parses as hex 61, the '=' padding character.
					if (outsidePrecent >= 0) {
						StringBuilder sb = new StringBuilder(dataStr.substring(0, outsidePrecent));
						for (int i = outsidePrecent; i < dataStr.length(); i++) {
							char c = dataStr.charAt(i);
							// Only a '%' followed by two more characters is decoded, so a '%'
							// among the last two characters is copied as it is.
							if (i < dataStr.length() - 2) {
								char c1 = dataStr.charAt(i + 1);
								char c2 = dataStr.charAt(i + 2);
								if (c == '%' && c1 >= '0' && c1 <= 'f' && c2 >= '0' && c2 <= 'f') {
									int hex = Integer.parseInt(c1 + "" + c2, 16);
									sb.append((char) hex);
									i = i + 2;
									continue;
								}
							}
							sb.append(c);
						}
						dataStr = sb.toString();
					}

					data = EncodingUtil.decodeBase64(dataStr, logLevel);
				} else if (encoding != null && encoding.startsWith("charset")) {
					String cs = null;
					int eqPos = encoding.indexOf("=");
					if (eqPos > 0)
						cs = encoding.substring(eqPos + 1).trim();
					else
						cs = fc.encoding;
					data = URLDecoder.decode(absURL.substring(commaPos + 1), fc.encoding).getBytes(cs);
				} else
					throw new MalformedURLException(encoding + " not supported: " + absURL.substring(0, commaPos));
			} else {
				// With no ';' the whole head is the MIME type; "data:text/plain,a%20b" yields the
				// bytes of "a b" in fc.encoding, and URLDecoder also turns '+' into a space.
				mime = mimeAndAttrs;
				if (mime == null || "".equals(mime))
					mime = MimeTypes.DEFAULT_TYPE;
				data = URLDecoder.decode(absURL.substring(commaPos + 1), fc.encoding).getBytes(fc.encoding);
			}

		} else
			throw new MalformedURLException("invalid embedded image URL: " + absURL);
		return data;
	}

	@Override
	public boolean dontCache() {
		// Reports true for every data URL.
		return true;
	}

}
