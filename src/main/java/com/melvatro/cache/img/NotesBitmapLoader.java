/*
 * Decodes a run-length-compressed, palette-indexed bitmap into a java.awt image. loadNotesBitmap
 * reads a 38-byte header through parseHeader, which returns null for a wrong length or an
 * unaccepted bpp, spp or bps, and then walks length-prefixed segments. Pixel data segments are
 * concatenated, while only the last color table and pattern segment are kept. Once every segment
 * is consumed, only 8 bpp images with flag bit 0 set go on: their packets expand into one 0xRRGGBB
 * int per pixel in row order, which is copied into a TYPE_INT_RGB BufferedImage. Any exception is
 * logged through the CachedImage and yields null.
 */
package com.melvatro.cache.img;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.melvatro.util.Base;

// Loader for the Notes bitmap (bitmap_t) RLE image format.
public class NotesBitmapLoader {

	/**
	 * Gates the diagnostic log calls; the unsupported-format message and the caught-exception
	 * message are logged whatever its value.
	 */
	private static boolean DEBUG = true;

	/**
	 * Checks whether <code>header</code> is the header of a Notes bitmap.
	 * @param header	header to be checked
	 * @param image		logger to report to
	 * @return true if the header is that of a Notes Bitmap
	 */
	public static boolean isNotesBitmap(byte[] header, CachedImage image) {
		// parseHeader indexes up to header[37], so an array shorter than 38 bytes throws
		// ArrayIndexOutOfBoundsException instead of returning false.
		return parseHeader(header, image) != null;
	}

	/** This class represents the contents of the bitmap_t
	 * header.
	 */
	public static class NotesBitmapHeader {
		public int headerLength;
		  public int version;
		  public int reserved0;
		  public int reserved1;
		  public int reserved2;
		  public int flags;
		  public int reserved3;
		  public int reserved4;
		  public int reserved5;
		  public int width;
		  public int height;
		  public int bpp;
		  public int spp;
		  public int bps;
		  public int segments;
		  public int colors;
		  public int patterns;
	}

	/** Parses the header-information for a Notes Bitmap.
	 * The 38-byte header (struct bitmap_t) holds its own length,
	 * the image's dimensions, the pixel layout and the number of
	 * segments, colors and patterns that follow. All values are
	 * stored little-endian.
	 * @param header	an array containing the bytecode of the header
	 * @param image		logger to report to
	 * @return null if header is determined not to be a Notes-bitmap
	 * 	or an instance of NotesBitmapHeader otherwise
	 */
	public static NotesBitmapHeader parseHeader(byte[] header, CachedImage image) {
		NotesBitmapHeader nbhdr = new NotesBitmapHeader();
		// Bytes 0-1 are never examined; the length is a 32-bit little-endian int at offset 2, e.g.
		// bytes 26 00 00 00 give 38.
		nbhdr.headerLength = (((header[5] & 0xff) << 24) | ((header[4] & 0xff) << 16)
				| ((header[3] & 0xff) << 8) | (header[2] & 0xff));
		if (nbhdr.headerLength != 38) {
			if (DEBUG) {
				image.log(Base.LOG_DEBUG,
				"-- ERROR: wrong header length");
			}
			return null;
		}

		// Every remaining field is a 16-bit little-endian unsigned value in 0..65535, e.g. width
		// bytes 0x20 0x01 at offsets 22-23 give 0x0120 = 288.
		nbhdr.version = (((header[7] & 0xff) << 8) | (header[6] & 0xff));
		nbhdr.reserved0 = (((header[9] & 0xff) << 8) | (header[8] & 0xff));
		nbhdr.reserved1 = (((header[11] & 0xff) << 8) | (header[10] & 0xff));
		nbhdr.reserved2 = (((header[13] & 0xff) << 8) | (header[12] & 0xff));
		nbhdr.flags = (((header[15] & 0xff) << 8) | (header[14] & 0xff));
		nbhdr.reserved3 = (((header[17] & 0xff) << 8) | (header[16] & 0xff));
		nbhdr.reserved4 = (((header[19] & 0xff) << 8) | (header[18] & 0xff));
		nbhdr.reserved5 = (((header[21] & 0xff) << 8) | (header[20] & 0xff));
		nbhdr.width = (((header[23] & 0xff) << 8) | (header[22] & 0xff));
		nbhdr.height = (((header[25] & 0xff) << 8) | (header[24] & 0xff));
		nbhdr.bpp = (((header[27] & 0xff) << 8) | (header[26] & 0xff));
		nbhdr.spp = (((header[29] & 0xff) << 8) | (header[28] & 0xff));
		nbhdr.bps = (((header[31] & 0xff) << 8) | (header[30] & 0xff));
		nbhdr.segments = (((header[33] & 0xff) << 8) | (header[32] & 0xff));
		nbhdr.colors = (((header[35] & 0xff) << 8) | (header[34] & 0xff));
		nbhdr.patterns = (((header[37] & 0xff) << 8) | (header[36] & 0xff));

		if (DEBUG) {
			image.log(Base.LOG_DEBUG,
					"-- File type is: Notes Bitmap");
			image.log(Base.LOG_DEBUG,
					"-- width: " + nbhdr.width + ", height: " + nbhdr.height);
			image.log(Base.LOG_DEBUG,
					"-- flags: " + nbhdr.flags);
			image.log(Base.LOG_DEBUG,
						"-- bpp: " + nbhdr.bpp
						+ ", spp: " + nbhdr.spp
						+ ", bps: " + nbhdr.bps);
			image.log(Base.LOG_DEBUG,
					"-- reserved: " + nbhdr.reserved3
					+ ", " + nbhdr.reserved4
					+ ", " + nbhdr.reserved5);
			image.log(Base.LOG_DEBUG,
					"-- segments: " + nbhdr.segments
					+ ", colors: " + nbhdr.colors
					+ ", patterns: " + nbhdr.patterns);
		}
		// Failing any of these value checks makes the stream count as not a Notes bitmap, although
		// loadNotesBitmap later decodes only 8 bpp.
		if ((nbhdr.bpp != 1 && nbhdr.bpp != 8 && nbhdr.bpp != 16)) {
			if (DEBUG) {
				image.log(Base.LOG_DEBUG,
						"-- ERROR: invalid bpp.");
			}
			return null;
		}
		if (nbhdr.spp != 1 && nbhdr.spp != 3) {
			if (DEBUG) {
				image.log(Base.LOG_DEBUG,
						"-- ERROR: invalid spp.");
			}
			return null;
		}
		// bps is accepted as 5 as well as 1 and 8.
		if (nbhdr.bps != 1 && nbhdr.bps != 8 && nbhdr.bps != 5) {
			if (DEBUG) {
			image.log(Base.LOG_DEBUG,
					"-- ERROR: invalid bps.");
			}
			return null;
		}
		return nbhdr;
	}

	/** Loads an Image from the byte stream of a Notes bitmap.
	 * Only 8 bpp bitmaps with the compression flag set are decoded;
	 * for all other bitmaps null is returned.
	 * @param bais			stream holding the bitmap
	 * @param imgName		name of the image, used in error messages
	 * @param image 		logger to report to
	 * @return				the decoded image, or null if the header
	 * 						is invalid or decoding failed
	 */
	public static Image loadNotesBitmap(ByteArrayInputStream bais, String imgName, CachedImage image)
	{
		// data grows across every pixel segment, while clut and patts hold only the last
		// color-table and pattern segment seen. If no color table arrives, the first pixel lookup
		// throws and the load returns null.
		byte data[] = null;
		byte clut[] = null;
		byte patts[] = null;
		int[] scanlines = null;
	    try
	    {
	    	int headerLength = 38;
	    	byte header[] = new byte[headerLength];
	    	// The count returned by read is not checked; a stream shorter than 38 bytes leaves the
	    	// unread header bytes at zero.
	    	bais.read(header, 0, headerLength);
	    	NotesBitmapHeader nbhdr = parseHeader(header, image);
	    	if (nbhdr == null) {
	    		return null;
	    	}
	    	// One int per pixel in row-major order, filled front to back by the packet decoder;
	    	// pixels no packet reaches stay 0, which renders black.
	    	scanlines = new int[nbhdr.height*nbhdr.width];
		
			// Now parse the segments. Each segment starts with a two-byte
			// signature and a four-byte length that includes these six bytes.
			byte[] segmentHeader = new byte[6];	
			// Each segment header holds a little-endian 16-bit id in bytes 0-1 and a 32-bit length
			// in bytes 2-5; the loop stops once read reports no more bytes.
			while (bais.read(segmentHeader, 0, 6) > 0) {
				int segid = (((segmentHeader[1] & 0xff) << 8)
						| (segmentHeader[0] & 0xff));
				int seglen = (((segmentHeader[5] & 0xff) << 24)
						| ((segmentHeader[4] & 0xff) << 16)
						| ((segmentHeader[3] & 0xff) << 8)
						| (segmentHeader[2] & 0xff));
				if (DEBUG) {
					image.log(Base.LOG_DEBUG,
					"-- sig: " + segid + ", len: " + seglen);
				}
				// A length of 6 gives an empty body; a length under 6, or one claiming more bytes
				// than remain, aborts the whole load through the outer catch.
				int segBody = seglen - segmentHeader.length;
				if (segBody < 0 || segBody > bais.available()) {
					throw new IOException("invalid segment length: " + seglen);
				}

				switch (segid) {
				case 150:
					// Handle bitmap data.
					// A 12-byte segment header, of which bytes 8-9 hold the
					// number of scanlines and bytes 10-11 the data length,
					// is followed by the compressed bitmap data.
					byte[] bitmapSegment = new byte[12];
					bais.read(bitmapSegment, 0, 12);
					int toRead;
					int lines;
					int datalen;
					lines = ((bitmapSegment[9] & 0xff) << 8)
							| (bitmapSegment[8] & 0xff);
					datalen = ((bitmapSegment[11] & 0xff) << 8)
							| (bitmapSegment[10] & 0xff);
					
					if (DEBUG) {
						image.log(Base.LOG_DEBUG,
						"-- lines: " + lines
						+ ", data: " + datalen);
					}
					// The compressed size excludes both the 6-byte segment header and the 12-byte
					// bitmap header, e.g. seglen 530 leaves 512 bytes; lines and datalen are only
					// logged. A seglen under 18 makes the array size negative, and the load
					// returns null.
					toRead = seglen - bitmapSegment.length - segmentHeader.length;
					byte[] compressed = new byte[toRead];
					bais.read(compressed, 0, toRead);
					// Concatenation lets one packet stream span several bitmap segments.
					if (data == null) {
						data = compressed;
					}
					else {
						byte[] joined = new byte[data.length + compressed.length];
						System.arraycopy(data, 0, joined, 0, data.length);
						System.arraycopy(compressed, 0, joined, data.length,
								compressed.length);
						data = joined;
					}
					break;
								
				case 151:
					// COLOURMAP (RGB triplets)
					clut = new byte[seglen - segmentHeader.length];
					bais.read(clut, 0, clut.length);
					break;
				case 152:
					// PATTERNS
					patts = new byte[seglen - segmentHeader.length];
					bais.read(patts, 0, patts.length);
					break;
				default:
					// Segments with any other id are skipped by their body length.
					bais.skip(seglen - segmentHeader.length);
				}
			}
		
			// This test runs only after all segments are read, so the switch below only ever sees
			// bpp 8 with the compression flag set.
			if (nbhdr.bpp != 8 || (nbhdr.flags & 0x1) == 0) {
				image.log(Base.LOG_DEBUG, "-- ERROR: unsupported pixel format.");
				return null;
			}
			// pos[0]: index of the next pixel, pos[1]: column in the scanline
			int[] pos = new int [] {0, 0};
			switch (nbhdr.bpp) {
			case 8:
				for (int n = 0; n < data.length; n++) {
					try {
						if ((nbhdr.flags & 0x1) != 0) {
							// the two upper bits select the packet type,
							// the six lower bits hold a count
							int packetType = (0xff & data[n]) >> 6;
							int count = 0x3f & data[n];
							int clutIdx;
							int runLen;
							switch (packetType) {
							// Each following byte indexes clut, whose color i sits at
							// clut[i*3..i*3+2], e.g. index 2 reads bytes 6..8. Reaching the end of
							// a row resets the column and stops the loop early.
							case 0:
								// count literal color indices follow
								for (int k = 0; k < count; k++) {
									clutIdx = 0xff & data[n + 1];
									n++;
									scanlines[pos[0]++] = ((0xff & clut[clutIdx * 3]) << 16) // red
											+ ((0xff & clut[clutIdx * 3 + 1]) << 8) // green
											+ (0xff & clut[clutIdx * 3 + 2]); // blue
									pos[1]++;
									if (pos[1] == nbhdr.width) {
										pos[1] = 0;
										break;
									}
								}
								break;
							// The first byte's count supplies the high bits of a 14-bit run
							// length, the next byte its low byte, and the third byte a pattern
							// number scaled by 24; only 8 bytes from that offset are read, as clut
							// indices. E.g. 0x41 0x02 0x03 gives run 258 at offset 72.
							case 1: {
								// repeat the 8 pixels of a pattern runLen times
								runLen = (count << 8) + (0xff & data[n + 1]);
								int pattOffset = (0xff & data[n + 2]) * 24;
								n += 2;
								boolean lineDone = false;
								for (int r = 0; r < runLen; r++) {
									for (int k = 0; k < 8; k++) {
										int pattIdx = 0xff & patts[pattOffset + k];
										scanlines[pos[0]++] = ((0xff & clut[pattIdx * 3]) << 16)
												+ ((0xff & clut[pattIdx * 3 + 1]) << 8)
												+ (0xff & clut[pattIdx * 3 + 2]);
										pos[1]++;
										if (pos[1] == nbhdr.width) {
											pos[1] = 0;
											lineDone = true;
											break;
										}
									}
									if (lineDone) {
										break;
									}
								}
								break;
							}
							// Uses the same 14-bit run length as type 1, but the third byte is a
							// single clut index, e.g. 0x80 0x10 0x05 paints 16 pixels of color 5.
							case 2: {
								// repeat one color runLen times
								runLen = (count << 8) + (0xff & data[n + 1]);
								clutIdx = 0xff & data[n + 2];
								n += 2;
								int rgb = ((0xff & clut[clutIdx * 3]) << 16)
										+ ((0xff & clut[clutIdx * 3 + 1]) << 8) + (0xff & clut[clutIdx * 3 + 2]);
								for (int r = 0; r < runLen; r++) {
									scanlines[pos[0]++] = rgb;
									pos[1]++;
									if (pos[1] == nbhdr.width) {
										pos[1] = 0;
										break;
									}
								}
								break;
							}
							// A two-byte packet: it repeats the color of the next byte count
							// times, so at most 63 pixels.
							case 3: {
								// repeat one color count times
								clutIdx = 0xff & data[n + 1];
								n++;
								int rgb = ((0xff & clut[clutIdx * 3]) << 16)
										+ ((0xff & clut[clutIdx * 3 + 1]) << 8) + (0xff & clut[clutIdx * 3 + 2]);
								for (int r = 0; r < count; r++) {
									scanlines[pos[0]++] = rgb;
									pos[1]++;
									if (pos[1] == nbhdr.width) {
										pos[1] = 0;
										break;
									}
								}
								break;
							}
							default:
								break;
							}
						}
					} catch (Exception e) {
						// The exception is logged here and then rethrown, so the outer catch turns
						// it into a null result.
						image.log(Base.LOG_DEBUG, e.getMessage());
						throw e;
					}
				}
				break;
			default:
				break;
			}

			BufferedImage bitmap =
				new BufferedImage(nbhdr.width, nbhdr.height,
						BufferedImage.TYPE_INT_RGB);

			try {
				// With scansize equal to width, setRGB takes scanlines row by row; a failure here
				// is only printed, and the image is still returned.
				bitmap.setRGB(0,0, nbhdr.width, nbhdr.height, scanlines, 0, nbhdr.width);
			} catch (Exception e) {
				e.printStackTrace();
			}

	    bais.close();
    	return bitmap;
	    }
	    catch (Exception e) {
	    	image.log(Base.LOG_DEBUG,
      			"Caught exception in loadNotesBitmap(): "
      			+ e.getMessage() + " (" + imgName + ")");
      	return null;
	    }
	}

	/**
	 * PixelGrabber copies the top-left width x height rectangle of img into a new array with row
	 * stride width, in the default ARGB model. If the grab is interrupted, the stack trace is
	 * printed and the array is returned anyway.
	 */
	public static int[] getPixels(Image img, int width, int height){
		int[] pixels = new int[width * height];
		PixelGrabber pixelGrabber = new PixelGrabber(
				img,
				0,
				0,
				width,
				height,
				pixels,
				0,
				width);
		try {
			pixelGrabber.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return pixels;
	}
}
