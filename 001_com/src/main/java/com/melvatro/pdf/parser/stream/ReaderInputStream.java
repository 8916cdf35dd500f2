/*
 * Turns a character Reader into a byte InputStream by encoding the characters through a pipe. The
 * constructor connects an OutputStreamWriter to a PipedOutputStream, whose PipedInputStream serves
 * every read, skip and available call. It then starts a background thread that copies characters
 * from the reader into that writer. Reads on the caller's thread block until the feeder has
 * encoded and flushed data. They see end of stream once the feeder closes the writer. The feeder
 * and close both hold the instance monitor while touching the reader.
 */
package com.melvatro.pdf.parser.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Implements an input stream that reads Unicode encoded character input from a
 * character input stream.
 */
public class ReaderInputStream extends InputStream {
    /**
     * Source Reader
     */
    private final Reader source;
    /**
     * Destination writer -> pipe.
     */
    private final Writer sink;
    /**
     * Pipe used to connect sink -> source
     */
    private final PipedInputStream pipe;

    /**
     * Construct a character encoding input stream.
     *
     * @param source a java.io.Reader input stream
     * @throws java.io.IOException
     */
    public ReaderInputStream(final Reader source) throws IOException {
        // A null encoding selects the platform default charset in the two-argument constructor.
        this(source, (String) null);
    }

    /**
     * Construct a character encoding input stream.
     *
     * @param source   a java.io.Reader input stream
     * @param encoding a valid java.nio.charset.Charset encoding string
     * @throws java.io.IOException
     */
    public ReaderInputStream(final Reader source, final String encoding) throws IOException {
        super();
        // Fields are assigned while holding the same monitor the feeder takes around each read of
        // the source.
        synchronized (this) {
            this.source = source;
            pipe = new PipedInputStream();
            final PipedOutputStream out = new PipedOutputStream(pipe);
            sink = encoding == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, encoding);
        }
        // The feeder starts only after the pipe is connected. It runs until the reader reports end
        // of input or throws.
        new Thread(new PipeFeeder()).start();
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // Blocks until the feeder has supplied bytes. Returns -1 once the writer side is closed
        // and the pipe's buffer is drained.
        return pipe.read();
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(final byte[] b) throws IOException {
        return pipe.read(b);
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return pipe.read(b, off, len);
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(final long n) throws IOException {
        return pipe.skip(n);
    }

    /**
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        return pipe.available();
    }

    /**
     * @see java.io.InputStream#close()
     */
    @Override
    public synchronized void close() throws IOException {
        try {
            // Each resource is closed in its own try, so a failure on one still lets the others
            // close. Errors are printed, not rethrown.
            pipe.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
        try {
            source.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
        try {
            sink.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pipe feeder.
     */
    private class PipeFeeder implements Runnable {

        @Override
        public void run() {
            // Each pass reads up to 8192 characters under the outer instance lock, then encodes
            // outside it. The flush pushes the writer's internal buffer into the pipe so readers
            // receive each chunk promptly.
            final char[] tempBuffer = new char[8192];
            try {
                while (true) {
                    final int count;
                    synchronized (ReaderInputStream.this) {
                        count = source.read(tempBuffer);
                    }
                    if (count == -1) {
                        // Returning passes through finally, which closes the writer and with it
                        // the pipe's write end, signalling end of stream to read.
                        return;
                    }
                    sink.write(tempBuffer, 0, count);
                    sink.flush();
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    source.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    sink.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
