/*
 * The test writes a small page to a temporary folder and runs CacheLoader.main on it with a count
 * of 6 while standard error is captured. It fails if the captured output mentions an exception.
 */
package com.melvatro.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 11: the batch renderer's main renders a page the given number of times in its worker
 * threads through the older API; a failing rendering prints its stack trace.
 */
class CacheLoaderTest {

    @TempDir
    Path dir;

    @Test
    void rendersThePageInParallelWithoutFailures() throws Exception {
        Path page = dir.resolve("page.html");
        Files.write(page, "<html><body><h1>Batch</h1><p>page</p></body></html>".getBytes(StandardCharsets.UTF_8));
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The capturing stream flushes automatically, and the original stream is restored in
        // finally, so later tests still print to the real standard error even when main throws.
        System.setErr(new PrintStream(captured, true));
        try {
            CacheLoader.main(new String[] {page.toString(), "6"});
        } finally {
            System.setErr(err);
        }
        assertFalse(captured.toString().contains("Exception"), captured.toString());
    }
}
