/*
 * Drives MELVATRO end to end through the older setter API and inspects the output with PdfDocument
 * or ImageIO. Each test builds fresh MELVATRO instances and sets page marks, output format, merge
 * input or a request. It then renders a small page and checks the page count, page boxes,
 * content-stream operators or pixels. The fake helper answers the jakarta servlet interfaces
 * through dynamic proxies, so no container is needed.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import com.melvatro.PdfDocument;

/**
 * Job 8: the older settings-style API writes PDF and PDF/A, with PD4PageMark header and footer,
 * merges an existing PDF into the conversion, and writes the first page as an image.
 */
class OlderApiJobTest {

    /**
     * Its title feeds the $[title] template of the header marks below.
     */
    static final String PAGE = "<html><head><title>Older API</title></head><body><h1>Heading</h1><p>Text</p></body></html>";

    /**
     * Renders PAGE with whatever was set on m and returns the whole output, which is PDF or image
     * bytes depending on the output format.
     */
    static byte[] render(MELVATRO m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.render(new StringReader(PAGE), out);
        return out.toByteArray();
    }

    @Test
    void writesPdfWithMarksAndMerges() throws Exception {
        MELVATRO first = new MELVATRO();
        first.setPageSize(PD4Constants.LETTER);
        PD4PageMark footer = new PD4PageMark();
        footer.setAreaHeight(20);
        footer.setPageNumberTemplate("page $[page] of $[total]");
        first.setPageFooter(footer);
        byte[] letter = render(first);
        // Only the first five bytes are read, and they must be the PDF header.
        assertTrue(new String(letter, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        PdfDocument one = new PdfDocument(letter, null);
        assertEquals(1, one.getNumberOfPages());
        // LETTER is 8.5 by 11 inches, which is 612 by 792 points at 72 points an inch.
        assertArrayEquals(new float[] {0, 0, 612, 792}, one.getPageBox(1, "MediaBox"));

        MELVATRO second = new MELVATRO();
        PD4PageMark header = new PD4PageMark();
        header.setAreaHeight(20);
        header.setTitleTemplate("$[title]");
        second.setPageHeader(header);
        second.outputFormat("pdfa");
        // The merged letter page comes out first and the conversion's own page second.
        second.merge(new ByteArrayInputStream(letter), 1, 1, false);
        byte[] merged = render(second);
        PdfDocument two = new PdfDocument(merged, null);
        assertEquals(2, two.getNumberOfPages());
        assertArrayEquals(new float[] {0, 0, 612, 792}, two.getPageBox(1, "MediaBox"));
        // Without setPageSize the conversion uses A4, which is 595 by 842 points.
        assertArrayEquals(new float[] {0, 0, 595, 842}, two.getPageBox(2, "MediaBox"));
        // pdfaid is the XMP namespace prefix that marks PDF/A conformance.
        assertTrue(new String(merged, StandardCharsets.ISO_8859_1).contains("pdfaid"));
    }

    /** The page background colour is a 100% high box that covers the page, in the PDF and the image. */
    @Test
    void pageBackgroundColourCoversThePage() throws Exception {
        PD4PageMark mark = new PD4PageMark();
        mark.setTitleTemplate("$[title]");
        mark.setPageBackgroundColor(new java.awt.Color(255, 255, 0));
        MELVATRO pdf = new MELVATRO(), png = new MELVATRO();
        pdf.setPageHeader(mark);
        String page = new PdfDocument(render(pdf), null).getPageContent(0);
        // Matches the yellow fill operator followed by a rectangle drawn from the origin, and
        // captures the rectangle's height.
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("1\\.0 1\\.0 0\\.0 rg\\s+0 0 \\d+ (\\d+) re").matcher(page);
        assertTrue(box.find());
        // 842 units at the 640 / (595 - 75) zoom; it was 1 high
        assertEquals(1037, Integer.parseInt(box.group(1)), 2);
        png.setPageHeader(mark);
        png.outputFormat("png24");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(render(png)));
        // Row 900 lies below the page text, near the bottom of the 974-pixel-high image, so yellow
        // there shows that the box reaches down the page.
        assertEquals(0xffff00, image.getRGB(320, 900) & 0xffffff);
    }

    /**
     * Renders with a header that prints only the page number, starting at number and skipping skip
     * pages. It returns the content stream of the first page.
     */
    static String firstPage(MELVATRO m, int number, int skip) throws Exception {
        PD4PageMark header = new PD4PageMark();
        header.setAreaHeight(20);
        header.setPageNumberTemplate("Page $[page]");
        header.setInitialPageNumber(number);
        header.setPagesToSkip(skip);
        m.setPageHeader(header);
        return new PdfDocument(render(m), null).getPageContent(0);
    }

    /** The initial page number (the header's or the dynamic param's) and skipped pages reach the page marks. */
    @Test
    void pageNumbersStartAndSkipAsSet() throws Exception {
        // Tj is the PDF operator that shows the string in parentheses.
        assertTrue(firstPage(new MELVATRO(), 5, 0).contains("(Page 5) Tj"));
        assertFalse(firstPage(new MELVATRO(), 1, 1).contains("(Page"), "page 1 is skipped");
        MELVATRO dynamic = new MELVATRO();
        dynamic.setDynamicParams(java.util.Map.of("melvatro.initial.page.number", "3"));
        // The dynamic param wins over the header's initial number of 1.
        assertTrue(firstPage(dynamic, 1, 0).contains("(Page 3) Tj"), "the dynamic param numbers from 3");
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        // Every interface method is sent to answer by its name. A null answer for a method with a
        // primitive return type makes the proxy throw NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(m.getName(), a));
    }

    /** In a jakarta container the page's style sheet comes from the webapp through the request. */
    @Test
    void loadsTheStyleSheetThroughAJakartaRequest() throws Exception {
        // Answers the context name /app and serves the style sheet only at /css/site.css. Every
        // other call gives null.
        ServletContext context = fake(ServletContext.class, (name, a) -> name.equals("getServletContextName") ? "/app"
                : name.equals("getResourceAsStream") && "/css/site.css".equals(a[0]) ? new ByteArrayInputStream("p { color: #ff0000 }".getBytes()) : null);
        // Every session method, getServletContext among them, returns the context.
        HttpSession session = fake(HttpSession.class, (name, a) -> context);
        MELVATRO m = new MELVATRO();
        m.useHttpRequest(fake(HttpServletRequest.class, (name, a) -> name.equals("getSession") ? session : null), fake(HttpServletResponse.class, (name, a) -> null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The link resolves against file:/app/page.jsp to /app/css/site.css. The context serves
        // only /css/site.css, so red text shows that the /app context name was taken off the path.
        m.render(new StringReader("<html><head><link rel='stylesheet' href='css/site.css'></head><body><p>Red</p></body></html>"),
                out, new URL("file:/app/page.jsp"));
        // 1.0 0.0 0.0 rg sets a red fill, which only the loaded rule p { color: #ff0000 } can
        // cause.
        assertTrue(new PdfDocument(out.toByteArray(), null).getPageContent(0).contains("1.0 0.0 0.0 rg"));
    }

    /** Several URLs are joined into one document, each starting a new page. */
    @Test
    void rendersEveryUrlOfAnArray(@TempDir java.nio.file.Path dir) throws Exception {
        URL[] urls = new URL[2];
        for (int i = 0; i < urls.length; i++)
            urls[i] = java.nio.file.Files.writeString(dir.resolve(i + ".html"), PAGE).toUri().toURL();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MELVATRO().render(urls, out);
        // Each URL starts its own page, so two short pages give two pages.
        assertEquals(2, new PdfDocument(out.toByteArray(), null).getNumberOfPages());
    }

    /** The image is laid out at its pixel page size, so the demo marks stand on both edges. */
    @Test
    void writesTheFirstPageAsPng() throws Exception {
        MELVATRO m = new MELVATRO();
        m.outputFormat("png24");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(render(m)));
        // htmlWidth 640; A4 with insets 25/50/25/25 gives (842 - 50) / ((595 - 75) / 640) = 974
        assertEquals(640, image.getWidth());
        assertEquals(974, image.getHeight());
        boolean rightMark = false;
        // Scans the last 32 columns at row 487, half the image height, for any pixel that is not
        // white.
        for (int x = 608; x < 640; x++)
            rightMark |= (image.getRGB(x, 487) & 0xffffff) != 0xffffff;
        assertTrue(rightMark, "the demo mark along the right edge");
    }
}
