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
 * <p>
 * {@link ReaderInputStream} implements an {@link InputStream}, which gathers its bytes from a {@link Reader}.
 * Use case for this class is situation when one needs to provide binary data stream from some piece of data available
 * in text form.
 * </p>
 * <p>
 * Implementation-wise, the chars read from the {@link Reader} are encoded by an {@link OutputStreamWriter} into a
 * {@link PipedOutputStream}, and this stream returns the bytes from the connected {@link PipedInputStream}.
 * </p>
 * <p>
 * The reader pump operates in separated thread.
 * </p>
 * 
 */
public class ReaderInputStream extends InputStream
{

    private final Reader reader;
    private final Writer writer;

    private final PipedInputStream pipe;

    /**
     * With no encoding, OutputStreamWriter uses the platform default charset.
     */
    public ReaderInputStream(Reader source) throws IOException
    { // Use default charset when not explicitly specified
        this(source, null);
    }

    public ReaderInputStream(Reader source, String encoding) throws IOException
    {
        synchronized (this)
        { // The reader, the pipe pair and the writer are set up under the lock used by the pump
            reader = source;
            pipe = new PipedInputStream();
            PipedOutputStream pipedOut = new PipedOutputStream(pipe);
            // An unknown encoding name throws UnsupportedEncodingException here, before the pump
            // thread is started.
            writer = encoding == null ? new OutputStreamWriter(pipedOut) : new OutputStreamWriter(pipedOut, encoding);
        }

        // One pump thread per instance. It ends when the reader reaches its end or an IOException
        // occurs.
        new Thread(new ReaderPump()).start();
    }

    /**
     * Blocks until the pump has written bytes into the pipe. It returns -1 once the pump has
     * closed the writer and the pipe is drained.
     */
    public int read() throws IOException
    {
        return pipe.read();
    }

    @Override
    public int read(byte[] b) throws IOException
    { // Can be redefined
        return pipe.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    { // Can be redefined
        return pipe.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException
    { // Can be redefined
        return pipe.skip(n);
    }

    @Override
    public int available() throws IOException
    { // Can be redefined
        return pipe.available();
    }

    /**
     * Closes the pipe first, so a pump write waiting on a full pipe fails and releases the lock;
     * the reader and writer are then closed under the same lock as the pump.
     */
    @Override
    public void close() throws IOException
    {
        closeQuietly(pipe);
        synchronized (this)
        {
            closeQuietly(reader);
            closeQuietly(writer);
        }
    }

    private static void closeQuietly(Closeable closeable)
    {
        try
        {
            closeable.close();
        } catch (IOException e)
        { // Ignoring - nothing we can do here in any case
            e.printStackTrace();
        }
    }

    /**
     * Round trip: the sentence is encoded to bytes, decoded again and printed unchanged.
     */
    public static void main(String[] args) throws IOException
    {
        StringReader sr = new StringReader("The quick brown fox jumped over the lazy dog");
        ReaderInputStream ris = new ReaderInputStream(sr);
        { // test
            Reader r = new InputStreamReader(ris);
            int ch;
            while ((ch = r.read()) != -1)
            {
                System.out.write(ch);
            }
        }
        System.out.println();
    }

    private class ReaderPump implements Runnable
    {
        public void run()
        {
            // Chars are pumped in chunks of up to 8192.
            char[] buffer = new char[8192];
            try
            {
                while (true)
                {
                    int count;
                    synchronized (ReaderInputStream.this)
                    {
                        // Reading under the lock means close() waits for a read in progress to
                        // return.
                        count = reader.read(buffer);
                    }
                    if (count == -1)
                    {
                        return;
                    }
                    synchronized (ReaderInputStream.this)
                    { // We need to lock this object only to avoid simultaneous closing this streams and writing to the
                        // destroyed object
                        writer.write(buffer, 0, count);
                        // Flushing pushes each encoded chunk into the pipe at once instead of
                        // leaving it in the encoder's buffer.
                        writer.flush();
                    }
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                // Closing the writer closes the PipedOutputStream, so the consumer gets -1 after
                // the last bytes.
                closeQuietly(reader);
                closeQuietly(writer);
            }
        }
    }
}
