package org.wellarel.melvatro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10: "PD4Browser -config file -configure.fonts dir" writes the fonts list and a new
 * configuration that names the fonts directory, which the next conversion loads its fonts from.
 */
class PD4BrowserTest {

    @TempDir
    Path dir;

    @Test
    void configureFontsSavesTheFontsDirectory() throws Exception {
        Path config = dir.resolve("pd4browser.properties");
        PD4Browser.main(new String[] {"-config", config.toString(), "-configure.fonts", dir.toString()});
        assertTrue(dir.resolve("pd4fonts.properties").toFile().exists());
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(config.toFile())) {
            p.load(in);
        }
        assertEquals(dir.toString(), p.getProperty("ttf.fonts.dir"));
        assertEquals("800", p.getProperty("userSpace.width"));
    }
}
