/*
 * Runs PD4Browser's command line in-process for font configuration and in a child JVM for a
 * headless conversion, then checks the files it writes. The last test builds a fonts jar with
 * JarTool and checks that a class loader finds both the folder entry and the properties file
 * inside it.
 */
package org.wellarel.melvatro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvatro.PdfDocument;

/**
 * Job 10: "PD4Browser -config file -configure.fonts dir" writes the fonts list and a new
 * configuration that names the fonts directory, which the next conversion loads its fonts from;
 * "PD4Browser url|file out.pdf" converts without a window.
 */
class PD4BrowserTest {

    @TempDir
    Path dir;

    @Test
    void configureFontsSavesTheFontsDirectory() throws Exception {
        Path config = dir.resolve("pd4browser.properties");
        // The config file does not exist yet, so main must create it.
        PD4Browser.main(new String[] {"-config", config.toString(), "-configure.fonts", dir.toString()});
        assertTrue(dir.resolve("pd4fonts.properties").toFile().exists());
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(config.toFile())) {
            p.load(in);
        }
        assertEquals(dir.toString(), p.getProperty("ttf.fonts.dir"));
        // userSpace.width is saved too, although the command did not set it.
        assertEquals("800", p.getProperty("userSpace.width"));
    }

    @Test
    void headlessConversionWritesThePdf() throws Exception {
        Path page = dir.resolve("page.html");
        Files.write(page, "<html><body><h1>Browser</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        File pdf = dir.resolve("out.pdf").toFile();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs main in a separate headless JVM on the same class path, so its exit code can be
        // checked. The p.properties file does not exist beforehand.
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                PD4Browser.class.getName(), "-config", dir.resolve("p.properties").toString(),
                page.toString(), pdf.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        PdfDocument out = new PdfDocument(Files.readAllBytes(pdf.toPath()), null);
        assertEquals(1, out.getNumberOfPages());
        // The page argument is a plain file path, not a URL.
        assertTrue(out.getPageContent(0).contains("(Browser) Tj"), "a plain file path is converted");
    }

    @Test
    void fontsJarFolderIsFoundOnTheClassPath() throws Exception {
        Path props = dir.resolve("pd4fonts.properties");
        // One font entry is enough, because only the jar's entries are looked up and no font file
        // is read.
        Files.write(props, "Probe=probe.ttf\n".getBytes(StandardCharsets.ISO_8859_1));
        File jarFile = dir.resolve("fonts.jar").toFile();
        JarTool jar = new JarTool();
        jar.startManifest();
        try (JarOutputStream jos = jar.openJar(jarFile.getPath())) {
            jar.addFile(jos, "pdffonts", props.toString(), "pd4fonts.properties");
        }
        // useTTF("java:pdffonts") first looks up the folder itself, then its pd4fonts.properties
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jarFile.toURI().toURL()}, null)) {
            // The folder itself must be an entry, not only the file under it.
            assertNotNull(loader.getResource("pdffonts"));
            assertNotNull(loader.getResource("pdffonts/pd4fonts.properties"));
        }
    }
}
