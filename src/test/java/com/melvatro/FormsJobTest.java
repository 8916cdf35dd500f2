package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1's forms option: form controls drawn as boxes, or made AcroForm fields with generateForms. */
class FormsJobTest {

    @TempDir
    File dir;

    private byte[] pdf(boolean forms) throws Exception {
        File page = new File(dir, "form.html");
        Files.write(page.toPath(), ("<html><body><form><input type=\"text\" name=\"a\" value=\"field\">"
                + "<input type=\"checkbox\" name=\"c\" checked><select name=\"s\"><option>One</option>"
                + "<option selected>Two</option></select><textarea name=\"t\">area</textarea></form>"
                + "<p>After</p></body></html>").getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        if (forms) m.generateForms(true, null);
        m.readHTML(page.toURI().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        return out.toByteArray();
    }

    @Test
    void controlsAreDrawnAndTheirClipsEnd() throws Exception {
        PdfDocument doc = new PdfDocument(pdf(false), null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            String s = doc.getPageContent(i);
            // every saved graphics state, the fields' clips among them, is restored
            assertEquals(count(s, "(?m)^\\s*q\\b"), count(s, "(?m)^\\s*Q\\b"), s);
            text.append(s);
        }
        for (String t : new String[] {"(field) Tj", "(Two) Tj", "(area) Tj", "(After) Tj"})
            assertTrue(text.indexOf(t) >= 0, t);
    }

    @Test
    void generateFormsMakesFields() throws Exception {
        String all = new String(pdf(true), StandardCharsets.ISO_8859_1);
        assertTrue(all.contains("/AcroForm"));
        assertTrue(all.contains("/T (a)") && all.contains("/V (field)"), "text field");
        assertTrue(all.contains("/AS /On"), "checked box with its default on-state");
        assertTrue(all.contains("/T (s)") && all.contains("/V (Two)"), "combo box with its selected option");
        assertTrue(all.contains("/T (t)") && all.contains("/V (area)"), "text area");
    }

    private static int count(String s, String regex) {
        int c = 0;
        for (Matcher m = Pattern.compile(regex).matcher(s); m.find(); ) c++;
        return c;
    }
}
