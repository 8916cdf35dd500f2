/*
 * Decrypts a parent stream's raw bytes with a SecurityHandler.PdfDecryptor the first time it is
 * decoded. data starts null, and decode() fills it from parent.getRawBytes(). If decryption
 * throws, the undecrypted source bytes are kept. getRawBytes() returns the decrypted bytes, so
 * streams that read raw bytes through this one get the decrypted output.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.SecurityHandler;

public class DecryptStream extends ByteStream {
  SecurityHandler.PdfDecryptor decryptor;

  public DecryptStream(ByteStream parent, SecurityHandler.PdfDecryptor decryptor)
    throws PdfException
  {
    this.decryptor = decryptor;
    this.parent = parent;
    this.data = null;
    markPos = 0;
    position = 0;
    this.params = parent.params;
    // Length and end mirror the parent until decode() resets them to the decrypted size.
    this.length = parent.length;
    this.end = markPos + length;
  }

  @Override
  public byte[] decode() {
    if(decoded) return data;

    byte[] source = new byte[0];
    if (this.parent != null) {
      source = this.parent.getRawBytes();
    }
    try {
      data = decrypt(source, true);
      length = data.length;
      end = markPos + length;
    } catch (Exception e) {
      // Falls back to the raw source so data is never left null.
      if (data == null) data = source;
      length = data.length;
      end = markPos + length;
      e.printStackTrace();
    }
    decoded = true;

    return data;
  }

  @Override
  public byte[] getRawBytes() {
    decode();
    return data;
  }

  public byte[] decrypt(byte[] data, boolean isStream) {
    return decryptor.decrypt(data);
  }
}
