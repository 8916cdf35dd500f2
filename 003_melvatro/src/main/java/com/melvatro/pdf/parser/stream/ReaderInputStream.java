/*
 * Turns a character Reader into a byte InputStream by encoding the characters through a pipe. The
 * constructor connects a PipedOutputStream to the pipe, wraps it in an OutputStreamWriter, and
 * starts a thread that copies from the reader into the writer. Reads, skip and available go
 * straight to the pipe. When the reader runs out or fails, the copy thread closes the reader and
 * writer, which ends the pipe so that reads return -1.
 */
package com.melvatro.pdf.parser.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;

public class ReaderInputStream extends InputStream {
  private final Reader reader;
  private final Writer writer;
  private final PipedInputStream pipe;

  // Construct a new input stream out of the passed-in reader, using
  // the default character encoding.

  public ReaderInputStream (Reader reader) throws IOException {
    this (reader, null);
  }

  // Construct a new input stream out of the passed-in reader, as
  // well as the name of the character encoding to expect the reader
  // to be written in.

  public ReaderInputStream (final Reader reader, final String encoding)
      throws IOException {
    // All fields are assigned before the copy thread starts, so the thread sees them set.
    synchronized (this) {
      this.reader = reader;
      pipe = new PipedInputStream ();
      final PipedOutputStream out = new PipedOutputStream (pipe);
      // A null encoding uses the platform default charset. An unknown encoding name makes the
      // constructor throw before any thread is started.
      writer = (encoding == null)
              ? (new OutputStreamWriter (out))
              : (new OutputStreamWriter (out, encoding));
    }
    final Thread thread = new Thread (new CopyTask ());
    thread.start();
  }

  @Override
  public int read () throws IOException {
    return pipe.read ();
  }

  @Override
  public int read (final byte[] b) throws IOException {
    return pipe.read (b);
  }

  @Override
  public int read (final byte[] b,
                   final int off,
                   final int len)
      throws IOException {
    return pipe.read (b, off, len);
  }

  @Override
  public long skip (final long n) throws IOException {
    return pipe.skip (n);
  }

  @Override
  public int available () throws IOException {
    return pipe.available();
  }

  @Override
  public synchronized void close () throws IOException {
    try {
      pipe.close ();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      reader.close ();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      writer.close ();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  //
  // This handles copying the data from the reader to the writer.
  //

  private class CopyTask implements Runnable {
    @Override
    public void run () {
      // Copies in chunks of at most 8192 characters.
      final char[] buffer = new char[8192];
      int n = 0;
      try {
        while (true) {
          // Reading under the same lock as close() makes close() wait for a reader.read call that
          // is in progress.
          synchronized (ReaderInputStream.this) {
            n = reader.read (buffer);
          }

          if (n == -1) {
            break;
          }

          writer.write (buffer, 0, n);
          // Flushing each chunk pushes its encoded bytes into the pipe right away instead of
          // leaving them in the writer's buffer.
          writer.flush ();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          reader.close ();
        } catch (IOException e) {
          e.printStackTrace();
        }
        try {
          writer.close ();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
