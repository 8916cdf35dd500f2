/*
 * Runs a multithreaded PDF rendering load: main reads an optional limit, and runWorkers starts a
 * fixed pool of RenderWorker threads and waits until every one has ended. Each worker repeatedly
 * calls the synchronized nextBatch, which builds a RenderBatch from nextSource and counts the
 * sources handed out against the limit. The worker renders each batch with a fresh MELVATRO at an
 * HTML width of 800 into an in-memory byte array. A null from nextBatch ends a worker, and the
 * shared counters are only advanced under that method's lock.
 */
package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.wellarel.melvatro.MELVATRO;

public class PdfBatchRenderer {

    /**
     * Size of the worker pool; every worker pulls from the same nextBatch, so the pool size does
     * not change how many batches are handed out.
     */
    private final static int THREAD_COUNT = 20;
    private int failedCount;
    private int skippedCount;
    /**
     * Shared across all workers and advanced only from inside synchronized nextBatch; urlCount is
     * compared with limit, and the two id counters give sequential ids starting at 0.
     */
    int  urlCount, nextSourceId, nextBatchId;
    private int limit;

    public RenderSource nextSource() throws MalformedURLException {
        // Every call returns a kind 1 source for the same fixed file URL with no inline HTML, so
        // nextBatch always takes its URL branch; the first call gets id 0, the next id 1.
        return new RenderSource(nextSourceId ++, 1, new URL("file:/O:/work/issues/096/sample/FlatAccount-Tipo1.html"));
    }

    public static void main(String[] args) {
        PdfBatchRenderer renderer = new PdfBatchRenderer();
        if (args.length > 0) {
            // A non-numeric argument makes parseInt throw before any thread is started.
            renderer.limit = Integer.parseInt(args[0]);
        }
        renderer.runWorkers();
    }

    public void runWorkers() {
        long tm = System.currentTimeMillis();
        Thread[] workers = new Thread[THREAD_COUNT];
        try {
            for (int t = 0; t < THREAD_COUNT; t ++) {
                workers[t] = new Thread(new RenderWorker(this));
                workers[t].start();
            }
            // Finds the first live worker, joins it for at most 5 seconds, then rescans from the
            // start; the loop ends only when a full scan finds no live thread.
            while (true) {
                boolean finished = true;
                Thread lw = null;
                for (int t = 0; t < THREAD_COUNT; t ++) {
                    if (workers[t].isAlive()) {
                        finished = false;
                        lw = workers[t];
                        break;
                    }
                }
                if (finished) {
                    break;
                }
                if (lw != null) {
                    lw.join(5000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized RenderBatch nextBatch() {
        // null ends the workers: once limit renderings (main's argument; none: no end) were handed out
        if (limit > 0 && urlCount >= limit) {
            return null;
        }
        // A batch holds one source; strArr is given the same length so that index b addresses the
        // same slot in both arrays.
        URL[] urlArr = new URL[1];
        URL baseUrl = null;
        StringReader[] strArr = new StringReader[ urlArr.length ];

        for (int b = 0; b < urlArr.length; b ++) {
            try {
                RenderSource n = nextSource();
                // Inline HTML goes into a reader, with the source URL kept as the base for
                // relative links; otherwise the URL itself is queued.
                if ( n.html != null) {
                    strArr[b] = new StringReader(n.html);
                    baseUrl = n.url;
                } else {
                    urlArr[b] = n.url;
                }
            } catch (MalformedURLException e) {
                // A malformed URL ends the calling worker in the same way the limit does.
                return null;
            }
        }
        // Counts sources, not batches; with a limit of 5 and one source per batch, exactly 5
        // batches are handed out across all threads.
        urlCount += urlArr.length;
        if (strArr[0] != null) {
            return new RenderBatch(nextBatchId ++, strArr, baseUrl);
        } else {
            return new RenderBatch(nextBatchId ++, urlArr);
        }
    }

    private static class RenderWorker implements Runnable {

        public PdfBatchRenderer owner;

        public RenderWorker(PdfBatchRenderer owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Because nextBatch is synchronized, concurrent workers never receive the same
                    // batch id.
                    RenderBatch rb = owner.nextBatch();
                    if (rb == null) {
                        break;
                    }

                    // A new renderer for each batch, so no MELVATRO instance is ever shared
                    // between threads.
                    MELVATRO melvatro = new MELVATRO();
                    melvatro.setHtmlWidth( 800 );

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // readers is set only by the reader constructor, so a URL batch takes the else
                    // branch.
                    if (rb.readers != null) {
                        melvatro.render(rb.readers, baos, rb.baseUrl);
                    } else {
                        melvatro.render(rb.urls, baos);
                    }

                    byte[] bytes = baos.toByteArray();
                }
            } catch (Exception e) {
                // An exception ends only this worker's loop; the other workers keep pulling
                // batches, and runWorkers still waits for all of them.
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries either a URL array or readers plus a base URL, depending on which constructor
     * nextBatch used.
     */
    private static class RenderBatch {

        public int id;
        public URL[] urls;
        public StringReader[] readers;
        public URL baseUrl;

        public byte[] inputBytes;
        public byte[] outputBytes;

        public RenderBatch(int id, URL[] urls) {
            this.id = id;
            this.urls = urls;
        }

        public RenderBatch(int id, StringReader[] rdrs, URL base) {
            this.id = id;
            this.readers = rdrs;
            this.baseUrl = base;
        }

        public RenderBatch(int id, byte[] html, byte[] base) {
            this.id = id;
            this.inputBytes = html;
            this.outputBytes = base;
        }

    }

    /**
     * url is either the page to load or, for inline HTML, the base URL used to resolve it.
     */
    private static class RenderSource {

        public int id;
        public int kind;
        public URL url;
        public String html;

        public RenderSource(int id, int kind, URL url) {
            this.id = id;
            this.kind = kind;
            this.url = url;
        }

        public RenderSource(int id, int kind, String html, URL baseUrl) {
            this.id = id;
            this.kind = kind;
            this.url = baseUrl;
            this.html = html;
        }

    }

}
