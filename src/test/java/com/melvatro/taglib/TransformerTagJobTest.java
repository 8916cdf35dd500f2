/*
 * Drives MELVATROTransformerTag from both the javax and jakarta packages in the order a JSP
 * container uses: setPageContext and attribute setters, doStartTag, an optional nested tag,
 * setBodyContent, then doEndTag. Page contexts are Mockito mocks whose response output stream
 * appends each byte to a ByteArrayOutputStream, so each test reads the produced PDF or image
 * afterwards. The assertions cover content type and headers, the password and page box of the PDF,
 * TIFF and PNG output, the forward redirect, the scope of a legacy header, and resolving a
 * relative image against the servlet real path.
 */
package com.melvatro.taglib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.AdditionalAnswers.returnsFirstArg;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvatro.InvalidPasswordException;
import com.melvatro.PdfDocument;

/**
 * Job 9: the transformer tag, as a JSP container drives it (attributes, doStartTag, the buffered
 * body, a nested permissions tag, doEndTag), writes the PDF to the response, javax and jakarta.
 */
class TransformerTagJobTest {

    /**
     * This body is what javaxBody and jakartaBody return from getString, standing in for the JSP
     * content between the tags.
     */
    static final String BODY = "<html><head><title>JSP</title></head><body><h1>Tag</h1><p>Body</p></body></html>";

    /**
     * The PDF must be encrypted: opening it with a null password throws, while "pw" from the
     * permissions tag opens it. It must have one page, and its MediaBox of 612 by 792 points is
     * 8.5 by 11 inches at 72 points per inch, matching the LETTER format.
     */
    static void checkPdf(byte[] pdf) throws Exception {
        assertThrows(InvalidPasswordException.class, () -> new PdfDocument(pdf, null).getNumberOfPages());
        PdfDocument doc = new PdfDocument(pdf, "pw");
        assertEquals(1, doc.getNumberOfPages());
        assertArrayEquals(new float[] {0, 0, 612, 792}, doc.getPageBox(1, "MediaBox"));
    }

    /** A javax page context with mock request and response; the response body goes to out. */
    static javax.servlet.jsp.PageContext javaxPage(ByteArrayOutputStream out) throws Exception {
        javax.servlet.jsp.PageContext page = mock(javax.servlet.jsp.PageContext.class);
        javax.servlet.http.HttpServletResponse response = mock(javax.servlet.http.HttpServletResponse.class);
        // The request and servlet context are plain mocks, so unstubbed calls such as getRealPath
        // return Mockito defaults unless a test stubs them, as the image test does.
        when(page.getRequest()).thenReturn(mock(javax.servlet.http.HttpServletRequest.class));
        when(page.getResponse()).thenReturn(response);
        when(page.getServletContext()).thenReturn(mock(javax.servlet.ServletContext.class));
        // Only write(int) is overridden, and OutputStream's array writes go through it, so every
        // byte the tag sends lands in out. isReady and setWriteListener just satisfy the abstract
        // non-blocking methods.
        when(response.getOutputStream()).thenReturn(new javax.servlet.ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(javax.servlet.WriteListener l) { }
        });
        return page;
    }

    static javax.servlet.jsp.tagext.BodyContent javaxBody() {
        javax.servlet.jsp.tagext.BodyContent body = mock(javax.servlet.jsp.tagext.BodyContent.class);
        when(body.getString()).thenReturn(BODY);
        return body;
    }

    /** A jakarta page context with mock request and response; the response body goes to out. */
    static jakarta.servlet.jsp.PageContext jakartaPage(ByteArrayOutputStream out) throws Exception {
        jakarta.servlet.jsp.PageContext page = mock(jakarta.servlet.jsp.PageContext.class);
        jakarta.servlet.http.HttpServletResponse response = mock(jakarta.servlet.http.HttpServletResponse.class);
        when(page.getRequest()).thenReturn(mock(jakarta.servlet.http.HttpServletRequest.class));
        when(page.getResponse()).thenReturn(response);
        when(page.getServletContext()).thenReturn(mock(jakarta.servlet.ServletContext.class));
        // This mirrors javaxPage with the jakarta types, so both tag sets see identical mocked
        // environments.
        when(response.getOutputStream()).thenReturn(new jakarta.servlet.ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(jakarta.servlet.WriteListener l) { }
        });
        return page;
    }

    static jakarta.servlet.jsp.tagext.BodyContent jakartaBody() {
        jakarta.servlet.jsp.tagext.BodyContent body = mock(jakarta.servlet.jsp.tagext.BodyContent.class);
        when(body.getString()).thenReturn(BODY);
        return body;
    }

    @Test
    void javaxTransformerWritesThePdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.servlet.jsp.PageContext page = javaxPage(out);
        // The cast yields the same mock the page returns, so verify calls on it see what the tag
        // did.
        javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) page.getResponse();

        com.melvatro.taglib.javax.MELVATROTransformerTag tag = new com.melvatro.taglib.javax.MELVATROTransformerTag();
        tag.setPageContext(page);
        tag.setPageFormat("LETTER");
        tag.setScreenWidth("800");
        tag.setFileName("report.pdf");
        // EVAL_BODY_BUFFERED means the container buffers the body and passes it in through
        // setBodyContent, which the test does by hand below.
        assertEquals(javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
        com.melvatro.taglib.javax.PD4PermissionsTag permissions = new com.melvatro.taglib.javax.PD4PermissionsTag();
        // setParent links the permissions tag to the transformer. Its doEndTag runs before the
        // transformer receives its body, as it would for a tag nested in the body. The password
        // "pw" is what checkPdf opens the document with.
        permissions.setParent(tag);
        permissions.setPassword("pw");
        permissions.setRights("4");
        permissions.doEndTag();
        tag.setBodyContent(javaxBody());
        // SKIP_PAGE tells the container not to evaluate the rest of the JSP, since the response
        // already holds the PDF.
        assertEquals(javax.servlet.jsp.tagext.Tag.SKIP_PAGE, tag.doEndTag());
        verify(response).setContentType("application/pdf");
        // atLeastOnce lets the tag set this header more than once; the filename comes from
        // setFileName.
        verify(response, atLeastOnce()).setHeader("Content-disposition", "inline; filename=report.pdf");
        checkPdf(out.toByteArray());
    }

    @Test
    void jakartaTransformerWritesThePdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jakarta.servlet.jsp.PageContext page = jakartaPage(out);
        jakarta.servlet.http.HttpServletResponse response = (jakarta.servlet.http.HttpServletResponse) page.getResponse();

        // This repeats the javax test step for step with the jakarta classes, so both tag sets
        // must give the same result.
        com.melvatro.taglib.jakarta.MELVATROTransformerTag tag = new com.melvatro.taglib.jakarta.MELVATROTransformerTag();
        tag.setPageContext(page);
        tag.setPageFormat("LETTER");
        tag.setScreenWidth("800");
        tag.setFileName("report.pdf");
        assertEquals(jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
        com.melvatro.taglib.jakarta.PD4PermissionsTag permissions = new com.melvatro.taglib.jakarta.PD4PermissionsTag();
        permissions.setParent(tag);
        permissions.setPassword("pw");
        permissions.setRights("4");
        permissions.doEndTag();
        tag.setBodyContent(jakartaBody());
        assertEquals(jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE, tag.doEndTag());
        verify(response).setContentType("application/pdf");
        verify(response, atLeastOnce()).setHeader("Content-disposition", "inline; filename=report.pdf");
        checkPdf(out.toByteArray());
    }

    /** outputFormat="tiffcomp" answers the TIFF its content type announces, in both tag sets. */
    @Test
    void tiffcompAnswersATiff() throws Exception {
        // Only setOutputFormat differs from the default path; no page format or permissions are
        // set.
        ByteArrayOutputStream javaxOut = new ByteArrayOutputStream(), jakartaOut = new ByteArrayOutputStream();
        javax.servlet.jsp.PageContext javaxPage = javaxPage(javaxOut);
        com.melvatro.taglib.javax.MELVATROTransformerTag javaxTag = new com.melvatro.taglib.javax.MELVATROTransformerTag();
        javaxTag.setPageContext(javaxPage);
        javaxTag.setOutputFormat("tiffcomp");
        javaxTag.doStartTag();
        javaxTag.setBodyContent(javaxBody());
        javaxTag.doEndTag();
        // The content type is checked here, and the bytes are checked below to confirm they really
        // are a TIFF.
        verify((javax.servlet.http.HttpServletResponse) javaxPage.getResponse()).setContentType("image/tiff");
        jakarta.servlet.jsp.PageContext jakartaPage = jakartaPage(jakartaOut);
        com.melvatro.taglib.jakarta.MELVATROTransformerTag jakartaTag = new com.melvatro.taglib.jakarta.MELVATROTransformerTag();
        jakartaTag.setPageContext(jakartaPage);
        jakartaTag.setOutputFormat("tiffcomp");
        jakartaTag.doStartTag();
        jakartaTag.setBodyContent(jakartaBody());
        jakartaTag.doEndTag();
        verify((jakarta.servlet.http.HttpServletResponse) jakartaPage.getResponse()).setContentType("image/tiff");
        // ImageIO.read returns null for bytes it cannot decode. The message shows up to the first
        // 40 bytes as text, and Math.min guards shorter output.
        for (byte[] tiff : new byte[][] {javaxOut.toByteArray(), jakartaOut.toByteArray()})
            assertNotNull(ImageIO.read(new ByteArrayInputStream(tiff)), new String(tiff, 0, Math.min(40, tiff.length)));
    }

    /** forward="..." keeps the request in the session and redirects to the forward page, in both tag sets. */
    @Test
    void forwardRedirectsToTheForwardPage() throws Exception {
        // The output stream is not inspected here; only the redirect matters.
        javax.servlet.jsp.PageContext javaxPage = javaxPage(new ByteArrayOutputStream());
        javax.servlet.http.HttpServletResponse javaxResponse = (javax.servlet.http.HttpServletResponse) javaxPage.getResponse();
        // Without this stub the mock would return null, so sendRedirect receives the URL the tag
        // built, unchanged.
        when(javaxResponse.encodeRedirectURL(anyString())).then(returnsFirstArg());
        com.melvatro.taglib.javax.MELVATROTransformerTag javaxTag = new com.melvatro.taglib.javax.MELVATROTransformerTag();
        javaxTag.setPageContext(javaxPage);
        javaxTag.setForward("http://host/show.jsp");
        javaxTag.doStartTag();
        javaxTag.setBodyContent(javaxBody());
        javaxTag.doEndTag();
        // Only the prefix is checked: the forward page plus a pd4cached parameter whose value
        // starts with PD4.
        verify(javaxResponse).sendRedirect(startsWith("http://host/show.jsp?pd4cached=PD4"));
        jakarta.servlet.jsp.PageContext jakartaPage = jakartaPage(new ByteArrayOutputStream());
        jakarta.servlet.http.HttpServletResponse jakartaResponse = (jakarta.servlet.http.HttpServletResponse) jakartaPage.getResponse();
        when(jakartaResponse.encodeRedirectURL(anyString())).then(returnsFirstArg());
        com.melvatro.taglib.jakarta.MELVATROTransformerTag jakartaTag = new com.melvatro.taglib.jakarta.MELVATROTransformerTag();
        jakartaTag.setPageContext(jakartaPage);
        jakartaTag.setForward("http://host/show.jsp");
        jakartaTag.doStartTag();
        jakartaTag.setBodyContent(jakartaBody());
        jakartaTag.doEndTag();
        verify(jakartaResponse).sendRedirect(startsWith("http://host/show.jsp?pd4cached=PD4"));
    }
    /** A legacy header set by one page's tag is not carried into the next page's document, in both tag sets. */
    @Test
    void legacyHeaderStaysWithItsPage() throws Exception {
        // One PD4PageMark is shared by all four runs, so a leak from one tag into the next would
        // show in the following run.
        org.wellarel.melvatro.PD4PageMark mark = new org.wellarel.melvatro.PD4PageMark();
        mark.setAreaHeight(20);
        mark.setPageNumberTemplate("Page $[page]");
        // Runs 0 and 1 use javax and runs 2 and 3 use jakarta; the header is set only on the even
        // run of each pair.
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (i < 2) {
                com.melvatro.taglib.javax.MELVATROTransformerTag tag = new com.melvatro.taglib.javax.MELVATROTransformerTag();
                tag.setPageContext(javaxPage(out));
                tag.doStartTag();
                // setLegacyHeader is called after doStartTag, the point where a nested tag would
                // set it.
                if (i == 0) tag.setLegacyHeader(mark);
                tag.setBodyContent(javaxBody());
                tag.doEndTag();
            } else {
                com.melvatro.taglib.jakarta.MELVATROTransformerTag tag = new com.melvatro.taglib.jakarta.MELVATROTransformerTag();
                tag.setPageContext(jakartaPage(out));
                tag.doStartTag();
                if (i == 2) tag.setLegacyHeader(mark);
                tag.setBodyContent(jakartaBody());
                tag.doEndTag();
            }
            // Even runs must contain the "(Page 1) Tj" text-showing operator and odd runs must
            // not. Run 1 comes right after marked run 0 and expects false. A null password works
            // because no permissions tag is used.
            assertEquals(i % 2 == 0, new PdfDocument(out.toByteArray(), null).getPageContent(0).contains("(Page 1) Tj"), "page " + i);
        }
    }

    /** A relative image in the body is found next to the JSP page (the servlet's real path), in both tag sets. */
    @Test
    void bodyImageResolvesAgainstThePage(@TempDir Path dir) throws Exception {
        // A solid 100x100 picture in the distinctive colour 0x00c000 is saved as pic.png in the
        // temp directory.
        BufferedImage pic = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = pic.createGraphics();
        g.setColor(new Color(0x00c000));
        g.fillRect(0, 0, 100, 100);
        ImageIO.write(pic, "png", dir.resolve("pic.png").toFile());
        // page.jsp is never written; only its path is supplied, so pic.png sits in the same
        // directory as the page.
        String page = dir.resolve("page.jsp").toString(), body = "<html><body><img src='pic.png' width='100' height='100'></body></html>";
        ByteArrayOutputStream javaxOut = new ByteArrayOutputStream(), jakartaOut = new ByteArrayOutputStream();
        javax.servlet.jsp.PageContext javaxPage = javaxPage(javaxOut);
        // getRealPath answers with the page path whatever it is asked, so the relative src
        // resolves against the temp directory.
        when(javaxPage.getServletContext().getRealPath(any())).thenReturn(page);
        com.melvatro.taglib.javax.MELVATROTransformerTag javaxTag = new com.melvatro.taglib.javax.MELVATROTransformerTag();
        javaxTag.setPageContext(javaxPage);
        // png24 output can be decoded by ImageIO, which lets its pixels be counted.
        javaxTag.setOutputFormat("png24");
        javaxTag.doStartTag();
        // A separate body mock is needed because this body must hold the img tag, not the shared
        // BODY.
        javax.servlet.jsp.tagext.BodyContent javaxBody = mock(javax.servlet.jsp.tagext.BodyContent.class);
        when(javaxBody.getString()).thenReturn(body);
        javaxTag.setBodyContent(javaxBody);
        javaxTag.doEndTag();
        jakarta.servlet.jsp.PageContext jakartaPage = jakartaPage(jakartaOut);
        when(jakartaPage.getServletContext().getRealPath(any())).thenReturn(page);
        com.melvatro.taglib.jakarta.MELVATROTransformerTag jakartaTag = new com.melvatro.taglib.jakarta.MELVATROTransformerTag();
        jakartaTag.setPageContext(jakartaPage);
        jakartaTag.setOutputFormat("png24");
        jakartaTag.doStartTag();
        jakarta.servlet.jsp.tagext.BodyContent jakartaBody = mock(jakarta.servlet.jsp.tagext.BodyContent.class);
        when(jakartaBody.getString()).thenReturn(body);
        jakartaTag.setBodyContent(jakartaBody);
        jakartaTag.doEndTag();
        String[] names = {"javax", "jakarta"};
        byte[][] outs = {javaxOut.toByteArray(), jakartaOut.toByteArray()};
        for (int k = 0; k < 2; k++) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(outs[k]));
            int green = 0;
            // getRGB returns ARGB, so masking with 0xffffff drops the alpha before the exact
            // colour comparison. A count above 1000, a tenth of the picture's 10000 pixels, leaves
            // room for scaling but fails if the image was not drawn.
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    if ((img.getRGB(x, y) & 0xffffff) == 0x00c000) green++;
            // The message names the tag set and the count, so a failure shows which side missed
            // the image and by how much.
            assertTrue(green > 1000, names[k] + ": " + green);
        }
    }
}
