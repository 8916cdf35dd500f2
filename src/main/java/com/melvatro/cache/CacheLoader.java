/*
 * Renders the same source over and over from a fixed number of worker threads. Each worker pulls
 * batches from the shared nextBatch, renders them with a fresh renderer into an in-memory buffer,
 * and stops when nextBatch returns null. runWorkers blocks until every worker has exited. The
 * counters served, requestSeq and batchSeq are shared by all workers and advanced only inside the
 * synchronized nextBatch.
 */
package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.wellarel.melvatro.MELVATRO;

/**
 * Driver that renders the same request from many threads at once; workers stop only when nextBatch
 * returns null. Arguments: the HTML file to render, and how many renderings to run (none: no end).
 */
public class CacheLoader {
	private static final int threadCount = 20;
	private int activeCount;
	private int failureCount;
	int requestSeq, batchSeq;
	int served;
	private String source = "file:/O:/work/issues/096/sample/FlatAccount-Tipo1.html";
	/**
	 * 0, the default when there is no second argument, means nextBatch never runs out.
	 */
	private int limit;
	
	private static class Request {
		public int id;
		public int kind;
		public URL url;
		public String content;

		public Request(int id, int kind, URL url) {
			this.id = id;
			this.kind = kind;
			this.url = url;
		}

		public Request(int id, int kind, String content, URL url) {
			this.id = id;
			this.kind = kind;
			this.url = url;
			this.content = content;
		}
	}
	
	/**
	 * Called only under nextBatch's lock, which keeps requestSeq ids unique; content stays null,
	 * so every request is URL-only.
	 */
	public Request createRequest() throws MalformedURLException {
		return new Request(requestSeq++, 1, new URL(source));
	}

	private static class Batch {
		public int id;
		public URL[] urls;
		public StringReader[] readers;
		public URL baseUrl;
		public byte[] data, auxData;

		public Batch(int id, URL[] urls) {
			this.id = id;
			this.urls = urls;
		}

		public Batch(int id, StringReader[] readers, URL baseUrl) {
			this.id = id;
			this.readers = readers;
			this.baseUrl = baseUrl;
		}
		
		public Batch(int id, byte[] data, byte [] auxData){
			this.id = id;
			this.data = data;
			this.auxData = auxData;
		}
	}
	
	public static void main(String[] args) {
		CacheLoader loader = new CacheLoader();
		if (args.length > 0) {
			// Turned into a file: URI string so createRequest can parse it with new URL.
			loader.source = new File(args[0]).toURI().toString();
		}
		if (args.length > 1) {
			loader.limit = Integer.parseInt(args[1]);
		}
		loader.runWorkers();
	}
	
	public void runWorkers() {
		Thread[] worker = new Thread[threadCount];
		System.currentTimeMillis();
		try {
			int i;
			for (i = 0; i < threadCount; i++) {
				worker[i] = new Thread(new Worker(this));
				worker[i].start();
			}
			Thread firstAliveThread;
			// Joins the first live thread for up to 5 s, then rescans from the start; the loop
			// ends once a scan finds none alive.
			while (true) {
				firstAliveThread = null;
				boolean allFinished = true;
				for (i = 0; i < threadCount; i++) {
					if (worker[i].isAlive()) {
						allFinished = false;
						firstAliveThread = worker[i];
						break;
					}
				}
				if (allFinished) {
					break;
				}
				if (firstAliveThread != null) {
					firstAliveThread.join(5000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class Worker implements Runnable {
		public CacheLoader owner;

		public Worker(CacheLoader owner) {
			this.owner = owner;
		}

		public void run() {
			// The catch is outside the loop, so one failing render ends only this worker.
			try {
			for (;;) {
				Batch batch = owner.nextBatch();
				if (batch == null) {
					break;
				}
				MELVATRO melvatro = new MELVATRO();
				melvatro.setHtmlWidth(800);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (batch.readers != null) {
					melvatro.render(batch.readers, baos, batch.baseUrl);
				} else {
					melvatro.render(batch.urls, baos);
				}
				baos.toByteArray();
			}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public synchronized Batch nextBatch() {
		// Example: with limit 100, once served reaches 100 every call returns null and each worker
		// stops at its next pull.
		if (limit > 0 && served >= limit) {
			return null;
		}
		URL url = null;
		URL srcUrls[] = new URL[1];
		StringReader sources[] = new StringReader[srcUrls.length];
		for (int i = 0; i < srcUrls.length; i++) {
			try {
				Request req = createRequest();
				if (req.content != null) {
					sources[i] = new StringReader(req.content);
					url = req.url;
				} else {
					srcUrls[i] = req.url;
				}
			} catch (MalformedURLException e) {
				// A bad source URL ends the work the same way as reaching the limit.
				return null;
			}
		}
		served += srcUrls.length;
		// sources[0] is set only when a request carries content, which createRequest never does,
		// so URL batches are built.
		if (sources[0] != null) {
			return new Batch(batchSeq++, sources, url);
		} else {
			return new Batch(batchSeq++, srcUrls);
		}
	}
}
