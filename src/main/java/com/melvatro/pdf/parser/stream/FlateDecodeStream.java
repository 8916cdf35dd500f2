/*
 * Inflates zlib-compressed data from a parent stream the first time it is decoded, using
 * java.util.zip.Inflater. decode() has the parent decode, then replaces data with the inflated
 * bytes. If inflation throws, the parent's output is kept. length and end follow the inflated
 * size, counted from start.
 */
package com.melvatro.pdf.parser.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class FlateDecodeStream extends PdfInputStream {
  public FlateDecodeStream(PdfInputStream parent) {
    this.parent = parent;
    this.data = null;
    start = 0;
    position = 0;
    this.params = parent.params;
    this.length = parent.length;
    this.end = start + length;
  }

  @Override
  public String toString() {
    // Converts the bytes with the platform default charset.
    return new String(data);
  }

  @Override
  public byte[] decode() {
    if(decoded) return data;
    if(parent != null) {
      this.data = parent.decode();
    }

    try {
      data = inflate(data);
      length = data.length;
      end = start + length;
    } catch (Exception e) {
      length = data.length;
      end = start + length;
      e.printStackTrace();
    }
    decoded = true;

    return data;
  }

  public static byte[] inflate(byte[] data) throws IOException, DataFormatException
  {
    // An Inflater with default settings expects data with a zlib header.
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    // Starts at the compressed size and grows as output is written.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
    byte[] buffer = new byte[1024];
    // Inflates in chunks of up to 1024 bytes until the end of the compressed data is reached.
    while (!inflater.finished()) {
      int count = inflater.inflate(buffer);
      // truncated input: no more data can be produced
      if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
        break;
      }
      outputStream.write(buffer, 0, count);
    }
    outputStream.close();
    return outputStream.toByteArray();
  }
}
