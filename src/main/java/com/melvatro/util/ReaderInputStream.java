/*
 * A background thread reads characters from the Reader in 8192-char chunks and encodes them
 * through an OutputStreamWriter into a PipedOutputStream, and each read, skip and available call
 * is served from the connected PipedInputStream. The reader and the writer are only touched under
 * this object's monitor, which both the copy thread and close take. When the reader is exhausted
 * or fails, the copy thread closes source and sink, and closing the writer closes the pipe's write
 * end, so readers then reach end of stream. Without a charset the platform default encoding is
 * used.
 */
package com.melvatro.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Exposes a Reader as an InputStream by copying its characters through a pipe on a background thread.
 */
public class ReaderInputStream extends InputStream {

	private final Reader source;

	private final Writer sink;

	private final PipedInputStream pipe;

	public ReaderInputStream(Reader reader) throws IOException {
		this(reader, null);
	}

	public ReaderInputStream(Reader reader, String charset) throws IOException {
		synchronized (this) {
			source = reader;
			pipe = new PipedInputStream();
			PipedOutputStream pos = new PipedOutputStream(pipe);
			sink = (charset == null) ? new OutputStreamWriter(pos) : new OutputStreamWriter(pos, charset);
		}
		// Copying starts at once, even if this stream is never read; once the pipe buffer fills,
		// the thread's writes block until the consumer reads.
		new Thread(new CopyTask()).start();
	}

	public int read() throws IOException {
		return pipe.read();
	}

	public int read(byte[] buf) throws IOException {
		return pipe.read(buf);
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		return pipe.read(buf, off, len);
	}

	public long skip(long n) throws IOException {
		return pipe.skip(n);
	}

	public int available() throws IOException {
		return pipe.available();
	}

	public void close() throws IOException {
		// The pipe closes first, so a copy write waiting on a full pipe fails and frees the lock.
		closeQuietly(pipe);
		synchronized (this) {
			closeQuietly(source);
			closeQuietly(sink);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private class CopyTask implements Runnable {
		public void run() {
			char[] buf = new char[8192];
			int len;
			try {
				while (true) {
					synchronized (ReaderInputStream.this) {
						// Reading and writing take the monitor in separate blocks, so close can
						// acquire it between them.
						len = source.read(buf);
					}
					if (len == -1) {
						break;
					}
					synchronized (ReaderInputStream.this) {
						sink.write(buf, 0, len);
						// Flushing pushes the encoded bytes into the pipe at once instead of
						// holding them in the writer's buffer until it is closed.
						sink.flush();
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				closeQuietly(source);
				closeQuietly(sink);
			}
		}
	}

	/**
	 * Shows a round trip: the copy thread encodes the text, an InputStreamReader decodes it again
	 * with the same default charset, and each character is echoed to standard output.
	 */
	public static void main(String[] args) throws IOException {
		Reader r = new StringReader("The quick brown fox jumped over the lazy dog");
		InputStream in = new ReaderInputStream(r);
		Reader c = new InputStreamReader(in);
		while (true) {
			int ch = c.read();
			if (ch == -1) {
				break;
			}
			System.out.write(ch);
		}
		System.out.println();
	}

}
