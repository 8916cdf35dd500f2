/*
 * Turns a java.awt.Image into an uncompressed 24-bit BMP in memory, then wraps that bitmap, minus
 * its 14-byte file header, in a small 16-bit-word metafile that encode stores in output. encode
 * grabs the pixels, setDimensions computes the sizes, and the three write methods then append the
 * file header, the info header and the pixel rows to the shared buffer in that order. The buffer
 * is reset at each call, so one instance can encode repeatedly; errors are printed rather than
 * thrown.
 */
package com.melvatro.cache.img;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BmpEncoder extends Component {
  private static final int FILE_HEADER_SIZE = 14;
  private static final int INFO_HEADER_SIZE = 40;

  private byte signature[] = {
      (byte) 'B', (byte) 'M'
  };
  private int fileSize = 0x0; // To be filled in later
  private int reserved1 = 0x0;
  private int reserved2 = 0x0;
  /**
   * Pixels start straight after both headers, at 14 + 40 = 54 bytes.
   */
  private int pixelOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE;

  private int headerSize = INFO_HEADER_SIZE;
  private int pixelWidth = 0;
  private int pixelHeight = 0x0;
  private int planes = 0x01;
  private int bitCount = 24; // We do 24-bit bitmaps

  private int compression = 0x00; // no compression
  private int imageSize = 3 * 256 * 256; // 3 bytes per pixel
  private int xPixelsPerMeter = 0x0; // Not used
  private int yPixelsPerMeter = 0x0; // Not used
  private int colorsUsed = 0x0; // We use all colors
  private int colorsImportant = 0x0; // All colors are important

  private int[] pixels;
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private byte[] output;

  public byte[] getOutput() {
    return output;
  }

  /* Encodes the given Image as BMP */
  public void encode(Image img, int width, int height) {

    int[] pix = new int[width * height];

    try {
      PixelGrabber grabber = new PixelGrabber(img, 0, 0, width, height, pix, 0, width);
      try {
        grabber.grabPixels();
      } catch (InterruptedException e) {
        e.printStackTrace();
        return;
      }

      // Sizes must be computed before the headers, because the headers write fileSize and
      // imageSize.
      setDimensions(pix, width, height);
      buffer.reset();
      writeFileHeader();
      writeInfoHeader();
      writePixels();
      output = buffer.toByteArray();
      // The metafile wrapper skips the first 14 bytes, so only the info header and pixels are
      // carried over.
      output = wrapInMetafile(output, width, height);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private boolean setDimensions(int[] pix, int width, int height) {
    pixels = pix;
    // To ensure that the file size is a multiple of 4 bytes, we
    // pad the number of bytes per line. Only really relevant for
    // 24-bit colordepths.
    int lineWidth = width * 3;
    // Rows are padded to a multiple of 4 bytes: width 5 gives 15 bytes, 3 short, so 1 pad byte per
    // row, and height 2 gives 30 + 2 = 32. Width 4 gives 12 bytes, and the padding of 4 is reset
    // to 0.
    int linePadding = (4 - (lineWidth % 4)) * height;
    if (4 - (lineWidth % 4) == 4) {
      linePadding = 0;
    }
    imageSize = (width * height * 3) + linePadding;
    fileSize = imageSize + FILE_HEADER_SIZE + INFO_HEADER_SIZE;
    pixelWidth = width;
    pixelHeight = height;
    return true;
  }

  /**
   * Writes rows bottom-up as B, G, R bytes, each row followed by filler zeros. rowPointer starts
   * one index before the last row, which the first row offsets by reading bytePointer + 1; width
   * 2, height 2 reads pixels 2, 3, then 0, 1.
   */
  private void writePixels() {
    int width = pixelWidth;
    int height = pixelHeight;
    int rowPointer;
    int bytePointer;
    int lineWidth = width * 3;
    byte[] buf = new byte[3];
    int maxPointer = (width * height) - 1;
    int filler = (4 - (lineWidth % 4));
    if (filler == 4) {
      filler = 0;
    }
    int fillerTotal = 0;

    rowPointer = maxPointer - width;
    bytePointer = rowPointer;
    int rowCounter = 1;

    try {
      for (int x = 0; x < maxPointer + 1; x++) {
        int p;
        if (x < pixelWidth) {
          p = pixels[bytePointer + 1];
        } else {
          p = pixels[bytePointer];
        }
        // Grabbed pixels are default RGB ints, so the low byte is blue and goes first, as BMP
        // stores BGR.
        buf[0] = (byte) (p & 0xFF);
        buf[1] = (byte) ((p >> 8) & 0xFF);
        buf[2] = (byte) ((p >> 16) & 0xFF);
        buffer.write(buf);
        if (rowCounter == pixelWidth) {
          fillerTotal += filler;
          for (int f = 1; f <= filler; f++) {
            buffer.write(0);
          }
          rowCounter = 1;
          bytePointer = rowPointer - pixelWidth;
          rowPointer = bytePointer;
        } else {
          rowCounter++;
        }
        bytePointer++;
      }
      // Correct the total file size and image size, since the padding
      // might have been different from that precalculated in setDimensions.
      fileSize += fillerTotal - filler;
      imageSize += fillerTotal - filler;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void writeFileHeader() {
    try {
      buffer.write(signature);
      buffer.write(intBytes(fileSize));
      buffer.write(shortBytes(reserved1));
      buffer.write(shortBytes(reserved2));
      buffer.write(intBytes(pixelOffset));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void writeInfoHeader() {
    try {
      buffer.write(intBytes(headerSize));
      buffer.write(intBytes(pixelWidth));
      buffer.write(intBytes(pixelHeight));
      buffer.write(shortBytes(planes));
      buffer.write(shortBytes(bitCount));
      buffer.write(intBytes(compression));
      buffer.write(intBytes(imageSize));
      buffer.write(intBytes(xPixelsPerMeter));
      buffer.write(intBytes(yPixelsPerMeter));
      buffer.write(intBytes(colorsUsed));
      buffer.write(intBytes(colorsImportant));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  // Gives a 2-byte (short) representation of an int (little-endian)
  private byte[] shortBytes(int x) {
    byte[] b = new byte[2];
    b[0] = (byte) (x & 0xFF);
    b[1] = (byte) ((x >> 8) & 0xFF);
    return b;
  }


  // Gives a 4-byte (int) representation of an int (little-endian)
  private byte[] intBytes(int x) {
    byte[] b = new byte[4];
    b[0] = (byte) (x & 0xFF);
    b[1] = (byte) ((x >> 8) & 0xFF);
    b[2] = (byte) ((x >> 16) & 0xFF);
    b[3] = (byte) ((x >> 24) & 0xFF);
    return b;
  }


  public static final int RECORD_SET_MAP_MODE = 0x103;
  public static final int RECORD_SET_WINDOW_ORG = 0x20b;
  public static final int RECORD_SET_WINDOW_EXT = 0x20c;
  public static final int RECORD_DIB_STRETCH = 0xb41;

  /**
   * Writes a 9-word header and then records that set the map mode, window origin and window
   * extent, a stretch record holding the bitmap, and a 3-word end record. Record sizes are 4, 5,
   * 5, 13 + ws and 3 words, giving the total of 23 + (13 + ws) + 3.
   */
  public static byte[] wrapInMetafile(byte[] wrapped, int width, int height) throws IOException {
    int wb = wrapped.length - 14;
    // Rounds the bitmap's byte count up to 16-bit words: 41 bytes give 21 words.
    int ws = wb + 1 >>> 1;
    //header
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeShort(out, 1);    //type: 1 = in memory
    writeShort(out, 9);    //size of this header (in 16 bit WORDs)
    writeShort(out, 0x300);//version

    writeInt(out, 23 + (13 + ws) + 3);//total size of metafile (in 16 bit WORDs)
    writeShort(out, 1);
    writeInt(out, 14 + ws);
    writeShort(out, 0);
    writeInt(out, 4);
    writeShort(out, RECORD_SET_MAP_MODE & 0xffff);
    writeShort(out, 8);
    writeInt(out, 5);
    writeShort(out, RECORD_SET_WINDOW_ORG & 0xffff);
    writeShort(out, 0);
    writeShort(out, 0);
    writeInt(out, 5);
    writeShort(out, RECORD_SET_WINDOW_EXT & 0xffff);
    // Parameters go height first, then width, and the stretch record repeats that order for the
    // destination and source sizes.
    writeShort(out, height);
    writeShort(out, width);
    writeInt(out, 13 + ws);
    writeShort(out, RECORD_DIB_STRETCH & 0xffff);
    writeInt(out, 0xcc0020);//raster: SRCCOPY
    writeShort(out, height);
    writeShort(out, width);
    writeShort(out, 0);
    writeShort(out, 0);
    writeShort(out, height);
    writeShort(out, width);
    writeShort(out, 0);
    writeShort(out, 0);
    out.write(wrapped, 14, wrapped.length - 14);
    // An odd wrapped length means an odd bitmap count, so one zero byte fills out the last word
    // that ws already counted: 55 bytes give 41, which pad to 42.
    if ((wrapped.length & 1) == 1) {
      out.write(0);//alignment to 16 bit word
    }
    //tail
    writeInt(out, 3);
    writeShort(out, 0);
    out.close();
    return out.toByteArray();
  }


  /**
   * Writes only the low 16 bits, low byte first.
   */
  public static void writeShort(OutputStream out, int v) throws IOException {
    out.write(v & 0xff);
    out.write(v >>> 8 & 0xff);
  }

  /**
   * Writes the low 16-bit word first, giving a little-endian int.
   */
  public static void writeInt(OutputStream out, int v) throws IOException {
    writeShort(out, v & 0xffff);
    writeShort(out, v >>> 16 & 0xffff);
  }


}
