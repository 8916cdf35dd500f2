/*
 * Tests FileCache lookups against files, data: and java: URLs, and a local HttpServer started once
 * for the class. The server's handlers answer fixed bodies, some only when a header, cookie or
 * path suffix is right, and add the paths they serve to the shared served set, which later tests
 * read. Most tests make a FileCache through cache() with just a base URL and read items through
 * getItem and getBytes. Others go through MELVATRO or the older API to check that session ids,
 * user providers, proxy and credentials reach real requests.
 */
package com.melvatro.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading pages and style sheets through FileCache and its resource providers. */
class FileCacheTest {

    /**
     * Shared by all tests; the server is started before any of them and stopped after all of them.
     */
    static HttpServer server;
    static String http;
    /**
     * A concurrent set, as handlers write to it on the server's thread while tests read it on
     * their own.
     */
    static final java.util.Set<String> served = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port on loopback; a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/style.css", ex -> reply(ex, 200, "text/css; charset=UTF-8", "p { color: red }"));
        // Answers 302 with a Location to /style.css and an empty body, so a loader must follow it
        // to get the sheet.
        server.createContext("/old.css", ex -> {
            ex.getResponseHeaders().add("Location", "/style.css");
            reply(ex, 302, "text/plain", "");
        });
        // 401 unless the Authorization header is exactly Basic with "user:pw" encoded in
        // ISO-8859-1.
        server.createContext("/secret.css", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String ok = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.ISO_8859_1));
            reply(ex, ok.equals(auth) ? 200 : 401, "text/css", "h1 { }");
        });
        // Path=/ makes the browser-style cookie apply to every later path on this host, including
        // /account.html.
        server.createContext("/login", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            reply(ex, 200, "text/html", "<p>in</p>");
        });
        server.createContext("/account.html", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            // Both cookies are needed: sid from the /login reply and lang added through the cookie
            // API.
            boolean ok = cookie != null && cookie.contains("sid=abc") && cookie.contains("lang=en");
            reply(ex, ok ? 200 : 403, "text/html", "<p>account</p>");
        });
        server.createContext("/member/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only a path ending in the session suffix is accepted, and it is recorded without the
            // suffix. The body links s.css and i.png relatively, so those requests land in this
            // context too.
            boolean ok = path.endsWith(";jsessionid=SID77");
            if (ok) served.add(path.substring(0, path.indexOf(';')));
            reply(ex, ok ? 200 : 403, "text/html", "<link rel='stylesheet' href='s.css'><p>in</p><img src='i.png'>");
        });
        server.createContext("/private/", ex -> {
            // Records the path only when the basic credentials match.
            boolean ok = ("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.ISO_8859_1)))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"));
            if (ok) served.add(ex.getRequestURI().getPath());
            reply(ex, ok ? 200 : 401, "text/html", "<p>private</p>");
        });
        server.start();
        // Built from the bound port, which is only known after the server has started.
        http = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        // In HttpServer a length of -1 means no body, so an empty reply sends none instead of a
        // chunked one.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        // Closing the body stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static FileCache cache(String base) {
        // The first argument is null here, while terminateStopsALoad passes a MELVATRO in its
        // place.
        return new FileCache(null, base, null, new Properties(), (short) 0);
    }

    static String text(byte[] b) {
        // A null stays null, so tests can assertNull on a missing resource.
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    @Test
    void pageAndStyleSheetFromFilesRelativeToTheBase(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "page.html").toPath(), "<link href='css/site.css'>");
        new File(dir, "css").mkdir();
        Files.writeString(new File(dir, "css/site.css").toPath(), "body { margin: 0 }");
        FileCache fc = cache(new File(dir, "page.html").toURI().toString());

        // The full file URI is read directly; the two getItem calls below resolve names against
        // the base page's directory.
        assertEquals("<link href='css/site.css'>", text(fc.getBytes(new File(dir, "page.html").toURI().toString(), false)));
        CachedItem css = fc.getItem("css/site.css");
        assertEquals("body { margin: 0 }", text(css.getBytes(fc)));
        assertEquals("text/css", css.getMime());
        CachedItem page = fc.getItem("page.html");
        // getBytes runs before getMime in each case, so the item has been loaded when its MIME is
        // read.
        page.getBytes(fc);
        assertEquals("text/html", page.getMime());
    }

    @Test
    void byteOrderMarkGivesTheEncoding(@TempDir File dir) throws Exception {
        Files.write(new File(dir, "bom.css").toPath(), "\uFEFFp { }".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "le.css").toPath(), "\uFEFFp { }".getBytes(StandardCharsets.UTF_16LE));
        FileCache fc = cache(dir.toURI().toString());
        // The decoded text still starts with the BOM character, while getBomLength reports its 3
        // bytes in UTF-8.
        assertEquals("\uFEFFp { }", text(fc.getBytes("bom.css", false)));
        assertEquals("UTF-8", fc.getEncoding("bom.css"));
        assertEquals(3, fc.getItem("bom.css").getBomLength());
        CachedItem le = fc.getItem("le.css");
        le.getBytes(fc);
        // isSameEncoding compares names, so the item's normalized name need not match the string
        // exactly.
        assertTrue(com.melvatro.cache.util.EncodingUtil.isSameEncoding("x-UTF-16LE-BOM", le.getNormalizedEncoding()));
    }

    @Test
    void missingFileIsReportedNotFound(@TempDir File dir) throws Exception {
        FileCache fc = cache(dir.toURI().toString());
        // A missing file still yields an item that reports itself not found; a blank name yields
        // no item at all.
        CachedItem item = fc.getItem("nothing.css");
        assertTrue(item.checkNotFound(fc));
        assertNull(fc.getBytes("nothing.css", false));
        assertNull(fc.getImage("nothing.png"));
        assertNull(fc.getItem("  "));
    }

    @Test
    void fileNameWithAPercentSign(@TempDir File dir) throws Exception {
        // The raw percent sign in the name must not be read as the start of an escape.
        Files.writeString(new File(dir, "100%.css").toPath(), "p { }");
        assertEquals("p { }", text(cache(dir.toURI().toString()).getBytes("100%.css", false)));
    }

    @Test
    void dataUrlsInBase64AndPercentEncoding() throws Exception {
        // The base is only needed by the constructor; data URLs carry their own content.
        FileCache fc = cache("file:/");
        CachedItem b64 = fc.getItem("data:text/css;base64,cCB7IH0=");
        assertEquals("p { }", text(b64.getBytes(fc)));
        assertEquals("text/css", b64.getMime());
        // %20 decodes to a space in a URL without base64.
        assertEquals("a b", text(fc.getBytes("data:,a%20b", false)));
        CachedItem plain = fc.getItem("data:,x");
        assertEquals("x", text(plain.getBytes(fc)));
        // With no media type the MIME defaults to text/plain.
        assertEquals("text/plain", plain.getMime());
        // Without a comma there is no data part, so the item is reported not found.
        assertTrue(fc.getItem("data:text/plain;base64").checkNotFound(fc));
    }

    @Test
    void dataUrlsWithACharsetBesideBase64OrQuoted() throws Exception {
        FileCache fc = cache("file:/");
        // A charset parameter may stand before base64, and its value may be quoted.
        assertEquals("p { }", text(fc.getBytes("data:text/css;charset=utf-8;base64,cCB7IH0=", false)));
        assertEquals("a b", text(fc.getBytes("data:text/plain;charset=\"utf-8\",a%20b", false)));
    }

    @Test
    void classPathResourceThroughJavaUrl() throws Exception {
        FileCache fc = cache("file:/");
        // A java: URL loads from the class path; mimemap.txt is checked only for containing
        // image/png.
        CachedItem item = fc.getItem("java:/com/melvatro/cache/util/mimemap.txt");
        assertTrue(text(item.getBytes(fc)).contains("image/png"));
        assertEquals("text/plain", item.getMime());
        assertTrue(fc.getItem("java:no/such/resource.css").checkNotFound(fc));
    }

    @Test
    void httpStyleSheetWithCharsetAndRedirect() throws Exception {
        // style.css resolves against the base page's directory on the server. Its encoding comes
        // from the charset in the Content-Type header.
        FileCache fc = cache(http + "/index.html");
        CachedItem css = fc.getItem("style.css");
        assertEquals("p { color: red }", text(css.getBytes(fc)));
        assertEquals("text/css", css.getMime());
        assertEquals("UTF-8", css.getNormalizedEncoding());

        // After the 302, getSourceUrl reports the URL the bytes came from, not the one asked for.
        CachedItem moved = fc.getItem(http + "/old.css");
        assertEquals("p { color: red }", text(moved.getBytes(fc)));
        assertEquals(http + "/style.css", moved.getSourceUrl());
    }

    @Test
    void webProviderReadsASlashRootedPathAsAFile(@TempDir File dir) throws Exception {
        File css = new File(dir, "local.css");
        Files.writeString(css.toPath(), "p { }");
        FileCache fc = cache("file:/");
        fc.getCookieManager();
        // A plain absolute path, not a URL, given to the web provider is still read from disk.
        assertEquals("p { }", text(new WebResourceProvider().getResourceAsBytes(css.getAbsolutePath(), fc)));
    }

    @Test
    void unreachableHostGivesNull() throws Exception {
        FileCache fc = cache("file:/");
        fc.getCookieManager();
        // Nothing is expected to listen on port 1, and both providers must return null there
        // instead of throwing.
        assertNull(new SslResourceProvider14().getResourceAsBytes("https://127.0.0.1:1/a.css", fc));
        assertNull(new WebResourceProvider().getResourceAsBytes("http://127.0.0.1:1/a.css", fc));
    }

    @Test
    void basicAuthenticationIsSentWhenSet() throws Exception {
        FileCache fc = cache(http + "/");
        // The first request gets 401 and no bytes. A fresh getItem after setBasicAuthentication
        // sends the header and gets the sheet.
        assertNull(fc.getItem(http + "/secret.css", true).getBytes(fc));
        fc.setBasicAuthentication("user:pw");
        assertEquals("h1 { }", text(fc.getItem(http + "/secret.css", true).getBytes(fc)));
    }

    @Test
    void receivedAndApiCookiesGoBackToTheServer() throws Exception {
        FileCache fc = cache(http + "/");
        fc.getCookieManager().addCookie("lang", "en");
        // Only the API cookie is set here, so the server refuses with 403. After /login adds sid,
        // the same request succeeds.
        assertNull(fc.getItem(http + "/account.html", true).getBytes(fc));
        assertEquals("<p>in</p>", text(fc.getItem(http + "/login", true).getBytes(fc)));
        assertEquals("<p>account</p>", text(fc.getItem(http + "/account.html", true).getBytes(fc)));
    }

    @Test
    void terminateStopsALoad(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "a.css").toPath(), "a { }");
        MELVATRO melvatro = new MELVATRO();
        FileCache fc = new FileCache(melvatro, dir.toURI().toString(), null, new Properties(), (short) 0);
        // Terminating before the load makes the next read throw instead of returning bytes.
        melvatro.terminate();
        assertThrows(ForcedTerminationException.class, () -> fc.getBytes("a.css", false));
    }

    @Test
    void sessionIdIsAppendedToThePageItsSheetAndImage() throws Exception {
        MELVATRO m = new MELVATRO();
        m.setSessionID("SID77");
        m.readHTML(new java.net.URL(http + "/member/page.html"));
        // The PDF is written before checking, so sheet and image requests made during layout or
        // output are recorded too.
        m.writePDF(new java.io.ByteArrayOutputStream());
        // served holds paths without the session suffix, so all three must have been requested
        // with it.
        assertTrue(served.containsAll(java.util.Set.of("/member/page.html", "/member/s.css", "/member/i.png")));
    }

    /** A user provider for its own scheme, bar: every bar: resource is a sheet that makes paragraphs green. */
    public static class BarProvider extends com.melvatro.ResourceProvider {
        /**
         * Claims only URLs starting with "bar:".
         */
        public boolean canLoad(String url, FileCache fc) {
            return url.startsWith("bar:");
        }

        public java.io.BufferedInputStream getResourceAsStream(String url, FileCache fc) {
            // Whatever the URL, the same sheet is returned.
            return new java.io.BufferedInputStream(new java.io.ByteArrayInputStream("p { color: #00ff00 }".getBytes()));
        }
    }

    /** The first page's content of a page that links the sheet href. */
    static String linkedSheetPage(MELVATRO m, String href) throws Exception {
        // The markup has no html or body element; the sheet is linked through href.
        m.readHTML(new java.io.ByteArrayInputStream(("<link rel='stylesheet' href='" + href + "'><p>green</p>").getBytes()));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        m.writePDF(out);
        return new com.melvatro.PdfDocument(out.toByteArray(), null).getPageContent(0);
    }

    @Test
    void userProviderServesALinkedSheetOfItsOwnScheme() throws Exception {
        MELVATRO m = new MELVATRO();
        m.addCustomResourceProvider(BarProvider.class.getName());
        // rg sets the PDF fill colour, so a green fill shows the bar: sheet was applied.
        assertTrue(linkedSheetPage(m, "bar:link.css").contains("0.0 1.0 0.0 rg"));
    }

    @Test
    void extraResourceLoadersParamAddsTheUserProvider() throws Exception {
        MELVATRO m = new MELVATRO();
        // The parameter names the provider class, as addCustomResourceProvider does in the test
        // above.
        m.setParam("melvatro.extra.resource.loaders", BarProvider.class.getName());
        assertTrue(linkedSheetPage(m, "bar:param.css").contains("0.0 1.0 0.0 rg"));
    }

    /** The older API hands its proxy and credentials on as setParam keys; the page's host is reached only through the proxy. */
    @Test
    void olderApiProxyAndCredentialsReachTheRequest() throws Exception {
        org.wellarel.melvatro.MELVATRO m = new org.wellarel.melvatro.MELVATRO();
        m.setDynamicParams(java.util.Map.of("melvatro.http.proxy", http.substring(7), "melvatro.basic.authentication", "user:pw"));
        // .invalid names do not resolve, so the page can only be fetched through the proxy, and
        // the server records it only when the credentials came with the request.
        m.render(new java.net.URL("http://nohost.invalid/private/page.html"), new java.io.ByteArrayOutputStream());
        assertTrue(served.contains("/private/page.html"));
    }
}
