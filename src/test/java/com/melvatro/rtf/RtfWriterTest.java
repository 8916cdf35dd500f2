/*
 * Checks RtfWriter output by writing into an in-memory buffer and reading the bytes back as
 * ISO-8859-1 text. One test checks that decoration groups balance their braces; the other checks
 * that text resembling markers is written verbatim. Each test builds a writer, calls beginPass
 * before writing and closes the writer before reading the buffer.
 */
package com.melvatro.rtf;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The RTF writer keeps its groups balanced. */
class RtfWriterTest {

    @Test
    void decorationsCloseEveryGroupTheyOpen() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RtfWriter w = new RtfWriter(out, 600, PageSize.A4, PageMargins.DEFAULT_PAGE_MARGINS, false, false, false, null);
        w.beginPass(2);
        // underline (1) and strike-through (2) together
        w.beginDecoration(3);
        w.writeText("both");
        w.endDecoration(3);
        w.close();
        String rtf = out.toString(StandardCharsets.ISO_8859_1);
        // The loop skips the character after each backslash, so escaped braces in text such as \{
        // don't change the depth; "{\b x}" goes +1, skips b, then -1, ending at 0.
        int depth = 0;
        for (int i = 0; i < rtf.length(); i++) {
            char c = rtf.charAt(i);
            if (c == '\\') i++;
            else if (c == '{') depth++;
            else if (c == '}') depth--;
        }
        // The whole RTF is the failure message, so an unbalanced result shows where the stray
        // brace is.
        assertEquals(0, depth, rtf);
    }

    @Test
    void markerLikeTextStaysText() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RtfWriter w = new RtfWriter(out, 600, PageSize.A4, PageMargins.DEFAULT_PAGE_MARGINS, false, false, false, null);
        w.beginPass(2);
        w.writeText("Dir $[/]par$[<]x$[>]");
        w.close();
        String rtf = out.toString(StandardCharsets.ISO_8859_1);
        // An exact match shows that writeText neither interprets nor escapes the dollar-bracket
        // sequences.
        assertTrue(rtf.contains("Dir $[/]par$[<]x$[>]"), rtf);
    }
}
