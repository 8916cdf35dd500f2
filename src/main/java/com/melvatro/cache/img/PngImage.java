/*
 * Parses a PNG byte array once, inside the constructor, by walking its chunks. It records size,
 * bit depth, color type, palette, ICC profile and color data, and joins every IDAT chunk's
 * compressed data unchanged. During parsing it sets needsConversion whenever a feature cannot be
 * passed through: bit depth above 8, color type above 3, interlacing, or a tRNS or sRGB chunk.
 * Only when needsConversion stays false does it prebuild the PDF /ColorSpace entry. getPdfStream
 * then writes image dictionary entries for a FlateDecode stream with PNG predictors, whose data is
 * getImageData.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

import com.melvatro.util.Base;

/**
 * Reads a PNG file and keeps its IDAT data so it can be embedded "as is" as a PDF image XObject.
 * Images that can not be embedded this way (more than 8 bits per sample, unsupported color type,
 * interlacing, transparency, sRGB chunk) are flagged via {@link #needsConversion}.
 * <br>
 * To investigate use short logs and search for "as is".
 */
public class PngImage {
	public int width;
	public	int height;
	public int bitDepth;

	/**
	 * PNG color type code from IHDR; getColorSpaceName and getColorComponents map only 0 gray, 2
	 * RGB and 3 indexed, and anything above 3 forces conversion.
	 */
	public int colorType;
	/**
	 * Stays null when there is no iCCP chunk or its profile data cannot be parsed.
	 */
	public ICC_Profile iccProfile;

	/*
	 * signature
	 */
	public static final byte PNG_SIGNATURE[] = { -119, 80, 78, 71, 13, 10, 26, 10 };

	/**
	 * Cursor into sourceData shared by readByte, readInt and readChunkType; each chunk branch must
	 * leave it at the chunk's CRC, because the loop then skips exactly 4 more bytes.
	 */
	private int readPosition = 0;


	private byte[] sourceData;
	public boolean needsConversion;
	private int streamOffset = -1;
	/**
	 * Prebuilt /ColorSpace entry appended by getPdfStream; only set when needsConversion is false
	 * after parsing.
	 */
	private byte[] colorSpaceBytes;
	public byte[] palette;
	private byte[] pdfStreamCache;
	private byte[] imageData;

	/**
	 * IDAT byte count kept apart from imageData, so /Length is still right after clearImageData.
	 */
	private int dataLength;
	private short logLevel;
	private String imageName;
	private float gamma;

	private float whitePointX;
	private float whitePointY;

	private float redX;

	private float redY;
	private float greenX;
	private float greenY;
	private float blueX;
	private float blueY;
	/**
	 * Cleared by a cHRM chunk with a value near zero; a later gAMA chunk restores the sRGB
	 * defaults.
	 */
	boolean chromaticityValid = true;

	private CachedImage logger;

	/**
	 * All parsing happens here and may throw ImageLoadException; once it returns, the raw PNG
	 * bytes are no longer referenced.
	 */
	public PngImage(final byte[] sourceData, final String name, final short logLevel, CachedImage logger) throws Exception {
		this.sourceData = sourceData;
		this.imageName = name;
		this.logLevel = logLevel;
		this.logger = logger;

		parseChunks();
		this.sourceData = null;
	}

	/**
	 * Reads the PNG chunks, collecting the image data, palette, ICC profile and color information,
	 * and decides whether the image has to be converted before embedding.
	 *
	 * @throws ImageLoadException if the data is not a well-formed PNG stream
	 */
	private void parseChunks() throws ImageLoadException {
		int i;

		for (i = 0; i < PNG_SIGNATURE.length; i++) {
			if (PNG_SIGNATURE[i] != readByte()) {
				throw new ImageLoadException("file error 1.");
			}
		}

		// Open an output stream for PNG image data
		final ByteArrayOutputStream imageStream= new ByteArrayOutputStream();

		// initial position, its about the next chunk to be read
		// skips signature from above ^^^
		readPosition = 8;

		boolean foundIFIELD = false;

		// Each pass reads one chunk: a 4-byte big-endian length, a 4-letter type, the data, then a
		// 4-byte CRC that is skipped without checking; only IEND ends the loop.
		while (!foundIFIELD) {
			int len = readInt();
			final String marker = readChunkType();

			// The length must fit in the bytes left after the type code, and a length with its top
			// bit set reads as negative and is rejected too; with 100 bytes left, a length of 120
			// throws.
			if (len < 0 || len > sourceData.length - readPosition) {
				throw new ImageLoadException("file error 2.");
			}

			// IHDR fields are read one at a time, so readPosition moves by the 13 data bytes read
			// rather than by len.
			if ("IHDR".equals(marker)) { // First chunk after signature
				width = readInt();
				height = readInt();
				bitDepth = readByte();
				colorType = readByte();
				final int compression = readByte();
				final int filterType = readByte();
				final int interlaceType = readByte();

				// The three checks are chained on !needsConversion, so only the first failing
				// reason is logged even when several apply.
				if (bitDepth > 8) {
					if (logLevel > 0) {
						logger.log(Base.LOG_WARN, "Can not embed " + imageName.substring(0, + Math.min(imageName.length(), 200)) + " \"as is\". PNG should not have more than 256 colors. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
					}

					needsConversion = true;
				}

				if (!needsConversion && colorType > 3) {
					if (logLevel > 0) {
						logger.log(Base.LOG_WARN, "Can not embed " + imageName.substring(0, + Math.min(imageName.length(), 200)) + " \"as is\". Not embeddable color type. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
					}

					needsConversion = true;
				}

				if (!needsConversion && interlaceType > 0) {
					if (logLevel > 0) {
						logger.log(Base.LOG_WARN, "Can not embed " + imageName.substring(0, + Math.min(imageName.length(), 200)) + " \"as is\". Interlaced PNG are not embeddable. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
					}

					needsConversion = true;
				}

			} else if ("IDAT".equals(marker)) { // Image data carrying chunk
				// hold IDAT png chunks for processing
				imageStream.write(sourceData, readPosition, len);
				// Chunks are appended in file order, so image data split over several IDAT chunks
				// becomes one continuous zlib stream.
				readPosition += len;

			} else if ("iCCP".equals(marker)) {
				// ICC Profile: skip the null-terminated profile name and the compression method byte
				do {
					// Each pass consumes one name byte, including the terminating zero, and
					// charges it to len; for example, len 100 with a three-letter name leaves len
					// 96 after the loop.
					if (len <= 0) {
						throw new ImageLoadException("file error 2.");
					}
					len--;
				} while (sourceData[readPosition++] != 0);

				readPosition++;

				// Charges the skipped compression method byte too, so the example's len becomes
				// 95, the size of the compressed profile.
				len--;

				if (len < 0) {
					throw new ImageLoadException("file error 2.");
				}

				final byte[] icccom = new byte[len];

				System.arraycopy(sourceData, readPosition, icccom, 0, len);

				final byte[] iccp = inflate(icccom, true);

				try {
					// A RuntimeException from getInstance, such as for data it cannot parse,
					// leaves iccProfile null instead of failing the image.
					iccProfile = ICC_Profile.getInstance(iccp);

				} catch (final RuntimeException re) {
					// invalid or missing profile data
					iccProfile = null;
				}

				readPosition += len;

			} else if ("PLTE".equals(marker)) {
				// the palette is only kept for color type 3 (indexed-color)
				if (colorType == 3) {
					palette = new byte[len];
					System.arraycopy(sourceData, readPosition, palette, 0, len);
					readPosition += len;

				} else {
					readPosition += len;
				}

			} else if ("tRNS".equals(marker)) {
				// transparency
				if (logLevel > 0) {
					logger.log(Base.LOG_WARN, "can not embed " + imageName + " \"as is\". PNG should not be transparent. Reformatting image...");
				}

				readPosition += len;

				// Any tRNS chunk forces conversion whatever the color type.
				needsConversion = true;

			} else if ("sRGB".equals(marker)) {
				// standard RGB: the rendering intent is read and ignored, default sRGB values are used
				final int intent = readByte();

				gamma = 2.2f;
				whitePointX = .3127f;
				whitePointY = .3290f;
				redX = .64f;
				redY = .33f;
				greenX = .30f;
				greenY = .60f;
				blueX = .15f;
				blueY = .06f;
				chromaticityValid = true;

				needsConversion = true;

			} else if ("cHRM".equals(marker)) {
				// white point and primary chromaticities
				whitePointX = ((float) readInt()) / 100000;
				whitePointY = ((float) readInt()) / 100000;
				redX = ((float) readInt()) / 100000;
				redY = ((float) readInt()) / 100000;
				greenX = ((float) readInt()) / 100000;
				greenY = ((float) readInt()) / 100000;
				blueX = ((float) readInt()) / 100000;
				blueY = ((float) readInt()) / 100000;

				// Any of the eight values within 0.0001 of zero marks the chromaticity invalid.
				chromaticityValid = !(Math.abs(whitePointX) < .0001f || Math.abs(whitePointY) < .0001f || Math.abs(redX) < .0001f || Math.abs(redY) < .0001f || Math.abs(greenX) < .0001f || Math.abs(greenY) < .0001f || Math.abs(blueX) < .0001f || Math.abs(blueY) < .0001f);

			} else if ("pHYs".equals(marker)) { // Physical dimensions of the image
				readInt(); // pixels per unit, X axis
				readInt(); // pixels per unit, Y axis
				readByte(); // unitSpecifier

			} else if ("gAMA".equals(marker)) { // gamma correction
				// gamma is 100000 divided by the stored value, so a stored 45455 gives about 2.2;
				// a stored 0 leaves gamma unchanged.
				final int storedGamma = readInt();

				if (storedGamma != 0) {
					gamma = 100000f / storedGamma;

					if (!chromaticityValid) {
						chromaticityValid = true;
						whitePointX = .3127f;
						whitePointY = .3290f;
						redX = .64f;
						redY = .33f;
						greenX = .30f;
						greenY = .60f;
						blueX = .15f;
						blueY = .06f;
					}
				}

			} else if ("IEND".equals(marker)) { // Last chunk after the image data
				foundIFIELD = true;

			} else {
				if (logLevel > 0) {
					logger.log(Base.LOG_DEBUG, "PNG marker: " + marker);
				}

				// skip over unimportant markers
				readPosition += len;
			}

			// trailing CRC
			readPosition += 4;
		}

		// With needsConversion set, colorSpaceBytes stays null.
		if (!needsConversion && colorSpaceBytes == null) {
			if (colorType == 3 && palette != null) {
				final StringBuilder indexed = new StringBuilder("/ColorSpace [/Indexed /" + getColorSpaceName() + " ");
				// The indexed high value is the last palette index: a 48-byte palette holds 16
				// entries and gives 15.
				indexed.append(palette.length / 3 - 1).append(" <");
				for (final byte b : palette) {
					// Masking writes each byte as two hex digits from 00 to FF, so the byte -1
					// becomes FF.
					indexed.append(String.format("%02X", b & 0xFF));
				}
				indexed.append(">]");
				colorSpaceBytes = indexed.toString().getBytes();
			} else {
				// An indexed image without a PLTE chunk also lands here and gets /DeviceRGB.
				colorSpaceBytes = ("/ColorSpace /" + getColorSpaceName()).getBytes();
			}
		}

		imageData = imageStream.toByteArray();
		dataLength = imageData.length;

		sourceData = null;
	}

	public final byte[] getImageData() {
		return imageData;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	/**
	 * Returns dictionary entries without the enclosing << >>, followed by the /ColorSpace entry
	 * built in parseChunks.
	 */
	public final byte[] getPdfStream() throws Exception {
		if (pdfStreamCache != null) {
			return pdfStreamCache;
		}

		final StringBuilder buffer = new StringBuilder();
		buffer.append("/Filter /FlateDecode\n");
		buffer.append("/Type /XObject\n");
		buffer.append("/Subtype /Image\n");
		buffer.append("/BitsPerComponent ").append(bitDepth).append("\n");
		buffer.append("/Length ").append(dataLength).append("\n");
		buffer.append("/Height ").append(height).append("\n");
		buffer.append("/Width ").append(width).append("\n");
		buffer.append("/DecodeParms <<\n");
		buffer.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
		// Predictor 15 tells a PDF reader that each row starts with a PNG filter type byte, as the
		// IDAT rows do, so the data needs no re-filtering.
		buffer.append("\t/Predictor 15\n");
		buffer.append("\t/Columns ").append(width).append("\n");
		buffer.append("\t/Colors ").append(getColorComponents()).append("\n");
		buffer.append(">>\n");

		final byte[] dictionaryBytes = buffer.toString().getBytes();
		pdfStreamCache = new byte[dictionaryBytes.length + colorSpaceBytes.length];
		System.arraycopy(dictionaryBytes, 0, pdfStreamCache, 0, dictionaryBytes.length);
		streamOffset += dictionaryBytes.length;

		System.arraycopy(colorSpaceBytes, 0, pdfStreamCache, dictionaryBytes.length, colorSpaceBytes.length);

		return pdfStreamCache;
	}

	private final int readInt() {
		// Big-endian; each byte is masked with 0xFF so sign extension does not leak into the
		// shift, e.g. bytes 00 00 01 2C give 300.
		return 0 + ((0xFF & readByte()) << 24) + ((0xFF & readByte()) << 16) + ((0xFF & readByte()) << 8) + (0xFF & readByte());
	}

	private final byte readByte() {
		return sourceData[readPosition++];
	}

	private final String readChunkType() throws ImageLoadException {
		final char[] markerCode = new char[]{(char) readByte(), (char) readByte(), (char) readByte(), (char) readByte()};

		for (int i = 0; i < markerCode.length; i++) {
			if ((markerCode[i] < 'a' || markerCode[i] > 'z') && (markerCode[i] < 'A' || markerCode[i] > 'Z')) {
				throw new ImageLoadException("file error 3.");
			}
		}

		return new String(markerCode);
	}

	public final String getColorSpaceName() {
		switch (colorType) {
			case 0:
				return "DeviceGray";
			case 2:
			case 3:
				return "DeviceRGB";
			default:
				return null;
		}
	}

	public final int getColorComponents() {
		switch (colorType) {
			case 0:
			case 3:
				return 1;
			case 2:
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * With restrict set, reads 4092 bytes at a time and returns null on any error; without it,
	 * reads one byte at a time and returns whatever was decoded before the error.
	 */
	public static final byte[] inflate(final byte[] inBytes, final boolean restrict) {
		final ByteArrayInputStream byteStream = new ByteArrayInputStream(inBytes);
		final InflaterInputStream inStream = new InflaterInputStream(byteStream);
		final ByteArrayOutputStream result = new ByteArrayOutputStream();

		final byte[] buffer = new byte[restrict ? 4092 : 1];

		try {
			int len;

			while ((len = inStream.read(buffer)) >= 0) {
				result.write(buffer, 0, len);
			}

			inStream.close();
			result.close();

			return result.toByteArray();

		} catch (final Exception e) {
			return restrict ? null : result.toByteArray();
		}
	}

	/**
	 * getImageData returns null afterwards; /Length in getPdfStream is unaffected.
	 */
	public final void clearImageData() {
		imageData = null;
	}
}
