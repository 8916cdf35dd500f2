/*
 * Writes property lines to a temporary file, lets PD4ConfigHandler.init read it for a fresh
 * MELVATRO, and checks the public fields it fills. Each assertion reads one of those fields or the
 * page mark built from the footer keys.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -Dmelvatro.config.file properties file, as PD4ConfigHandler reads it for the older API.
 */
class PD4ConfigHandlerTest {

    @TempDir
    Path dir;

    private PD4ConfigHandler load(String... lines) throws Exception {
        File f = dir.resolve("melvatro.properties").toFile();
        // The lines are joined by newlines and written as ISO-8859-1, the encoding that
        // Properties.load reads.
        Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        PD4ConfigHandler handler = new PD4ConfigHandler();
        handler.init(new MELVATRO(), f.getPath());
        return handler;
    }

    @Test
    void readsPageSetupAndFooterFromTheFile() throws Exception {
        PD4ConfigHandler h = load(
                "override.api.calls=true",
                "page.insets=10,20,30,40,mm",
                "page.format=LETTER",
                "page.rotate=true",
                "html.width=800",
                "page.bookmarks=headings",
                "permissions.password=secret ",
                "permissions.mask=2068",
                "footer.height=30",
                "footer.color=#ff0000",
                "footer.page.num.align=left",
                "footer.title.template=null");
        assertTrue(h.overrideApiCalls);
        // The insets take the four numbers in order as top, left, bottom and right. The unit is
        // kept separately, and the numbers are not converted.
        assertEquals(new Insets(10, 20, 30, 40), h.pageInsets);
        assertEquals("mm", h.pageInsetsUnit);
        // page.rotate swaps LETTER's 612 by 792 points to 792 by 612.
        assertEquals(new Dimension(792, 612), h.pageSize);
        assertEquals(800, h.htmlWidth);
        assertTrue(h.headingBookmarks);
        assertFalse(h.anchorBookmarks);
        // Properties.load keeps trailing spaces, so the handler trims the value.
        assertEquals("secret", h.permissionsPassword);
        assertEquals(2068, h.permissionsMask);
        // No header keys are given, so no header mark is built.
        assertNull(h.pageHeader);
        assertEquals(30, h.pageFooter.getAreaHeight());
        assertEquals(Color.red, h.pageFooter.getColor());
        assertEquals(PD4PageMark.LEFT_ALIGN, h.pageFooter.getPageNumberAlignment());
        // The literal text null clears the title template.
        assertNull(h.pageFooter.getTitleTemplate());
    }

    @Test
    void takesAPageSizeInPointsAndSkipsInvalidInsets() throws Exception {
        PD4ConfigHandler h = load("page.format=500x700", "page.insets=10,20,30");
        assertEquals(new Dimension(500, 700), h.pageSize);
        // Three numbers are too few for insets, so the value is dropped.
        assertNull(h.pageInsets);
        assertFalse(h.overrideApiCalls);
        // Without footer keys no footer mark exists, and override.api.calls defaults to false.
        assertNull(h.pageFooter);
    }
}
