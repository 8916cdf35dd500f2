/*
 * Parses one TIFF image file directory from a ByteArrayInput into TiffField entries and a
 * tag-to-index table. The constructors check the byte-order mark and set bigEndian, which every
 * read helper consults. They then follow the chain of directory offsets to the requested
 * directory, call readDirectory there, and restore the stream's previous position. readDirectory
 * decodes each 12-byte entry by its type, following an offset when the values don't fit in four
 * bytes, and records the offset of the next directory. Accessors look entries up by tag, and the
 * static countIfds walks the same chain without building any fields.
 */
package com.melvatro.cache.img;

import com.melvatro.util.ByteArrayInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * This class represents an Image File Directory (IFD) from a TIFF stream.
 * <p>
 *
 * An individual IFD consists of a 2-byte count of the number of directory
 * entries (i.e. fields), followed by a sequence of 12-byte field entries,
 * followed by a 4-byte offset of the next IFD (or 0 if none).
 */
public class TiffDirectory
implements Serializable
{

  /** the number of entries in this IFD */
  int entryCount;

  /** entries in this IFD */
  TiffField[] entries;

  /** maps a tag to the index of its entry */
  Hashtable tagIndex = new Hashtable();

  /**
   * Offset where this directory begins; readDirectory overwrites it with the stream position where
   * the directory was read.
   */
  long position = 8;
  /**
   * Offset of the following directory, or 0 when it couldn't be read.
   */
  long nextIfdOffset = 0;

  /**
   * Leaves entries null and bigEndian false; only the stream constructors populate the directory.
   */
  TiffDirectory() {
  }

  private static boolean isValidByteOrder(int order)
  {
    // The two marks are the TIFF byte-order values, "II" for little-endian and "MM" for
    // big-endian. Each is a pair of equal bytes, so it reads the same in either order.
    return (order == 0x4949 || order == 0x4d4d);
  }

  /**
   * creates a directory structure reading from stream.
   * This constructor assumes data is packaged as a TIFF file. <p>
   * readDirectory() is called to populate directory
   */
  public TiffDirectory(ByteArrayInput str, int dirNum)
    throws IOException
  {
    // The caller's position is saved and restored at the end, so building a directory doesn't move
    // the shared stream.
    long savedPos = str.getPosition();
    str.seek(0);

    // Structure of Tiff here:
    // first two bytes: Endianness of file (INTEL or MOTOROLA)
    // second word: TIFF tag
    // long word: offset of first directory

    int endianness = str.readUnsignedShort();
    // The mark is read before bigEndian is known; this works only because the two marks are
    // symmetric.
    if (!isValidByteOrder(endianness))
      throw new IllegalArgumentException
        ("Bad endianness tag (not 0x4949 or 0x4d4d).");

    // Read endianness flag
    // endianness: is data big or little endian?
    this.bigEndian = (endianness == 0x4d4d);
    // From here on, every read honours the byte order chosen on the line above.
    int magic = readUShortValue(str);
    if (magic != 42)
      throw new IllegalArgumentException
        ("Bad magic number, should be 42.");

    // Header bytes 4..7 hold the offset of the first directory.
    long offset = readLongValue(str);

    // Each skipped directory is a 2-byte count, 12 bytes per entry, and a 4-byte next offset; a
    // directory with 10 entries means skipping 120 bytes after the count. An offset of 0 ends the
    // chain before dirNum is reached.
    for (int i = 0; i < dirNum; i++) {
      if (offset == 0)
        throw new IllegalArgumentException
          ("Directory number too large.");
      str.seek(offset);
      /**
       * header is short: entry count
       * then each entry is 12 bytes
       * then next IFD is 4 bytes long, an offset to next directory
       * or 0 if none
       */
      str.skipBytes(12 * readUShortValue(str));
      offset = readLongValue(str);
    }
    str.seek(offset);
    readDirectory(str);

    str.seek(savedPos);
  }

	/**
	 * Unlike the other constructor, this one does not check the magic number, and the directory
	 * chain starts at the given offset rather than the one in the header.
	 */
	public TiffDirectory(final ByteArrayInput str, final long _offset, final int dirNum)
    throws IOException
  {
    final long savedPos = str.getPosition();
		long offset=_offset;
    str.seek(0);

    /**
     * first two bytes: Endianness of file (INTEL or MOTOROLA)
     * second word: TIFF tag
     * long word: offset of first directory
     */

    final int endianness = str.readUnsignedShort();
    if (!isValidByteOrder(endianness))
      throw new IllegalArgumentException
        ("Bad endianness tag (not 0x4949 or 0x4d4d).");

    /* Read endianness flag */
    this.bigEndian = (endianness == 0x4d4d);
    str.seek(offset);
    // Each step reads the entry count at offset, then jumps to offset + 2 + 12*count to reach the
    // next link; from offset 1000 with 5 entries, the link sits at 1062.
    for (int i = 0; i < dirNum; i++) {
      /**
       * header is short: entry count
       * then each entry is 12 bytes
       * then next IFD is 4 bytes long, an offset to next directory
       * or 0 if none
       */
			str.seek(offset+2+12*readUShortValue(str));
      offset = readLongValue(str);
      str.seek(offset);
    }
    readDirectory(str);
    str.seek(savedPos);
  }

  private void readDirectory(final ByteArrayInput str)
    throws IOException
  {

  	int j;

    long pointer = 0;
		// Bytes remaining in the input serve as the bound for entry offsets and for the entry
		// loop.
		final long fileLength=str.remaining();
    position = str.getPosition();
    entryCount = readUShortValue(str);
    entries = new TiffField[entryCount];
    // The loop also stops early if the position of the next entry passes fileLength.
    for (int dirEntry = 0; dirEntry < entryCount && pointer < fileLength; dirEntry++) {
      int goodEntry = 1;
      final int tag = readUShortValue(str);
      final int type = readUShortValue(str);
      int numValues = (int) readLongValue(str);

      /**
       * position of the next entry, past the 4-byte value or offset field
       */
			pointer = str.getPosition() + 4;

      // pointer marks the next entry before any out-of-line values are read, and the seek at the
      // end of each pass resumes there. Values longer than four bytes live at an offset: 3 SHORTs
      // (6 bytes) do, while 2 SHORTs (4 bytes) sit inline. A type beyond TYPE_SIZES, or an offset
      // past fileLength, marks the entry bad; it gets no index mapping and stays null in entries.
      try {
        // values larger than four bytes are stored at an offset
        if (numValues * TYPE_SIZES[type] > 4) {
          final long offset = readLongValue(str);
          if (offset < fileLength)
            str.seek(offset);
          else
            goodEntry = 0;
        }
      } catch (final ArrayIndexOutOfBoundsException airex) {goodEntry = 0;}

      if (goodEntry != 0) {

        // A repeated tag replaces the earlier mapping, so lookups return the last such entry.
        tagIndex.put(new Integer(tag), new Integer(dirEntry));

				Object value = null;
        
				switch (type) {

        case TiffField.BYTE:
        case TiffField.ASCII:
        case TiffField.SBYTE:
        case TiffField.UNDEFINED:
          {
						final byte[] o = new byte[numValues];
            str.readFully(o, 0, numValues);
            // ASCII data is split at NUL bytes, and each string keeps its terminator: "ab\0cd\0"
            // yields "ab\0" and "cd\0". A final piece without a NUL is still added, and numValues
            // becomes the number of strings.
            if (type == TiffField.ASCII) {
              int i = 0;
              int start = 0;
              final ArrayList list = new ArrayList();
              while (i < numValues) {
                while (i < numValues && o[i++] != 0);
                list.add(new String(o, start, i - start));
                start = i;
              }
              numValues = list.size();
              final String[] tmpStr = new String[numValues];
              for (i = 0; i < numValues; i++)
                tmpStr[i] = (String) list.get(i);
              value = tmpStr;
            } else { // BYTE, SBYTE, UNDEFINED
              value = o;
            }
						break;
          }

        // SHORT values are unsigned 16-bit, and char is Java's unsigned 16-bit type.
        case TiffField.SHORT:
          value = new char[numValues];
          for (j = 0; j < numValues; j++)
            ((char[]) value)[j] = (char) readUShortValue(str);
          break;

        // LONG values are unsigned 32-bit, so they are widened into long.
        case TiffField.LONG:
          value = new long[numValues];
          for (j = 0; j < numValues; j++)
            ((long[]) value)[j] = readLongValue(str);
          break;

        // Each rational is a numerator, denominator pair.
        case TiffField.RATIONAL:
          value = new long[numValues][2];
          for (j = 0; j < numValues; j++) {
            ((long[][]) value)[j][0]
              = readLongValue(str);
            ((long[][]) value)[j][1]
              = readLongValue(str);
          }
          break;

        case TiffField.SSHORT:
          value = new short[numValues];
          for (j = 0; j < numValues; j++)
            ((short[]) value)[j] = readShortValue(str);
          break;

        case TiffField.SLONG:
          value = new int[numValues];
          for (j = 0; j < numValues; j++)
            ((int[]) value)[j] = readIntValue(str);
          break;

        case TiffField.SRATIONAL:
          value = new int[numValues][2];
          for (j = 0; j < numValues; j++) {
            ((int[][]) value)[j][0]
              = readIntValue(str);
            ((int[][]) value)[j][1]
              = readIntValue(str);
          }
          break;

        case TiffField.FLOAT:
          value = new float[numValues];
          for (j = 0; j < numValues; j++)
              ((float[]) value)[j] = readFloatValue(str);
          break;

        case TiffField.DOUBLE:
          value = new double[numValues];
          for (j = 0; j < numValues; j++)
              ((double[]) value)[j] = readDoubleValue(str);
          break;

        // Type 0 passes the size check with size 0 and lands here, producing a field with a null
        // value.
        default:
          break;
        }

        entries[dirEntry] = new TiffField(tag, type, numValues, value);

      }

      str.seek(pointer);
    }


    // When the loop reads every entry, the last seek leaves the stream on the 4-byte
    // next-directory offset. Any read failure records 0, which callers treat as the end of the
    // chain.
    try		{
			nextIfdOffset = readLongValue(str);
		}
		catch (final Exception e) { nextIfdOffset=0L; }

  }

  /**
   * Returns the number of entries in the directory.
   */
  public int getEntryCount() {
    return this.entryCount;
  }

  /**
   * Return the entry with the given tag.
   * @param tag of entry
   * @return entry (null if there is no entry with this tag)
   */
  public TiffField getEntry(final int tag)
  {
    // Returns null both for tags that never appeared and for entries rejected as bad.
    final Integer index = (Integer) tagIndex.get(new Integer(tag));
    if (index == null)
      return null;
    return this.entries[index.intValue()];
  }

  /**
   * Checks whether a tag is present.
   */
  public boolean hasTag(final int tag)
  {
    return tagIndex.containsKey(new Integer(tag));
  }

  /**
   * Return array of tags included in this directory.
   */
  public int[] getTags()
  {
    // Tags come back in the Hashtable's enumeration order, not in file order.
    final int[] tags = new int[tagIndex.size()];
    final Enumeration keys = tagIndex.keys();
    int i = 0;
    while (keys.hasMoreElements())
      tags[i++] = ((Integer)keys.nextElement()).intValue();
    return tags;
  }
  
  public TiffField[] getEntries() {
    return this.entries;
  }

  /**
   * Convenience method; gets i'th value of numeric entry
   * whose tag = tag argument
   * @param tag tag of entry to return value for
   * @return i'th value for entry as <code>byte</code>
   */
  public byte getByte(final int tag, final int i) {
    // The tag must be present; for an absent tag the index is null, and unboxing it throws
    // NullPointerException. The other typed getters follow the same rule.
    final Integer index = (Integer) tagIndex.get(new Integer(tag));
    return this.entries[index.intValue()].getBytes()[i];
  }

  /**
   * convenience method gets first byte of entry with above tag
   */
  public byte getByte(final int tag) {
    return getByte (tag, 0);
  }

  public long getLong(final int tag, final int i) {
    final Integer index = (Integer) tagIndex.get(new Integer(tag));
    return this.entries[index.intValue()].getLongValue(i);
  }

  public long getLong(final int tag) {
    return getLong (tag, 0);
  }

  public float getFloat(final int tag, final int i) {
    final Integer index = (Integer) tagIndex.get(new Integer(tag));
    return this.entries[index.intValue()].getFloatValue(i);
  }

  public float getFloat(final int tag) {
    return getFloat(tag, 0);
  }
  
  public double getDouble(final int tag, final int i) {
    final Integer index = (Integer) tagIndex.get(new Integer(tag));
    return this.entries[index.intValue()].getDoubleValue(i);
  }

  public double getDouble(final int tag) {
    return getDouble(tag, 0);
  }

  /**
   * read short from current position in stream.
   */
  private short readShortValue(final ByteArrayInput str) throws IOException
  {
    // All instance readers pick big- or little-endian reads from bigEndian, so it must be set
    // before any of them run.
    if (this.bigEndian)
			return str.readShort();
    return str.readShortLE();
  }

  /**
   * read unsigned short from current position in stream.
   */
  private int readUShortValue(final ByteArrayInput str) throws IOException
  {
    if (this.bigEndian)
			return str.readUnsignedShort();
    return str.readUnsignedShortLE();
  }

  /**
   * read int from current position in stream.
   */
  private int readIntValue(final ByteArrayInput str) throws IOException
  {
    if (this.bigEndian)
			return str.readInt();
    return str.readIntLE();
  }

  /**
   * read unsigned 4-byte value as long from current position in stream.
   */
  private long readLongValue(final ByteArrayInput str) throws IOException
  {
    if (this.bigEndian)
			return str.readUnsignedInt();
    return str.readUnsignedIntLE();
  }

  /**
   * read floating as 4 bytes
   */
  private float readFloatValue(final ByteArrayInput str) throws IOException
  {
    if (this.bigEndian)
	  return str.readFloat();
    return str.readFloatLE();
  }

  /**
   * read double as 8 bytes
   */
  private double readDoubleValue(final ByteArrayInput str) throws IOException
  {
    if (this.bigEndian)
	  return str.readDouble();
    return str.readDoubleLE();
  }


  // Static readers used to count IFDs.

  /**
   * Read unsigned short.
   */
  private static int readUShort(final ByteArrayInput stream, final boolean bigEndian) throws IOException
  {
    // These static readers take the byte order as a parameter, so countIfds can use them without a
    // TiffDirectory instance.
    if (bigEndian)
			return stream.readUnsignedShort();
    return stream.readUnsignedShortLE();
  }

  /**
   * Read unsigned int.
   */
  private static long readUInt(final ByteArrayInput stream, final boolean bigEndian) throws IOException
  {
    if (bigEndian)
			return stream.readUnsignedInt();
    return stream.readUnsignedIntLE();
  }

  public static int countIfds(final ByteArrayInput stream) throws IOException
  {
    final long savedPos = stream.getPosition();
    stream.seek(0);

    final int endianness = stream.readUnsignedShort();
    if (!isValidByteOrder(endianness))
      throw new IllegalArgumentException
        ("Bad endianness tag (not 0x4949 or 0x4d4d).");

    final boolean bigEndian = (endianness == 0x4d4d);
    final int magic = readUShort(stream, bigEndian);
    if (magic != 42)
      throw new IllegalArgumentException
        ("Bad magic number, should be 42.");

    // Bytes 0..3 are the byte-order mark and the magic number, so the first directory offset is
    // read from byte 4.
    stream.seek(4);
    long offset = readUInt(stream, bigEndian);
    int numIfds = 0;
    final HashSet seen = new HashSet();
    // The seen set stops cycles: a chain 8 → 200 → 8 counts 2. A truncated directory ends the
    // count at the EOFException, but that directory has already been counted.
    while (offset != 0 && seen.add(new Long(offset))) {
      numIfds++;
      try {
        stream.seek(offset);
        stream.skipBytes(12 * readUShort(stream, bigEndian));
        offset = readUInt(stream, bigEndian);
      } catch (final EOFException e) {
        break;
      }
    }
    stream.seek(savedPos);
    return numIfds;
  }

  /**
   * We provide public accessors for useful fields of the TIFF header.
   */
  public boolean isBigEndian() {
    return this.bigEndian;
  }

  public long getPosition() {
    return this.position;
  }

  public long getNextIfdOffset() {
    return this.nextIfdOffset;
  }
  
  public static long[] getLongs(final TiffDirectory dir, final int tag) {
    final TiffField f = dir.getEntry(tag);
    if (f == null)
      return null;
    // LONG entries come back as stored; any other type is read through getChars as unsigned shorts
    // and widened to long.
    if (f.getType() == TiffField.LONG) 
    		return f.getLongs();
    final char[] tmp = f.getChars();
    final long[] longs = new long[tmp.length];
    for (int i = 0; i < tmp.length; i++)
      longs[i] = tmp[i];
    return longs;
  }

  private static final long serialVersionUID = -168636766193675380L;

  // --------------------- DATA ----------------------

  // Tag and value constants
  public static final int IMAGE_WIDTH    = 256;
  public static final int IMAGE_LENGTH   = 257;
  public static final int COMPRESSION    = 259;
  /**
   * These are values of the COMPRESSION tag, not tag numbers.
   */
  public static final int COMPRESSION_CCITT_T4 = 3;
  public static final int COMPRESSION_CCITT_T6 = 4;
  public static final int STRIP_OFFSETS  = 273;
  public static final int ROWS_PER_STRIP = 278;
  public static final int STRIP_BYTE_COUNTS = 279;
  public static final int TILE_WIDTH = 322;

  /** whether entries follow Intel (little endian) or Motorola (big)
   * endianness: is data big or little endian?  true, big endian; false,
   * little endian
   */
  boolean bigEndian;

  // Size in bytes of a single value, indexed by field type.
  private static final int[] TYPE_SIZES = {
    0, // non-existent
    1, 1, // BYTE, ASCII
    2, 4, // USHORT, ULONG
    8, // RATIONAL
    1, 1, // SBYTE, UNDEFINED
    2, 4, // SSHORT, SLONG
    8, // SRATIONAL
    4, 8 // FLOAT, DOUBLE
  };
  
}
