package com.melvatro.fonts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

  /**
   * WOFF to SFNT decoder.
   */
  class WoffDecoder {

      /**
       * One table directory entry. Tag, original length and checksum keep their raw big-endian
       * bytes so they go into the SFNT directory unchanged; outOffset is set while that directory
       * is written.
       */
      private static class WoffTableEntry {
          byte[] tag             = new byte[4];  // big endian
          long offset;
          long compLength;
          byte[] origLengthBytes = new byte[4];  // big endian
          long origLength;
          byte[] checksum        = new byte[4];  // big endian
          int outOffset;  // output offset
      }

      /**
       * First four bytes of every WOFF file, read big-endian.
       */
      private static final long WOFF_SIGNATURE = 0x774F4646L;

      /**
       * Decode WOFF to SFNT.
       * The byte array must be fully in memory.
       *
       * @throws FontException to indicate malformed file
       */
      public static byte[] decode(byte[] woff) throws FontException {
          int woffOffset = 0;
          int sfntOffset = 0;
          // the WOFF header takes 44 bytes
          if (woff.length < 44) throw new FontException();
          // WOFF Header
          // UInt32 identifier --------------------------------------------------------------------
          long signature = readUInt32(woff, woffOffset);
          woffOffset += 4;
          if (signature != WOFF_SIGNATURE) throw new FontException();
          // UInt32 flavor ------------------------------------------------------------------------
          byte[] flavor = new byte[4];
          System.arraycopy(woff, woffOffset, flavor, 0, 4);
          woffOffset += 4;
          // UInt32 length ------------------------------------------------------------------------
          long length = readUInt32(woff, woffOffset);
          woffOffset += 4;
          // The declared length must equal the whole array, so truncated or trailing data is
          // rejected.
          if (length != woff.length) throw new FontException();
          // UInt16 numTables ---------------------------------------------------------------------
          byte[] numTablesBytes  = new byte[2];  // big endian
          // Kept as raw bytes to be copied verbatim into the SFNT header.
          System.arraycopy(woff, woffOffset, numTablesBytes, 0, 2);
          woffOffset += 2;
          // UInt16 _reserved ---------------------------------------------------------------------
          int _reserved = readUInt16(woff, woffOffset);
          woffOffset += 2;
          // The reserved field must be zero.
          if (_reserved != 0) throw new FontException();
          // UInt32 totalSfntSize -----------------------------------------------------------------
          long totalSfntSize = readUInt32(woff, woffOffset);
          woffOffset += 4;
          // UInt16 majorVersion, minorVersion ----------------------------------------------------
          woffOffset += 2;
          woffOffset += 2;
          // UInt32 metaOffset, uint32 metaLength, uint32 metaOrigLength --------------------------
          woffOffset += 4;
          woffOffset += 4;
          woffOffset += 4;
          // UInt32 privOffset, uint32 privLength -------------------------------------------------
          woffOffset += 4;
          woffOffset += 4;
          // uint16 searchRange,entrySelector,rangeShift ------------------------------------------
          int numTables      = -1;
          int power          = -1;
          int searchRange    = -1;
          int entrySelector  = -1;
          int rangeShift     = -1;
          numTables = readUInt16(numTablesBytes, 0);
          for (int i = 0; i < 17; i++) {  // ceil log2(65536)
              power = (int) Math.pow(2, i);
              if (power * 2 > numTables) {
                  searchRange    = power * 16;
                  entrySelector  = i;
                  break;
              }
          }
          if (entrySelector < 0) throw new FontException();
          rangeShift = numTables * 16 - searchRange;
          // init WOFF table entries --------------------------------------------------------------
          List<WoffTableEntry> entries = new ArrayList<>(numTables);
          for (int ii = 0; ii < numTables; ii++) {
              WoffTableEntry entry = new WoffTableEntry();
              // UInt32 tag ------------------------------------------------------------------------
              System.arraycopy(woff, woffOffset, entry.tag, 0, 4);
              woffOffset += 4;
              // UInt32 offset ---------------------------------------------------------------------
              entry.offset = readUInt32(woff, woffOffset);
              woffOffset += 4;
              // Table data must start on a 4-byte boundary.
              if (entry.offset % 4 != 0) throw new FontException();
              // UInt32 compLength -----------------------------------------------------------------
              entry.compLength = readUInt32(woff, woffOffset);
              woffOffset += 4;
              // UInt32 origLength -----------------------------------------------------------------
              System.arraycopy(woff, woffOffset, entry.origLengthBytes, 0, 4);
              entry.origLength = readUInt32(entry.origLengthBytes, 0);
              woffOffset += 4;
              // UInt32 origChecksum ---------------------------------------------------------------
              System.arraycopy(woff, woffOffset, entry.checksum, 0, 4);
              woffOffset += 4;
              //
              entries.add(entry);
          }
          // Check table directory against the input and the declared SFNT size ------------------
          long expectedSfntSize = 12 + 16L * numTables;
          // SFNT size is the 12-byte header, 16 bytes per directory entry, and each table padded
          // to 4 bytes: tables of 10 and 8 bytes give 12 + 32 + 12 + 8 = 64. Sums are long, so
          // 32-bit fields cannot overflow.
          for (WoffTableEntry entry : entries) {
              if (entry.compLength > entry.origLength) throw new FontException();
              if (entry.offset + entry.compLength > woff.length) throw new FontException();
              expectedSfntSize += (entry.origLength + 3) & ~3L;
          }
          // Checked before allocating, so a size that disagrees with the directory or exceeds an
          // int array never reaches new byte[]. This also keeps the int casts of lengths below in
          // range.
          if (expectedSfntSize != totalSfntSize || totalSfntSize > Integer.MAX_VALUE) throw new FontException();
          // Init SFNT Output
          byte[] ttf = new byte[(int)totalSfntSize];
          // SFNT header
          // uint32 sfnt version ------------------------------------------------------------------
          System.arraycopy(flavor, 0, ttf, sfntOffset, 4);
          sfntOffset += 4;
          // uint16 numTables ---------------------------------------------------------------------
          System.arraycopy(numTablesBytes, 0, ttf, sfntOffset, 2);
          sfntOffset += 2;
          ttf[sfntOffset++] = (byte)(searchRange >> 8);
          ttf[sfntOffset++] = (byte)(searchRange);
          ttf[sfntOffset++] = (byte)(entrySelector >> 8);
          ttf[sfntOffset++] = (byte)(entrySelector);
          ttf[sfntOffset++] = (byte)(rangeShift >> 8);
          ttf[sfntOffset++] = (byte)(rangeShift);
          // init dynamic offset ------------------------------------------------------------------
          int nextTableOffset = sfntOffset + 16 * numTables;
          // Start filling out sfnt table
          for (WoffTableEntry entry : entries) {
              System.arraycopy(entry.tag, 0, ttf, sfntOffset, 4);
              sfntOffset += 4;
              System.arraycopy(entry.checksum, 0, ttf, sfntOffset, 4);
              sfntOffset += 4;
              // Offsets are written big-endian; table data begins right after the directory, at 12
              // + 16 * numTables.
              ttf[sfntOffset++] = (byte)(nextTableOffset >> 24);
              ttf[sfntOffset++] = (byte)(nextTableOffset >> 16);
              ttf[sfntOffset++] = (byte)(nextTableOffset >> 8);
              ttf[sfntOffset++] = (byte)(nextTableOffset);
              System.arraycopy(entry.origLengthBytes, 0, ttf, sfntOffset, 4);
              sfntOffset += 4;
              entry.outOffset = nextTableOffset;  // Store for later
              nextTableOffset += (int)entry.origLength;
              // 4‐byte aligned
              if (nextTableOffset % 4 != 0) {
                  // A table at 60 with length 10 ends at 70, so the next starts at 72; padding
                  // bytes stay zero from the array allocation.
                  nextTableOffset += (4 - (nextTableOffset % 4));
              }

          }
          //
          if (nextTableOffset != totalSfntSize) throw new FontException();
          // Decompress SFNT and fill values ------------------------------------------------------
          for (WoffTableEntry entry : entries) {
              // Decompress tables
              // Store to separate arr, to re-use for uncompressed
              byte[] rawBuffer = new byte[(int)entry.compLength];
              // Offset and length were checked against the input above, so this copy stays within
              // woff.
              System.arraycopy(woff, (int)entry.offset, rawBuffer, 0, (int)entry.compLength);
              //
              if (entry.compLength > entry.origLength) throw new FontException();
              // Equal lengths mean the table is stored uncompressed; otherwise it is zlib data
              // inflated to exactly origLength.
              if (entry.compLength != entry.origLength) {
                  // InputStream from buffer
                  ByteArrayInputStream bi = new ByteArrayInputStream(rawBuffer);
                  // InputStream inflate
                  InflaterInputStream inflater = new InflaterInputStream(bi);
                  // byte[] store of decompresed
                  rawBuffer = new byte[(int)entry.origLength];
                  // byte array index
                  int offset = 0;
                  // bytes to be read on loop iteration
                  int left   = (int)entry.origLength;
                  while((left - offset) > 0 ) {
                      try {
                          // read may return fewer bytes than asked, so the loop runs until
                          // origLength bytes are filled; end of stream before that means truncated
                          // data.
                          int result = inflater.read(rawBuffer, offset, left - offset);
                          if (result < 0) {
                              // This is truncated data scenario. Something is wrong.
                              throw new FontException();
                          } else {
                              offset += result;
                          }
                      } catch(IOException ex) {
                          throw new FontException();
                      }
                  }
                  // counter check
                  try {
                      // Any further byte means the data inflates past origLength, which is
                      // rejected.
                      int result = inflater.read();
                      if (result >= 0) {
                          // The InflaterInputStream have more bytes to decompress.
                          // We should have reached end of stream already.
                          throw new FontException();
                      }
                  } catch(IOException ex) {
                    throw new FontException();
                  }
              }
              // Each table lands at the offset recorded in its directory entry.
              System.arraycopy(rawBuffer, 0, ttf, entry.outOffset, (int)(entry.origLength));
          }
          return ttf;
      }

      /**
       * Reads signature.
       *
       * @return {@code true} if byte array starts with WOFF signature
       */
      public static boolean isWoff(byte[] data) {
          // Needs at least four bytes; shorter arrays throw ArrayIndexOutOfBoundsException.
          long signature = readUInt32(data, 0);
          return signature == WOFF_SIGNATURE;
      }

      private static long readUInt32(byte[] buffer, int offset) {
          // Big-endian. Masking with 0xFF stops sign extension, and the long keeps values of 2^31
          // and up positive.
          return ((buffer[offset    ] & 0xFFL) << 24) |
                 ((buffer[offset + 1] & 0xFFL) << 16) |
                 ((buffer[offset + 2] & 0xFFL) <<  8) |
                 ((buffer[offset + 3] & 0xFFL));
      }

      private static int readUInt16(byte[] buffer, int offset) {
          // Big-endian; the result is unsigned, 0 to 65535.
          return ((buffer[offset    ] & 0xFF) << 8) |
                 ((buffer[offset + 1] & 0xFF));
      }
  }
