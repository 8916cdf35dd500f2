/*
 * Decodes Windows bitmap bytes into AWT images. checkHeader takes a 54-byte array (the 14-byte
 * file header, then the 40-byte info header), logs every field through the CachedImage, and
 * reports only whether the bit count is 1, 8, 24 or 32. loadBitmap reads the same two headers from
 * the stream. It then turns the bottom-up pixel rows into a top-down int array and builds an image
 * from it, using MemoryImageSource or, for 1-bit data, a BufferedImage. Any exception is logged
 * and becomes a null result. grabPixels does the reverse, pulling an Image's pixels back into an
 * int array.
 */
package com.melvatro.cache.img;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.melvatro.util.Base;

/**
 * Static methods for decoding windows bitmap images.
 */
public class BmpDecoder
{
	
	/**
	 * Check the header of a windows bitmap and log the decoded header fields.
	 * Supports only 1, 8, 24 and 32 bit bitmaps.
	 * @return true if the bit count of the bitmap is supported
	 */
	public static boolean checkHeader(final byte[] header, final CachedImage cachedImage)
	{
		final boolean showBits = true;

		// Fields are little-endian, so byte 2 is the low byte. Each byte is masked with 0xff so a
		// negative byte's sign extension doesn't fill the higher bits; bytes 36 00 01 00 give
		// 0x00010036 = 65590.
		final int imageSize = ((header[5] & 0xff) << 24) | ((header[4] & 0xff) << 16) | ((header[3] & 0xff) << 8) | (header[2] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"File type is :" + (char) (header[0]) + (char) (header[1]));
			cachedImage.log(Base.LOG_DEBUG,"Size of file is :" + imageSize);
		}

		// The info header begins at array offset 14, so every info-header field sits 14 bytes past
		// its offset inside that header.
		final int infoHeaderSize = ((header[17] & 0xff) << 24) | ((header[16] & 0xff) << 16) | ((header[15] & 0xff) << 8) | (header[14] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Size of bitmapinfoheader is :" + infoHeaderSize);
		}
		final int imageWidth = ((header[21] & 0xff) << 24) | ((header[20] & 0xff) << 16) | ((header[19] & 0xff) << 8) | (header[18] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Width is :" + imageWidth);
		}

		final int imageHeight = ((header[25] & 0xff) << 24) | ((header[24] & 0xff) << 16) | ((header[23] & 0xff) << 8) | (header[22] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Height is :" + imageHeight);
		}

		// Planes and bit count are 2-byte fields, so only two bytes are combined.
		final int imageNumPlanes = ((header[27] & 0xff) << 8) | (header[26] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Planes is :" + imageNumPlanes);
		}

		final int imageBitCount = ((header[29] & 0xff) << 8) | (header[28] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"BitCount is :" + imageBitCount);
		}

		final int imageCompression = ((header[33]) << 24) | ((header[32]) << 16) | ((header[31]) << 8) | (header[30]);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Compression is :" + imageCompression);
		}

		final int imageSizeImage = ((header[37] & 0xff) << 24) | ((header[36] & 0xff) << 16) | ((header[35] & 0xff) << 8) | (header[34] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"SizeImage is :" + imageSizeImage);
		}

		final int imageXPixelsMeter = ((header[41] & 0xff) << 24) | ((header[40] & 0xff) << 16) | ((header[39] & 0xff) << 8) | (header[38] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"X-Pixels per meter is :" + imageXPixelsMeter);
		}

		final int imageYPixelsMeter = ((header[45] & 0xff) << 24) | ((header[44] & 0xff) << 16) | ((header[43] & 0xff) << 8) | (header[42] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Y-Pixels per meter is :" + imageYPixelsMeter);
		}

		final int imageColorsUsed = ((header[49] & 0xff) << 24) | ((header[48] & 0xff) << 16) | ((header[47] & 0xff) << 8) | (header[46] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Colors used are :" + imageColorsUsed);
		}

		final int imageColorsImportant = ((header[53] & 0xff) << 24) | ((header[52] & 0xff) << 16) | ((header[51] & 0xff) << 8) | (header[50] & 0xff);
		if (showBits)
		{
			cachedImage.log(Base.LOG_DEBUG,"Colors important are :" + imageColorsImportant);
		}

		// Only the bit count decides the result; every other field is logged and nothing more.
		if (imageBitCount == 24 || imageBitCount == 32 || imageBitCount == 8 || imageBitCount == 1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Try to load a windows bitmap from an input stream. The file header and
	 * the info header are read from the stream first.
	 * The bitmap will be decoded and a image object will be created and returned.
	 * @param is the open inputstream
	 * @param imageUrl the input url (for reporting errors only)
	 * @return the image created or null.
	 */
	public static Image loadBitmap(final ByteArrayInputStream is, final String imageUrl, final CachedImage cachedImage)  throws ImageLoadException
	{
		try
		{
			Image decodedImage = null;
			int fileSize;
			int imageSize;
			int[] pixels;

			{ /* Read file header */
				final byte[] fileHeader = new byte[14];
				// Only the file size (bytes 2..5) is kept from the file header; it is needed when
				// the info header leaves the image size at zero.
				is.read(fileHeader, 0, 14);

				fileSize = ((fileHeader[5] & 0xff) << 24) | ((fileHeader[4] & 0xff) << 16) | ((fileHeader[3] & 0xff) << 8) | (fileHeader[2] & 0xff);
			}

			/* Read info header */
			final byte[] infoHeader = new byte[40];
			is.read(infoHeader, 0, 40);
			// The first four bytes of the info header give its own length, which may exceed the 40
			// bytes read here.
			final int infoHeaderSize = ((infoHeader[3] & 0xff) << 24) | ((infoHeader[2] & 0xff) << 16) | ((infoHeader[1] & 0xff) << 8) | (infoHeader[0] & 0xff);
			// Skipping the extra header bytes leaves the stream at the data that follows the
			// header, where the palette and pixel reads below expect to start.
			if (infoHeaderSize > 40)
			{ /* skip the remainder of a larger info header */
				is.skip(infoHeaderSize - 40);
			}

			final int imageWidth = ((infoHeader[7] & 0xff) << 24) | ((infoHeader[6] & 0xff) << 16) | ((infoHeader[5] & 0xff) << 8) | (infoHeader[4] & 0xff);
			final int imageHeight = ((infoHeader[11] & 0xff) << 24) | ((infoHeader[10] & 0xff) << 16) | ((infoHeader[9] & 0xff) << 8) | (infoHeader[8] & 0xff);
			final int imageNumPlanes = ((infoHeader[13] & 0xff) << 8) | (infoHeader[12] & 0xff);
			final int imageBitCount = ((infoHeader[15] & 0xff) << 8) | (infoHeader[14] & 0xff);
			final int imageCompression = ((int) infoHeader[19] << 24) | ((int) infoHeader[18] << 16) | ((int) infoHeader[17] << 8) | (int) infoHeader[16];
			imageSize = ((infoHeader[23] & 0xff) << 24) | ((infoHeader[22] & 0xff) << 16) | ((infoHeader[21] & 0xff) << 8) | (infoHeader[20] & 0xff);
			final int imageXPixelsMeter = ((infoHeader[27] & 0xff) << 24) | ((infoHeader[26] & 0xff) << 16) | ((infoHeader[25] & 0xff) << 8) | (infoHeader[24] & 0xff);
			final int imageYPixelsMeter = ((infoHeader[31] & 0xff) << 24) | ((infoHeader[30] & 0xff) << 16) | ((infoHeader[29] & 0xff) << 8) | (infoHeader[28] & 0xff);
			final int imageColorsUsed = ((infoHeader[35] & 0xff) << 24) | ((infoHeader[34] & 0xff) << 16) | ((infoHeader[33] & 0xff) << 8) | (infoHeader[32] & 0xff);
			final int imageColorsImportant = ((infoHeader[39] & 0xff) << 24) | ((infoHeader[38] & 0xff) << 16) | ((infoHeader[37] & 0xff) << 8) | (infoHeader[36] & 0xff);

			// An image size of zero is accepted only for uncompressed data; it is then derived as
			// file size minus the 14-byte file header minus the info header length (at least 40),
			// e.g. 3126 - 14 - 40 = 3072.
			if (imageSize == 0)
			{ /* compute image size if omitted */
				if (imageCompression != 0)
				{
					throw new ImageLoadException("Invalid BMP header data (imagesize==0 && compression!=0)");
				}

				imageSize = fileSize - 14 - Math.max(infoHeaderSize, 40);
			}

			// Width and height must be positive, and their product must fit an int so the pixel
			// arrays can be allocated. One row's bytes (width times bits, rounded up to whole
			// bytes) must not exceed the available bytes divided by the height. For width 100 at
			// 24 bits, a row is (2400+7)/8 = 300 bytes, so 30000 available bytes with height 100
			// just passes.
			if (imageWidth <= 0 || imageHeight <= 0
					|| (long) imageWidth * imageHeight > Integer.MAX_VALUE
					|| ((long) imageWidth * imageBitCount + 7) / 8 > is.available() / imageHeight)
			{
				throw new ImageLoadException("Invalid BMP header data (width=" + imageWidth + ", height=" + imageHeight + ")");
			}

			if (imageBitCount == 32)
			{
				/* 32 bit format */
				pixels = new int[imageHeight * imageWidth];

				{
					// Four bytes per pixel already keeps every row a multiple of four bytes, so no
					// row padding is skipped here.
					final byte[] image32 = new byte[imageWidth * 4 * imageHeight];
					is.read(image32, 0, imageWidth * 4 * imageHeight);

					int i32 = 0;

					for (int y = 0; y < imageHeight; y++)
					{
						for (int x = 0; x < imageWidth; x++)
						{
							// Source bytes are blue, green, red and an ignored fourth byte, and
							// alpha is forced opaque. Rows arrive bottom-up, so source row y lands
							// in output row height-y-1.
							pixels[imageWidth * (imageHeight - y - 1) + x] = 0xff000000 | ((image32[i32 + 2] & 0xff) << 16) | ((image32[i32 + 1] & 0xff) << 8) | (image32[i32] & 0xff);
							i32 += 4;
						}
					}
				}
				decodedImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(imageWidth, imageHeight, pixels, 0, imageWidth));
			} 
			else if (imageBitCount == 24) {
				/* 24 bits */
				int pad = (imageSize / imageHeight) -
						imageWidth * 3; // compute padding
				// Padding is the row stride from imageSize minus three bytes per pixel; width 10
				// uses 30 bytes, and a 32-byte stride gives pad 2.
				if (pad == 4)
				{
					pad = 0;
				}

				pixels = new int[imageHeight * imageWidth];

				{
					final byte[] imageRGB = new byte[(imageWidth + pad) * 3 * imageHeight];
					is.read(imageRGB, 0, (imageWidth + pad) * 3 * imageHeight);

					int irgb = 0;
					for (int y = 0; y < imageHeight; y++)
					{
						for (int x = 0; x < imageWidth; x++)
						{
							// Pixel bytes are in blue, green, red order and are repacked as opaque
							// ARGB.
							pixels[imageWidth * (imageHeight - y - 1) + x] = 0xff000000 | ((imageRGB[irgb + 2] & 0xff) << 16) | ((imageRGB[irgb + 1] & 0xff) << 8) | (imageRGB[irgb] & 0xff);
							irgb += 3;
						}

						// After a row's pixels, the cursor moves over the row's trailing padding
						// bytes.
						irgb += pad; // skip the padding
					}
				}
				decodedImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(imageWidth, imageHeight, pixels, 0, imageWidth));
			}
			else if(imageBitCount==8)
			{
				// 8 bits
				
    /*
     *  number of palette entries
     */
    final int nColors=((imageColorsUsed>0)?(int)imageColorsUsed:(1<<imageBitCount));
    if (imageSize==0)
    {
      //round up to a dword boundary
      imageSize = (((imageWidth * imageBitCount + 31) & ~31) >> 3);
      //multiply by height
      imageSize *= imageHeight;
    }

			// Per-row padding is the stride minus one byte per pixel; a 12-byte stride at width 10
			// gives 2.
			final int padding=(imageSize / imageHeight) - imageWidth ;
    
    final int[] palette=new int[nColors];
    
    final byte[] paletteBytes=new byte[nColors*4];
						// The palette holds nColors 4-byte entries, taken from the colors-used
						// field or 1<<8 = 256 when that field is zero. Each entry stores blue,
						// green and red followed by a byte that is not used.
						is.read(paletteBytes, 0, nColors*4);
						int ipc=0;
						
    for (int ci=0;ci<nColors;ci++)
    {
      palette[ci] =0xff000000
       |(paletteBytes[ipc+2]&0xff)<<16  //R
       |(paletteBytes[ipc+1]&0xff)<<8   //G
       |(paletteBytes[ipc]&0xff);				 //B
      ipc+=4;
    }
    
    pixels = new int[imageWidth * imageHeight];
    
    final byte[] image8pixels = new byte[(imageWidth + padding) * imageHeight];
    is.read(image8pixels, 0, (imageWidth + padding) * imageHeight);
    int i8i=0;
	      for (int y = 0; y < imageHeight; y++)
      {
	        for (int x = 0; x < imageWidth; x++)
        	        {
	          // The 0xff mask keeps index bytes 128..255 from turning negative before they index
	          // the palette.
	          pixels[imageWidth * (imageHeight - y - 1) + x]=palette[image8pixels[i8i]&0xff];
	          i8i++;
	        }
	        i8i+=padding;
      }
    decodedImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(imageWidth, imageHeight, pixels, 0, imageWidth));
   
			}
			else if(imageBitCount == 1) {
			  
				// Padding is the stride minus the whole bytes of pixel bits; offset below advances
				// by the full stride regardless.
				final int pad = (imageSize / imageHeight) -
						imageWidth/8; // compute padding
        final int buf2len=(imageWidth + pad)*imageHeight;
        final int skip=8;
        final byte[] image1pixels=new byte[buf2len];
        
        // Eight bytes, two 4-byte colour entries, are consumed into the start of the buffer, which
        // the next read overwrites; the colours themselves are never used.
        is.read(image1pixels,0,skip); // skip the 8-byte colour table
        
						is.read(image1pixels, 0, buf2len);
        pixels = new int[imageWidth * imageHeight];

        int offset=0;
        for (int j = 0; j < imageHeight; j++)
        {
          int ps=offset;
          // One byte column per 8 pixels, plus one more. The i*8<imageWidth guard skips that extra
          // column when the width is a multiple of 8.
          for (int i = 0; i <= imageWidth/8; i++)
      { 
            // Bits are tested from the most significant bit down as mask halves from 0x80. For
            // width 10, column 1 writes pixels 8 and 9, then bits reaches 2, 8+2 >= 10 zeroes
            // mask, and the loop ends.
            int mask = 0x80;
            int bits = 0;
            if(i*8<imageWidth)
      {
              while (mask > 0)
              {
                // A set bit becomes white (0xFFFFFF) and a clear bit black; the colour table is
                // not consulted.
                pixels[imageWidth * (imageHeight - j - 1) + i*8 + bits]=(mask & image1pixels[ps])>0? 0xFFFFFF:0;
                bits ++;
              
              if(i*8 + bits >=imageWidth)mask=0;
              mask /= 2;
            }
          }
            ps++;
				}
          // The next row starts one full stride (imageSize/height) later, so any row padding is
          // passed over.
          offset += (imageSize / imageHeight);
        }
				
				// The 1-bit result is a TYPE_INT_RGB BufferedImage, so the pixel values need no
				// alpha byte.
				decodedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
      try
      {
						((BufferedImage) decodedImage).setRGB(0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
      }
      catch (final Exception e) {  e.printStackTrace(); }
        
			} else {
				// Any other bit count yields a null image rather than an exception.
				cachedImage.log(Base.LOG_DEBUG,"Not a 24-bit or 8-bit or 1-bit Windows Bitmap, aborting..." + " (" + imageUrl + ")");
				decodedImage = null;
			}

			is.close();

			return decodedImage;
		} catch (final Exception e)
		{
			// ImageLoadExceptions thrown by the header checks above are caught here as well, so
			// the caller sees them only as a logged null.
			cachedImage.log(Base.LOG_DEBUG,"Caught exception in loadbitmap: " + e.getMessage() + " (" + imageUrl + ")");
			return null;
		}
	}
	
	/**
	 * Grab the pixels from an image and return them as an integer array.
	 */
	public static int[] grabPixels(final Image img, final int w, final int h) 
	{
		final int[] pixels = new int[w * h];
		// The array is row-major with scanline width w, matching the layout loadBitmap produces.
		final PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
		try 
		{
			// grabPixels blocks until the pixels are delivered; if the thread is interrupted, the
			// stack trace is printed and the array is returned anyway, possibly not filled.
			pg.grabPixels();
		} catch (final InterruptedException e)
		{
			e.printStackTrace();
		}

		return pixels;
	}

}
