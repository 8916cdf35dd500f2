/*
 * Checks that StderrRedirect captures System.err output only from the thread it was installed for.
 * Output from other threads, and from the owner after restore, reaches the stream that was in
 * place before install.
 */
package com.melvatro.css.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Plug-ins capture what their own thread writes to stderr; other threads still reach it. */
class StderrRedirectTest {

    @Test
    void capturesOnlyTheOwnerThreadsOutput() throws Exception {
        PrintStream saved = System.err;
        ByteArrayOutputStream others = new ByteArrayOutputStream();
        // System.err is pointed at a buffer first so the test can read what bypasses the capture;
        // the finally block puts the saved stream back.
        System.setErr(new PrintStream(others, true));
        try {
            StderrRedirect handle = StderrRedirect.install(Thread.currentThread());
            System.err.print("from plug-in");
            Thread t = new Thread(() -> System.err.print("elsewhere"), "worker");
            t.start();
            // join makes sure the worker's write has happened before restore is called.
            t.join();
            System.err.flush();
            StringBuilder captured = StderrRedirect.restore(handle);
            assertEquals("from plug-in", captured.toString());
            assertEquals("elsewhere", others.toString());
            System.err.print("!");
            assertEquals("elsewhere!", others.toString());
        } finally {
            System.setErr(saved);
        }
    }
}
