/*
 * Wraps a byte array as a window from markPos to end, with a read cursor in position, and is the
 * base class for the filter streams. Every accessor calls decode() first while decoded is false,
 * so subclasses fill data lazily on first use. A subclass links to the stream it reads from
 * through parent, and equals() and getRawBytes() walk that chain.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.obj.PdfDictionary;

public class ByteStream {
  protected ByteStream parent;
  protected byte[] data;
  public int position;
  public int markPos;
  public int end;
  public int length;
  public PdfDictionary params;
  public boolean decoded;

  public ByteStream() {
  }

  public ByteStream(byte[] data) {
    // A null array gives length 0.
    this(data, 0, (data==null)?0:data.length, null);
  }

  public ByteStream(byte[] data, int position, int length, PdfDictionary params) {
    // A negative length means the window runs from position to the end of the array.
    if(length < 0) {
      this.length = data.length - position;
    } else {
      this.length = length;
    }
    this.data = data;
    this.markPos = position;
    this.position = markPos;
    this.end = this.markPos + this.length;
    this.params = params;
    // Wrapped arrays count as already decoded, so the accessors never call decode() on them.
    this.decoded = true;
  }

  /**
   * For a plain stream, decoding just reads length bytes from the cursor and advances it.
   */
  public byte[] decode() {
    decoded = true;
    return readBytes(length);
  }

  @Override
  public String toString() {
    return(decoded?"":"not ") + "decoded stream length=" + length;
  }

  public int getMarkedLength() {
    if(!decoded) decode();
    return end - markPos;
  }

  public int remaining() {
    if(!decoded) decode();
    return end - position;
  }

  public int read() {
    if(!decoded) decode();
    if (position >= end) return -1;
    return 0xFF & data[position++];
  }

  public byte[] readBytes(int size) {
    if(!decoded) decode();
    // Size is clamped to the bytes left before end, never below 0. Asking for 10 bytes with 3 left
    // returns 3 bytes.
    if(size > (end - position)) size = Math.max(0, end - position);
    byte[] buf = new byte[size];
    System.arraycopy(data, position, buf, 0, size);
    position += size;
    return buf;
  }

  public byte[] readAll() {
    if(!decoded) decode();
    return readBytes(end - position);
  }

  /**
   * Moves the cursor back by the number of bytes actually read, so position ends where it started.
   */
  public byte[] peek(int size) {
    if(!decoded) decode();
    byte[] buf = readBytes(size);
    position -= buf.length;
    return buf;
  }

  public void skipByte() {
    if(!decoded) decode();
    ++position;
  }

  public void skip(int count) {
    if(!decoded) decode();
    position += count;
  }

  public void reset() {
    if(!decoded) decode();
    position = markPos;
  }

  public void mark() {
    if(!decoded) decode();
    markPos = position;
  }

  /**
   * The new stream shares this stream's array, and position is an absolute index into it, not an
   * offset from markPos.
   */
  public ByteStream subStream(int position, int length, PdfDictionary params) {
    if(!decoded) decode();
    return new ByteStream(data, position, length, params);
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof com.melvatro.pdf.parser.stream.ByteStream) {
      ByteStream stream = (ByteStream)obj;
      // Compares the root streams, those without a parent, byte by byte over the first root's
      // length, starting at each root's markPos.
      ByteStream bs = this;
      while(bs.parent != null) bs = bs.parent;
      ByteStream bs1 = stream;
      while(bs1.parent != null) bs1 = bs1.parent;
      for(int i=0; i<bs.length; i++) {
        if(bs.data[bs.markPos+i] != bs1.data[bs1.markPos+i]) return false;
      }
    } else {
      return false;
    }
    return true;
  }

  public byte[] getRawBytes() {
    // Defers to the parent chain; only a stream without a parent copies its own bytes from
    // position to end.
    if(parent != null) return parent.getRawBytes();
    if(data != null) {
      byte[] buf = new byte[end-position];
      System.arraycopy(data, position, buf, 0, end-position);
      return buf;
    } else {
      return null;
    }
  }
}
