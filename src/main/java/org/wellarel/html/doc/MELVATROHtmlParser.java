/*
 * Parses one HTML page into a tree builder backed by a new file cache and font cache. The input is
 * either the given reader or the bytes the file cache returns for the URL. The encoding field is
 * the only value this class keeps from the parse, and buildDocument later hands it to a new
 * Document. The first constructor forwards to the second with a null reader.
 */
package org.wellarel.html.doc;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.HtmlTreeBuilder;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.util.ReaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

public class MELVATROHtmlParser {
    /**
     * Starts as ISO8859_1 and is passed to both the tree builder and the parser, so only a charset
     * reported by a failed parse replaces it.
     */
    private String encoding = "ISO8859_1";

    public MELVATROHtmlParser(URL url, String fakeHost, String fakeCookie,
                           String fakeRef, String baseUrl, boolean useProxy,
                           String fakeUser, Object noPic, boolean useProxy2,
                           Object interrupted, Object url2, double fitLetter,
                           boolean handleSystemErrors)
            throws ForcedTerminationException{
        // With a null reader the page is fetched through the file cache, so url must be non-null
        // on this path.
        this(null, url, fakeHost, fakeCookie,
                fakeRef, baseUrl, useProxy,
                fakeUser, noPic, useProxy2,
                interrupted, url2, fitLetter,
                handleSystemErrors, null);
    }

    public MELVATROHtmlParser(Reader reader, URL url, String fakeHost, String fakeCookie,
                           String fakeRef, String baseUrl, boolean useProxy,
                           String fakeUser, Object noPic, boolean useProxy2,
                           Object interrupted, Object url2, double fitLetter,
                           boolean handleSystemErrors, Object r)
            throws ForcedTerminationException{
        FileCache filecache = new FileCache(null, null, null, null, (short) 0);
        FontCache fontCache = new FontCache(filecache);
        HtmlTreeBuilder builder = new HtmlTreeBuilder(url, null, fontCache, fitLetter,
                null, null, null, (short) 0,
                false, encoding, false,
                true, false, 0);
        try {
            InputStream input;
            // A given reader takes precedence, and url is then only passed to the tree builder.
            if(reader!=null){
                input = new ReaderInputStream(reader);
            } else {
                String urlText = url.toString();
                byte[] htm = filecache.getBytes(urlText, false);
                input = new ByteArrayInputStream(htm);
            }
            HtmlParser parser = new HtmlParser();
            parser.setParseMode(0);
            parser.parse(builder, input, encoding, false, null);
        } catch (Exception e) {
            // A detected charset is reported through the exception message.
            String msg = e.getMessage();
            // For example, a message made of the prefix followed by "UTF-8" sets encoding to
            // "UTF-8"; any other exception is dropped and the encoding stays as it was.
            if(msg != null && msg.startsWith(HtmlParser.ENCODING_CHANGE_PREFIX)){
                encoding = msg.substring(HtmlParser.ENCODING_CHANGE_PREFIX.length());
            }
        }
    }

    /**
     * Returns a new Document carrying the encoding that the constructor settled on.
     */
    public Document buildDocument(Object document) {
        return new Document(encoding);
    }

}
