/*
 * Reads a PNG byte array chunk by chunk, collecting header values, palette, ICC profile and color
 * hints, and joining all IDAT payloads into one still-compressed byte stream. The constructor runs
 * the parse once and then drops the input array, so the public fields and getters only reflect
 * what that single pass found. When a feature cannot be passed through unchanged (depth above 8,
 * color type above 3, interlacing, transparency, an sRGB chunk), needsConversion is set and no
 * color space entry is built. On its first call, getDictionary combines the stored dimensions and
 * length with that color space entry into PDF image dictionary text, then caches it.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Parses PNG image data and prepares it for embedding as a PDF image XObject.
 */
public class PngImage {

  /** PNG file signature */
  public static final byte signature[]={ -119,80,78,71,13,10,26,10 };

  /** the PNG image data */
  private byte data[];

  /** the current processed offset in the PNG image data */
  private int position=0;

  /** The width of the image */
  public int width;
  /** The height of the image */
  public int height;
  /** The color type of the image */
  public int colorType;
  /** The bit depth of the image */
  public int bitDepth;
  /** An ICC profile for the image, or <code>null</code> if none could be read. */
  public ICC_Profile iccProfile;
  /** The image can not be embedded as is and has to be converted */
  public boolean needsConversion;

  /** the current dictionary offset */
  private int dictionaryOffset=-1;

  /** the color space entry of the dictionary */
  private byte colorSpaceBytes[];

  /** the palette of an indexed image */
  public byte[] palette;

  /** the dictionary binary data   */
  private byte[]  imageDictionary;

  /** the image data */
  private byte[] imageData;

  /** the length of the image data */
  private int dataLength;

  /** the verbosity of the processing */
  private short verbosity;

  /** the name of the image */
  private String imageName;

  /** The gamma value */
  private float gamma;
  /** The X-position (of 1.0) of the white point in CIE XYZ space*/
  private float whiteX;
  /** The Y-position (of 1.0) of the white point in CIE XYZ space*/
  private float whiteY;
  /** The X-position (of 1.0) of the red point in CIE XYZ space*/
  private float redX;
  /** The Y-position (of 1.0) of the red point in CIE XYZ space*/
  private float redY;
  /** The X-position (of 1.0) of the green point in CIE XYZ space*/
  private float greenX;
  /** The Y-position (of 1.0) of the green point in CIE XYZ space*/
  private float greenY;
  /** The X-position (of 1.0) of the blue point in CIE XYZ space*/
  private float blueX;
  /** The Y-position (of 1.0) of the blue point in CIE XYZ space*/
  private float blueY;
  /** Flag indicating that the chromaticity values are usable */
  boolean chromaticityValid = true;

  /**
   * Receives log2 messages; every call is gated on verbosity being above zero.
   */
  private CachedImage logger;

  /**
  * Creates a new PNG decoder from the passed in
  * <code>data</code>.
  *
  * @param data is the PNG image data presented as
  * <code>byte[]</code>
  * @param imgName is the name of the image
  * @param verb is the verbosity of the processing
  * @param log receives the log messages
  *
  * @throws Exception if an error in the PNG image decoding emerges
  */
  public PngImage(final byte data[],final String imgName,final short verb,final CachedImage log ) throws Exception {
    this.data=data;
    this.imageName=imgName;
    this.verbosity=verb;
    this.logger=log;
    // All fields are filled here; parse reads from data through position, so data must be assigned
    // first.
    parse();
    // Releases the input array once parsing is done; parse already nulls it on success.
    this.data = null;
  }

  /**
  * Parses the PNG image <code>data</code>
  *
  * @throws BmpFormatException if an error in the PNG image decoding emerges
  */
  private final void parse() throws BmpFormatException {

    // Any mismatch in the first eight bytes aborts before any chunk is read.
    for(int i=0;i<signature.length;i++) {
      if(signature[i]!=readByte()) {
        throw new BmpFormatException("file error 1.");
      }
    }

    ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
    // Resets to just past the eight-byte signature, where the first chunk's length field starts.
    position = 8;

    boolean endOfFile = false;
    // Each chunk is a 4-byte length, a 4-letter type, the payload, and a 4-byte CRC that is
    // skipped unchecked at the loop end; the loop stops only on IEND.
    while(!endOfFile) {
      int length = readInt();
      String type = readChunkType();

      // Checked after the type is read, so position points at the payload; e.g. 100 bytes of data
      // with position 16 allow at most 84 payload bytes. A length with the top bit set comes back
      // negative from readInt and is rejected here too.
      if(length < 0 || length > data.length - position)
                throw new BmpFormatException("file error 2.");
      else if("IHDR".equals(type)) {
        // The IHDR fields are read one by one, advancing position by exactly 13 bytes.
        width = readInt();
        height = readInt();
        // readByte returns a signed byte, widened with its sign; PNG depths and color types are
        // small enough to stay positive.
        bitDepth = readByte();
        colorType = readByte();

                readByte(); // compressionMethod
                readByte(); // filterMethod
        byte interlaceMethod = readByte();

        // Only the first failing condition logs, since the later checks require needsConversion to
        // still be false.
        if(bitDepth > 8) {
			if (verbosity > 0){
				logger.log2( 16, "Can not embed "+imageName.substring(0,Math.min(imageName.length(),200))+ " \"as is\". PNG should not have more than 256 colors. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
			}
                    needsConversion = true;

		}
		// only color types up to 3 are supported
		if (!needsConversion && colorType >3){
			if (verbosity > 0){

				logger.log2( 16, "Can not embed "+imageName.substring(0,Math.min(imageName.length(),200))+ " \"as is\". Not embeddable color type. Converting image to a compatible lossless image format (usually causes image data to grow in size).");

			}
                    needsConversion = true;

		}

		if ( !needsConversion && (interlaceMethod > 0) ){
			if (verbosity > 0){
				logger.log2( 16, "Can not embed "+imageName.substring(0,Math.min(imageName.length(),200))+ " \"as is\". Interlaced PNG are not embeddable." +
				" Converting image to a compatible lossless image format (usually causes image data to grow in size).");
			}
                    needsConversion = true;

		}
      }
      else if("IDAT".equals(type)) {
        // IDAT payloads are appended in file order without inflating, so the result is the zlib
        // stream that was split across chunks.
        imageBytes.write(data, position, length);
        position += length;
      }
      else if("iCCP".equals(type)) {
        // skip the null-terminated profile name
        do {
          // Counts down once per name byte, including the zero terminator; e.g. a 20-byte chunk
          // with name "ab" leaves 17 here, then 16 after the compression byte.
          length--;
        } while ((data[position++])!= 0);
        // skip the compression method byte
        position++;
        --length;
        // A name running past the chunk length makes length negative and is rejected before the
        // copy.
        if (length < 0)
          throw new BmpFormatException("file error 2.");
        byte buf[] = new byte[length];
        System.arraycopy(data, position, buf, 0, length);

        // With userGate true, a corrupt stream yields null rather than partial bytes.
        buf = inflate(buf, true);
        ICC_Profile profile = null;
        try {
          // A profile that Java cannot build throws a RuntimeException, which leaves profile null.
          profile = ICC_Profile.getInstance(buf);
        }
          catch(RuntimeException ex) {
          // an unreadable profile is ignored
        }

        iccProfile = profile;
        // Position is still at the start of the compressed profile, so the remaining length is
        // skipped here.
        position += length;
      }
      else if("PLTE".equals(type)) {
        // A palette is kept only for color type 3, which relies on IHDR having come first; for
        // other types the chunk is skipped. Its length is three bytes per entry.
        if (colorType == 3){
          palette = new byte[length];
          System.arraycopy(data, position, palette, 0, length);
          position += length;
        } else {
          position += length;
        }
      }
      else if("tRNS".equals(type)) {

		if (verbosity > 0) {
			logger.log2( 16, "can not embed "+imageName+ " \"as is\". PNG should not be transparent. Reformatting image...");
		}
                    // Only the payload is skipped; the tRNS content is ignored and the image is
                    // marked for conversion.
                    position += length;
                    needsConversion = true;

      } else if ("sRGB".equals(type)) {
        // Only the one-byte rendering intent is consumed; the fixed values that follow are the
        // standard sRGB gamma and chromaticities.
        readByte(); // rendering intent
        gamma = 2.2f;
        whiteX = 0.3127f;
        whiteY = 0.3290f;
        redX = 0.64f;
        redY = 0.33f;
        greenX = 0.30f;
        greenY = 0.60f;
        blueX = 0.15f;
        blueY = 0.06f;
        chromaticityValid = true;
        needsConversion = true;
      } else if ("cHRM".equals(type)) {
        // Each value is stored as 100000 times the coordinate, e.g. 31270 becomes 0.3127.
        whiteX = readInt() / 100000f;
        whiteY = readInt() / 100000f;
        redX = readInt() / 100000f;
        redY = readInt() / 100000f;
        greenX = readInt() / 100000f;
        greenY = readInt() / 100000f;
        blueX = readInt() / 100000f;
        blueY = readInt() / 100000f;
        /* A zero value would indicate a problem, e.g. division by zero. */
        chromaticityValid =
        ((Math.abs(whiteX) < 0.0001f) ||
         (Math.abs(whiteY) < 0.0001f) ||
         (Math.abs(redX) < 0.0001f) ||
         (Math.abs(redY) < 0.0001f) ||
         (Math.abs(greenX) < 0.0001f) ||
         (Math.abs(greenY) < 0.0001f) ||
         (Math.abs(blueX) < 0.0001f) ||
         (Math.abs(blueY) < 0.0001f)) ? false : true;
      } else if("pHYs".equals(type)) {
        // The pHYs payload is read and discarded so that position lands on the CRC.
        readInt(); // pixelsPerUnitXAxis
        readInt(); // pixelsPerUnityYAxis
        readByte(); // unitSpecifier
      } else if ("gAMA".equals(type)) {
        // gAMA stores 100000 times the file gamma, so 45455 gives about 2.2; a zero value is
        // ignored, which avoids dividing by zero.
        int g = readInt();
        if (g != 0) {
          gamma = 100000f / g;
          // Because chromaticityValid starts as true, the sRGB defaults are only filled in after a
          // cHRM chunk that had a near-zero coordinate.
          if (!chromaticityValid) {
            // Assume sRGB chromaticities.
            whiteX = 0.3127f;
            whiteY = 0.3290f;
            redX = 0.64f;
            redY = 0.33f;
            greenX = 0.30f;
            greenY = 0.60f;
            blueX = 0.15f;
            blueY = 0.06f;
            chromaticityValid = true;
          }
        }
      }
      else if("IEND".equals(type)) {
        endOfFile=true;
      }
      else {
        // Unknown chunks are logged at a different level and skipped by their declared length.
        if(verbosity>0)
          logger.log2( 256,"PNG marker: "+type);
        position+=length;
      }
      // Runs for every chunk type, including IEND, so each branch must leave position exactly at
      // the end of its payload.
      position+=4; // crc checksum
    }
    // colorSpaceBytes is not assigned anywhere before this point, so only needsConversion decides
    // whether the entry is built.
    if(!needsConversion&&colorSpaceBytes==null) {
      if(colorType==3) {
        StringBuilder cs=new StringBuilder("/ColorSpace [/Indexed /"+getColorSpaceName()+" ");
        // The hival is the last palette index: a 48-byte palette gives 16 entries and hival 15.
        // Each byte is masked to 0..255 so it prints as two hex digits, e.g. -1 as FF.
        cs.append(palette.length/3-1).append(" <");
        for(int i=0;i<palette.length;i++)
          cs.append(String.format("%02X",palette[i]&0xFF));
        cs.append(">]");
        colorSpaceBytes=cs.toString().getBytes();
      } else
        colorSpaceBytes=("/ColorSpace /"+getColorSpaceName()).getBytes();
    }

    // prepare image data
	imageData = imageBytes.toByteArray();
	// Stored for the dictionary's /Length entry.
	dataLength = imageData.length;
    data = null;
  }

  /**
  * Returns the compressed image data
  * @return the compressed image data
  */
  public final byte[] getImageData() {
    // Still deflated and still carrying the PNG row filters; the /Predictor entry in the
    // dictionary tells the PDF reader to undo them.
    return imageData;
  }

  /**
  * Returns the height of the image
  * @return the height of the image
  */
  public final int getHeight() {
    return height;
  }

  /**
  * Returns the width of the image
  * @return the width of the image
  */
  public final int getWidth() {
    return width;
  }

  /**
  * Returns the dictionary data
  * @return the dictionary data
  * @throws Exception
  */
  public final byte[] getDictionary() throws Exception {
    // Built once; later calls return the same array, so field changes made after the first call
    // are not reflected.
    if(imageDictionary!=null)
      return imageDictionary;

    // prepare dictionary
  StringBuilder sb = new StringBuilder();
  sb.append("/Filter /FlateDecode\n");
  sb.append("/Type /XObject\n");
  sb.append("/Subtype /Image\n");
  sb.append("/BitsPerComponent ").append(bitDepth).append("\n");
  sb.append("/Length ").append(dataLength).append("\n");
  sb.append("/Height ").append(height).append("\n");
  sb.append("/Width ").append(width).append("\n");
  sb.append("/DecodeParms <<\n");
  sb.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
  // Predictor 15 tells the PDF reader that each row starts with its own PNG filter type byte.
  sb.append("\t/Predictor ").append("15").append("\n");
  sb.append("\t/Columns ").append(width).append("\n");
  // Colors, BitsPerComponent and Columns together give the row width the predictor works on.
  sb.append("\t/Colors ").append(getComponentCount()).append("\n");
  sb.append(">>\n");


    byte dictionaryBytes[]=sb.toString().getBytes();

    // The color space entry built in parse is appended right after the generated text, so parse
    // must have built it, which only happens when needsConversion is false.
    imageDictionary=new byte[dictionaryBytes.length+colorSpaceBytes.length];
    System.arraycopy(dictionaryBytes,0,imageDictionary,0,dictionaryBytes.length);
    dictionaryOffset+=dictionaryBytes.length;
    System.arraycopy(colorSpaceBytes,0,imageDictionary,dictionaryBytes.length,colorSpaceBytes.length);
    return imageDictionary;
  }

  /**
  * Reads next four bytes from the data array. Afterwards the position
  * in the data array will be incremented by the four bytes
  * @return the four bytes as integer
  */
  private final int readInt() {
    int value=0;
    // Big-endian: bytes 00 00 01 00 give 256. Each byte is masked first so that a negative signed
    // byte does not spread its sign bits into the upper bits.
    value+=(readByte()&0xFF)<<24;
    value+=(readByte()&0xFF)<<16;
    value+=(readByte()&0xFF)<<8;
    value+=(readByte()&0xFF);
    return value;
  }

  /**
  * Reads the next byte from the data array. Afterwards the position
  * in the data array will be incremented.
  * @return the next byte
  */
  private final byte readByte() {
    // There is no bounds check; reading past the end throws ArrayIndexOutOfBoundsException.
    return data[position++];
  }

  /**
  * Fetches the next chunk type. Chunk types must consist of letters only.
  * @return the PNG's chunk type
  * @throws BmpFormatException if the chunk type is invalid
  */
  private final String readChunkType() throws BmpFormatException {
    // Each byte is cast straight to char, so negative bytes become high char values that fail the
    // letter test.
    char chunkType[]={(char)readByte(),(char)readByte(),(char)readByte(),(char)readByte()};

	for(int i=0;i<4;i++)
 	if (! ( ( (chunkType[i]>='a' && chunkType[i]<='z') ||
		  (chunkType[i]>='A' && chunkType[i]<='Z') ) ) )
		throw new BmpFormatException("file error 3.");


    return new String(chunkType);
  }

  /**
  * Returns the proper color space for the image
  * @return the color space
  */
  public final String getColorSpaceName() {
          // Indexed images report their base space here, and parse wraps it in an /Indexed array.
          // Other types return null, which string concatenation would print as "null".
          switch(colorType) {
            case 0: return "DeviceGray"; // Gray-scale color
            case 2: return "DeviceRGB"; // RGB color
            case 3: return "DeviceRGB"; // RGB color + palette

            default: return null;
          }
        }

  /**
  * Returns the numbers of components of the image. This depends on the image
  * color type: grayscale and palette images have one component, RGB images
  * have three.
  * @return the numbers of components, or -1 for other color types
  */
  public final int getComponentCount() {
    // Palette images count as one component because each pixel holds an index.
    switch(colorType) {
            case 0: return 1; // Gray-scale color
            case 2: return 3; // RGB color
            case 3: return 1; // RGB color + palette
    }
          return -1;
  }

  /**
  * Inflates (decompresses) the data array by using {@link
  * java.util.zip.InflaterInputStream}.
  * @param data is the data array
  * @param userGate if set, a 4092 byte buffer is used and <code>null</code>
  * is returned on error; otherwise the data is read byte by byte and the
  * bytes inflated so far are returned on error
  * @return the inflated bytes
  */
  public static final byte[] inflate(byte[] data, boolean userGate) {
    InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      int c;
      // A one-byte buffer keeps every byte inflated before an error, which the non-gated path then
      // returns.
      byte[] buf = new byte[userGate ? 4092 : 1];
      while ((c = in.read(buf, 0, buf.length)) >= 0) {
        out.write(buf, 0, c);
      }
      in.close();
      out.close();
    }
    catch (Exception e) {
	if ( userGate )
		return null;

	return out.toByteArray();
    }
    // Reached only when the whole stream inflated without an exception.
    return out.toByteArray();
  }
  /**
   * Releases the image data.
	*/
	public final void clearImageData() {
		// After this, getImageData returns null, while a cached dictionary still holds the old
		// /Length.
		imageData = null;
    }
}
