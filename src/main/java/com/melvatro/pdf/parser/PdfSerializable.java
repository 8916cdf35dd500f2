/*
 * Wraps an output stream and keeps a running count of the bytes passed through it, which writers
 * read as the file offset of the next byte. Every write overload adds its length to the count and
 * then delegates to the wrapped stream. close and flush pass straight through without touching the
 * count.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts every byte handed to the wrapped stream, so callers can read the current output offset
 * and reset it with resetCount.
 */
public class PdfSerializable extends OutputStream {

	private final OutputStream out;
    /**
     * Offset since construction or since the last resetCount. Example: writing "1 0 obj\n" (8
     * bytes) to a fresh instance gives 8.
     */
    private long byteCount = 0;

    public PdfSerializable(OutputStream out) {
		this.out = out;
	}

    public void resetCount() {
        byteCount = 0;
    }

    public long getByteCount() {
		if ((byteCount<0)||(byteCount>Long.MAX_VALUE))
			throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: "+byteCount);
        return byteCount;
    }

    public long getPosition() {
        return getByteCount();
    }

    @Override
    public void write(int b) throws IOException {
        byteCount++;
        out.write(b);
    }

	@Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // The count is raised before delegating, so if the wrapped write throws, the count already
        // includes those bytes.
        byteCount += len;
        out.write(buf, off, len);
    }

	/**
	 * Unboxes the whole array but writes only len bytes from off, so the count advances by len,
	 * not by buf.length.
	 */
	public void writeBoxed(Byte[]buf, int off, int len) throws IOException {
		byteCount += len;
		byte[] scalarBuf = new byte[buf.length];
		for (int i=0; i<buf.length;i++)
			scalarBuf[i]=buf[i];
		out.write(scalarBuf, off, len);
	}

	@Override
    public void write(byte[] buf) throws IOException {
		// A null array writes nothing and leaves the count unchanged.
		if (buf == null) {
			return;
		}
		byteCount += buf.length;
		out.write(buf);
	}

	@Override
    public void close() throws IOException {
        out.close();
    }

	@Override
    public void flush() throws IOException {
        out.flush();
    }
}
