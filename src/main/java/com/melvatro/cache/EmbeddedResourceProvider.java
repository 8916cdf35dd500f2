/*
 * Decodes `data:` URIs into bytes and records their MIME type in the inherited `mime` field.
 * `canLoad` accepts only strings beginning with `data:`. `getResourceAsStream` wraps the bytes
 * from `getResourceAsBytes`, which splits the URI at its first comma into a header and a payload.
 * The header decides the decoding: base64, URL-decoding into a named charset, or URL-decoding in
 * the cache's encoding. No local file is offered, and `dontCache` reports true.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.MimeTypes;
import com.melvatro.util.Base64Codec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

/**
 * <b>EmbeddedResourceProvider</b> supports loading images embedded into HTML as
 * <code>data:</code> URIs.
 *
 * See <a href="https://en.wikipedia.org/wiki/Data_URI_scheme">https://en.wikipedia.org/wiki/Data_URI_scheme</a>
 * 
 * <pre>
data:[&lt;MIME-type&gt;][;charset="&lt;encoding&gt;"][;base64],&lt;data&gt;
 * </pre>
 *
 */
public class EmbeddedResourceProvider extends ResourceProvider {

	/**
	 * The <code>data</code> prefix in a resource URI representing an embedded image.
	 */
	private static final String URI_SCHEME_PREFIX = "data:";
	
	/**
	 * Intentionally empty.
	 */
	public EmbeddedResourceProvider() {
	}

	/* (non-Javadoc)
	 * @see com.melvatro.ResourceProvider#canLoad(java.lang.String, com.melvatro.cache.FileCache)
	 */
	public boolean canLoad(String url, FileCache cache) {
		if (url != null && url.startsWith(URI_SCHEME_PREFIX)) {
			return true;
		} else {
			return false; // skip it, you can't use this ResourceProvider
		}
	}

	/* (non-Javadoc)
	 * @see com.melvatro.ResourceProvider#getResourceAsStream(java.lang.String, com.melvatro.cache.FileCache)
	 */
	public BufferedInputStream getResourceAsStream(String url, FileCache cache) throws IOException {
		byte[] b = getResourceAsBytes(url, cache);
		return new BufferedInputStream(new ByteArrayInputStream(b));
	}
	
	/**
	 * Returns bytes of embedded image data.
	 *
	 * @see com.melvatro.ResourceProvider#getResourceAsBytes(java.lang.String, com.melvatro.cache.FileCache)
	 */
	public byte[] getResourceAsBytes(String url, FileCache cache) throws IOException {
		logLevel = cache.getLogLevel();
		// Reset first, so that if parsing throws, `mime` holds the default rather than a value
		// left from an earlier call.
		mime = MimeTypes.DEFAULT_MIME_TYPE;
		
		// Because `canLoad` requires the `data:` prefix, this rejects mainly URIs with no comma.
		// For example, `data:,abc` gives a comma at index 5, an empty header and the payload
		// `abc`.
		int commaIndex = url.indexOf(',');
		if (commaIndex<=0) {
			throw new MalformedURLException("invalid embedded image URL: " + url);
		}
		
		// For `data:image/png;base64,iVBO`, the header is `image/png;base64`, the semicolon sits
		// at index 9, `mime` becomes `image/png` and the encoding is `base64`.
		String headers  = url.substring(URI_SCHEME_PREFIX.length(), commaIndex);

		//MIME type followed by parameters?
    	int semicolon = headers.indexOf(';');
    	if (semicolon >= 0) {
    		mime = headers.substring(0, semicolon);
    		if (mime == null || "".equals(mime)) {
    			mime = MimeTypes.DEFAULT_MIME_TYPE;
    		}
    		String data = url.substring(commaIndex + 1);
    		String encoding = headers.substring(semicolon+1).trim();

        	// base64
        	if ("base64".equalsIgnoreCase(encoding) || encoding.toLowerCase().endsWith(";base64")) {
        		//eventually detect url-encoded data
        		int pctIx;
        		// Percent escapes are undone before base64 decoding. For example, `%2B` becomes
        		// `+`. A `%` among the last two characters has no room for two hex digits, so it
        		// is copied literally.
        		if ((pctIx = data.indexOf('%')) >= 0) {
        			StringBuilder sb = new StringBuilder(data.substring(0, pctIx));
        			for (int i=pctIx; i<data.length(); i++) {
        				char c = data.charAt(i);
        				if (i < data.length()-2) {
        					char c1 = data.charAt(i+1);
        					char c2 = data.charAt(i+2);
        					if (c=='%' && c1>='0' && c1<='f' && c2>='0' && c2<='f') {
        						c = (char) Integer.parseInt(c1+""+c2, 16);
        						i += 2;
        					}
        					sb.append(c);
        				} else {
        					sb.append(c);
        				}
        			}
        			data = sb.toString();
        		}
        		return Base64Codec.decode(data, logLevel);
        	}
        	// some other encoding
        	else if (encoding!=null && encoding.startsWith("charset")) {
        		int eq = encoding.indexOf("=");
        		String charset;
        		if (eq > 0) {
        			// For charset="utf-8" the surrounding quotes are removed from the name.
        			charset = encoding.substring(eq+1).trim(); 
        			if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
        				charset = charset.substring(1, charset.length()-1);
        			}
        		} else {
        			// A bare `charset` with no `=` falls back to the cache's encoding.
        			charset = cache.encoding;
        		}
        		// The payload is always URL-decoded with the cache's encoding, then turned into
        		// bytes using the header's charset.
        		String urlDecoded = URLDecoder.decode(url.substring(commaIndex+1), cache.encoding);
				return urlDecoded.getBytes(charset);
        	}
        	else {
        		// Any other parameter, such as `;foo`, ends the call with an exception that quotes
        		// the header.
        		throw new MalformedURLException(encoding + " not supported: " + url.substring(0, commaIndex));
        	}
    	}
    	//MIME type only
    	else {
    		// A header without `;` is taken whole as the MIME type, and the payload is URL-decoded
    		// and encoded back to bytes in the cache's encoding.
    		mime = headers;
    		if (mime == null || "".equals(mime)) {
    			mime = MimeTypes.DEFAULT_MIME_TYPE;
    		}
    		String urlDecoded = URLDecoder.decode(url.substring(commaIndex+1), cache.encoding);
			return urlDecoded.getBytes(cache.encoding);
    	}
	}
	
	/* (non-Javadoc)
	 * @see com.melvatro.ResourceProvider#localFile()
	 */
	@Override
	public File localFile() {
		return null; //unsupported
	}
	
	/* (non-Javadoc)
	 * @see com.melvatro.ResourceProvider#closeResourceStream()
	 */
	@Override
	public void closeResourceStream() {
	}

	
	@Override
	public boolean dontCache() {
		// Returns true regardless of the URI, marking every embedded resource as not to be cached.
		return true;
	}
}
