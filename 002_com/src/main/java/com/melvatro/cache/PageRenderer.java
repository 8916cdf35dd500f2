/*
 * Renders pages with MELVATRO on many threads at once. renderAll starts THREAD_COUNT RenderWorker
 * threads that share this renderer, and each pulls RenderJobs from the synchronized nextJob,
 * renders each into a byte buffer and discards the result. A worker stops when nextJob returns
 * null. nextSource builds every source from one fixed file URL with a rising id, and renderAll
 * returns once no worker thread is alive.
 */
package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.wellarel.melvatro.MELVATRO;

public class PageRenderer {

  private static final int THREAD_COUNT = 20;

  /**
   * Counts URLs handed out, compared against limit.
   */
  int urlCount;
  int sourceSeq;
  int jobSeq;
  private int requestCount;
  private int jobCount;
  /**
   * Zero, the default when main gets no argument, means nextJob never runs out.
   */
  private int limit;

  /**
   * Not synchronized itself; nextJob calls it while holding the lock. Every source carries no
   * html, so nextJob turns each one into a URL job.
   */
  public PageSource nextSource() throws MalformedURLException {
    return new PageSource(sourceSeq++, 1, new URL("file:/O:/work/issues/096/sample/FlatAccount-Tipo1.html"));
  }

  /**
   * A non-null html selects a reader job in nextJob, with url serving as its base.
   */
  private static class PageSource  {

      public PageSource(int id, int kind, URL url) {
        this.id = id;
        this.kind = kind;
        this.url = url;
      }

      public PageSource(int id, int kind, String html, URL url) {
        this.id = id;
        this.kind = kind;
        this.url = url;
        this.html = html;
      }

      public int id;

      public int kind;

      public java.net.URL url;

      public String html;

  }


  public static void main(String[] args) {
      PageRenderer renderer = new PageRenderer();
      if (args.length > 0) {
          // A non-numeric argument throws NumberFormatException before any thread starts.
          renderer.limit = Integer.parseInt(args[0]);
      }
      renderer.renderAll();
  }

  public void renderAll() {
    System.currentTimeMillis();

    Thread[] threads = new Thread[THREAD_COUNT];
    try {
        // The threads start before any job is created, and all of them pull from the same
        // renderer.
        for (int i = 0; i < THREAD_COUNT; i++) {
            threads[i] = new Thread(new RenderWorker(this));
            threads[i].start();
        }

        Thread activeThread = null;
        // Waits up to five seconds on the first live thread found, then checks all threads again;
        // the loop ends once none is alive.
        while (true) {
            boolean allFinished = true;
            for (int i = 0; i < THREAD_COUNT; i++) {
                if (threads[i].isAlive()) {
                    allFinished = false;
                    activeThread = threads[i];
                    break;
                }
            }
            if(allFinished) break;
            if (activeThread != null) activeThread.join(5000);
        }

    } catch (Exception ex) {
        ex.printStackTrace();
    }

  }

    /**
     * Synchronized because every worker shares sourceSeq, urlCount and jobSeq. Returns null once
     * limit renderings (main's argument; none: no end) were handed out or when a URL cannot be
     * built, and workers treat null as the end of work. A source with inline
     * html becomes a reader job, with its URL as the base for relative references. Any other
     * source becomes a URL job.
     */
    public synchronized RenderJob nextJob() {
        if (limit > 0 && urlCount >= limit) {
            return null;
        }
        // Each job holds one page, so urlCount grows by one per job and limit equals the number of
        // jobs.
        URL[] urls = new URL[1];
        StringReader[] readers = new StringReader[1];
        URL baseUrl = null;
        for (int i = 0; i < urls.length; i++) {
            try {
                PageSource source = nextSource();
                if (source.html != null) {
                    readers[i] = new StringReader(source.html);
                    baseUrl = source.url;
                } else {
                    urls[i] = source.url;
                }
            } catch (MalformedURLException e) {
                return null;
            }
        }
        urlCount += urls.length;
        if(readers[0] != null){
            return new RenderJob(jobSeq++, readers, baseUrl);
        } else {
            return new RenderJob(jobSeq++, urls);
        }
    }

    /**
     * An exception ends this worker's loop after its stack trace is printed; the other workers
     * keep taking jobs.
     */
    private static class RenderWorker implements Runnable {

        public PageRenderer owner;

        public RenderWorker(PageRenderer owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    RenderJob job = owner.nextJob();
                    if(job == null) break;
                    // Each job gets a new MELVATRO instance, so no instance is shared between
                    // threads. The rendered bytes are not kept.
                    MELVATRO melvatro = new MELVATRO();
                    melvatro.setHtmlWidth(800);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    if(job.readers != null) {
                        melvatro.render(job.readers, bos, job.baseUrl);
                    } else {
                        melvatro.render(job.urls, bos);
                    }
                    bos.toByteArray();
                }
            } catch (Exception efg) {
                efg.printStackTrace();
            }
        }

    }

    /**
     * Jobs from nextJob set exactly one of urls or readers, which RenderWorker tests to choose the
     * render call.
     */
    private static class RenderJob {

        public int id;
        public URL[] urls;
        public StringReader[] readers;
        public URL baseUrl;
        public byte[] firstBytes;
        public byte[] secondBytes;

        public RenderJob(int id, URL[] urls) {
            this.id = id;
            this.urls = urls;
        }

        public RenderJob(int id, StringReader[] readers, URL baseUrl) {
            this.id = id;
            this.readers = readers;
            this.baseUrl = baseUrl;
        }

        public RenderJob(int id, byte[] firstBytes, byte[] secondBytes) {
            this.id = id;
            this.firstBytes = firstBytes;
            this.secondBytes = secondBytes;
        }

    }

}
