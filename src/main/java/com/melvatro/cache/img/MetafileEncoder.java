/*
 * Turns an AWT Image into a WMF metafile holding one bitmap. encode grabs the pixels top-down into
 * an int array and setDimensions sizes the image and file. Then the file header, the info header
 * and padded 24-bit rows, bottom row first, are written into a shared byte stream. wrapInWmf drops
 * the 14-byte file header and embeds the rest as the bitmap of a single stretch-blit record.
 * encode must run before getData, which returns null before any encode completes.
 */
package com.melvatro.cache.img;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MetafileEncoder extends Component
{
  private static final int FILE_HEADER_SIZE = 14;
  private static final int INFO_HEADER_SIZE = 40;
  /**
   * Header fields written in order by writeFileHeader and writeInfoHeader; width, height,
   * imageSize and fileSize are overwritten by setDimensions before the headers go out.
   */
  private byte[] signature = new byte[] { 'B', 'M' };
  private int fileSize = 0;
  private int reserved1 = 0;
  private int reserved2 = 0;
  private int pixelDataOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
  private int infoHeaderSize = INFO_HEADER_SIZE;
  private int width = 0;
  private int height = 0;
  private int planes = 1;
  private int bitCount = 24;
  private int compression = 0;
  private int imageSize = 512*128*3;
  private int xPixelsPerMeter = 0;
  private int yPixelsPerMeter = 0;
  private int colorsUsed = 0;
  private int colorsImportant = 0;
  private int[] pixels;
  /**
   * Reused across encode calls, which is why encode resets it before writing.
   */
  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  private byte[] data;

  public byte[] getData()
  {
    return data;
  }

  public void encode(Image image, int imageWidth, int imageHeight)
  {
    // PixelGrabber fills this row by row from the top with a scan size of one row, so pixel (x, y)
    // sits at y*width + x.
    int[] pixbuf = new int[imageHeight*imageWidth];

    try
    {
      PixelGrabber pgrab = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, pixbuf,
                                            0, imageWidth);
      try
      {
        pgrab.grabPixels();
      }
      catch (InterruptedException ex)
      {
        // An interrupted grab prints the trace and returns without touching data.
        ex.printStackTrace();
        return;
      }

      // The order matters: setDimensions fills the sizes the headers write, and the stream must be
      // empty so the bitmap starts at byte 0.
      setDimensions(pixbuf, imageWidth, imageHeight);
      out.reset();
      writeFileHeader();
      writeInfoHeader();
      writePixels();
      this.data = out.toByteArray();
      // The complete BMP is kept only long enough to be wrapped; data ends up holding the
      // metafile, not the BMP.
      this.data = MetafileEncoder.wrapInWmf(this.data, imageWidth, imageHeight);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private boolean setDimensions(int[] pixels, int imageWidth, int imageHeight)
  {
    this.pixels = pixels;

    // Docs say that each row must be a multiple of 4 bytes
    // with padding if necessary.
    // This expression for figuring out the padding works for
    // widths that are not multiples of 4 as well, though it may
    // be a little confusing.
    int rowByteWidth = imageWidth*3;
    // E.g. width 5 gives 15 bytes per row and 1 pad byte; with height 10 that is 10 pad bytes
    // and imageSize 5*10*3+10 = 160.
    int padding = (4 - rowByteWidth%4)*imageHeight;
    // A row that is already a multiple of 4 bytes gives 4 - 0 = 4 above, which here means no
    // padding: e.g. width 4 is 12 bytes per row.
    if ((4-rowByteWidth%4) == 4)
      padding = 0;

    imageSize = imageWidth*imageHeight*3 + padding; // 3 bytes per pixel
    // The file size adds both headers, 14 + 40 bytes, to the pixel data; e.g. a 160-byte image
    // gives 214.
    fileSize = imageSize + FILE_HEADER_SIZE + INFO_HEADER_SIZE;

    width = imageWidth;
    height = imageHeight;
    return true;
  }

  private void writePixels()
  {
    int originalBitmapPosition;
    int bitmapPosition;
    int offset;
    byte[] rgbArray = new byte[3];
    int pixelsWrittenInRow = 1;
    int paddingWrittenSoFar = 0;
    int bytesPerRow = 3*width; // actual bytes on each row, 3 bytes per pixel
    int lastPixel = width*height - 1;
    int paddingPerRow = (4 - bytesPerRow%4);

    if (paddingPerRow == 4)
      paddingPerRow = 0;

    // rows are written bottom-up; the first row is read one position ahead
    bitmapPosition = lastPixel - width;
    // Worked through for width 2, height 2: the position starts at 1, the first row reads pixels 2
    // and 3 through the +1, then the position steps back a row to -1 and the trailing increment
    // makes it 0, so the second row written is pixels 0 and 1.
    originalBitmapPosition = bitmapPosition;

    try
    {
      int pixel;

      // Write all of the pixel data out.
      for (int i = 0; i < lastPixel + 1; i++)
      {
        if ( i < width )
        {
          pixel = pixels[bitmapPosition + 1];
        }
        else
        {
          pixel = pixels[bitmapPosition];
        }

        // take the raw, 3 byte representation of the pixel,
        // write the blue, green, then red bytes out first.
        rgbArray[0] = (byte)(pixel & 0xFF);
        rgbArray[1] = (byte)((pixel >> 8) & 0xFF);
        rgbArray[2] = (byte)((pixel >> 16) & 0xFF);

        out.write(rgbArray);

        // After the last pixel of a row the padding is written and the read position steps back
        // one row, giving the bottom-up order a BMP with positive height uses.
        if (pixelsWrittenInRow == width)
        {
          // add 0, 1, 2 or 3 bytes of padding at the end of a row
            offset = 1;
            paddingWrittenSoFar += paddingPerRow;
            while (offset <= paddingPerRow)
            {
              out.write( (byte)0 );
              offset++;
            }

          pixelsWrittenInRow = 1;
          originalBitmapPosition -= width;
          bitmapPosition = originalBitmapPosition;
        }
        else
        {
          pixelsWrittenInRow++;
        }
        bitmapPosition++;
      }

      fileSize += (paddingWrittenSoFar - paddingPerRow);
      imageSize += (paddingWrittenSoFar - paddingPerRow);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void writeFileHeader()
  {
    try
    {
      // Multi-byte fields are written little-endian through toBytes32 and toBytes16.
      out.write(signature);
      out.write(toBytes32(fileSize));
      out.write(toBytes16(reserved1));
      out.write(toBytes16(reserved2));
      out.write(toBytes32(pixelDataOffset));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void writeInfoHeader()
  {
    try
    {
      out.write(toBytes32(infoHeaderSize));
      out.write(toBytes32(width));
      out.write(toBytes32(height));
      out.write(toBytes16(planes));
      out.write(toBytes16(bitCount));
      out.write(toBytes32(compression));
      out.write(toBytes32(imageSize));
      out.write(toBytes32(xPixelsPerMeter));
      out.write(toBytes32(yPixelsPerMeter));
      out.write(toBytes32(colorsUsed));
      out.write(toBytes32(colorsImportant));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private byte[] toBytes16(int num)
  {
    byte[] buf = new byte[2];
    // Little-endian: low byte first.
    buf[0] = (byte)(num & 0xFF);
    buf[1] = (byte)((num >> 8) & 0xFF);

    return buf;
  }

  private byte[] toBytes32(int num)
  {
    byte[] buf = new byte[4];
    buf[0] = (byte)(num & 0xFF);
    buf[1] = (byte)((num >> 8) & 0xFF);
    buf[2] = (byte)((num >> 16) & 0xFF);
    buf[3] = (byte)((num >> 24) & 0xFF);

    return buf;
  }

  public static byte[] wrapInWmf(byte[] bmp, int width, int height) throws IOException
  {
    int dibHeaderSize = 13;
    // The bitmap without its 14-byte file header is counted in 16-bit words, rounded up: e.g. 215
    // bytes leave 201, which is 101 words, and the odd byte gets a zero pad below.
    int dibDataSize = (bmp.length - FILE_HEADER_SIZE + 1) >>> 1;

    // The header that follows holds a type, a header length of 9 words, a version word, the total
    // size in words, an object count, the largest record size and a zero field.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // header
    writeWord(out, 1);
    writeWord(out, 9);
    writeWord(out, 0x300);
    // Total size in words is the 9-word header plus the map mode (4), window origin (5) and window
    // extent (5) records, the 13-word stretch record plus the bitmap, and the 3-word end record.
    writeDword(out, 9 + 4 + 5 + 5 + (dibHeaderSize + dibDataSize) + 3);
    writeWord(out, 1);
    writeDword(out, (dibHeaderSize + dibDataSize + 1));
    writeWord(out, 0);
    // write Map Mode
    writeDword(out, 4);
    writeWord(out, WMF_SET_MAP_MODE);
    writeWord(out, 8);
    // write Window Origin
    writeDword(out, 5);
    writeWord(out, WMF_SET_WINDOW_ORG);
    writeWord(out, 0);
    writeWord(out, 0);
    //write Window Extents
    writeDword(out, 5);
    writeWord(out, WMF_SET_WINDOW_EXT);

    // Record parameters are stored y before x, so height precedes width here and in the rectangles
    // below.
    writeWord(out, height);
    writeWord(out, width);
    // The stretch record is 13 words of size, function, raster operation and two rectangles,
    // followed by the bitmap.
    writeDword(out, (dibHeaderSize + dibDataSize));
    writeWord(out, WMF_DIB_STRETCH_BLT);

    // raster operation SRCCOPY
    writeDword(out, 0xCC0020);
    // write Stretch Windows Structure
    writeWord(out, height);
    // Source and destination rectangles both span the whole bitmap from origin 0, 0.
    writeWord(out, width);
    writeWord(out, 0);
    writeWord(out, 0);
    writeWord(out, height);
    writeWord(out, width);
    writeWord(out, 0);
    writeWord(out, 0);
    // write BMP to Stream
    out.write(bmp, FILE_HEADER_SIZE, bmp.length - FILE_HEADER_SIZE);
    // Pads an odd bitmap to a whole word so the word counts above hold.
    if ((bmp.length & 1) == 1)
    {
      out.write(0);
    }
    // The closing 3-word end record.
    writeDword(out, 3);
    writeWord(out, 0);
    out.close();
    return out.toByteArray();
  }

  public static final int WMF_SET_MAP_MODE = 0x0103;
  public static final int WMF_SET_WINDOW_ORG = 0x020B;
  public static final int WMF_SET_WINDOW_EXT = 0x020C;
  public static final int WMF_DIB_STRETCH_BLT = 0x0B41;

  /**
   * Writes the low 16 bits little-endian, so larger values such as a width above 65535 lose their
   * high bits.
   */
  public static void writeWord(OutputStream out, int value) throws IOException
  {
    out.write(value & 0xff);
    out.write((value >>> 8) & 0xff);
  }

  /**
   * Low word first, matching the little-endian layout of writeWord.
   */
  public static void writeDword(OutputStream out, int value) throws IOException
  {
    writeWord(out, value & 0xffFF);
    writeWord(out, (value >>> 16) & 0xffFF);
  }
}
