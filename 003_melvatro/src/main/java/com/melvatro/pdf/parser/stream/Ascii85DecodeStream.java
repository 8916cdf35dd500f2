/*
 * Decodes ASCII base-85 text, as in the PDF ASCII85Decode filter, stacked on a parent ByteStream.
 * The constructor copies the parent's bytes and params. decode() first has the parent decode
 * itself, then turns each group of five characters into four bytes. If decoding fails, the
 * parent's decoded bytes are kept as the result. The decoded flag caches the outcome, so later
 * reads see the same array.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.PdfCharacters;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Ascii85DecodeStream extends ByteStream {
  public Ascii85DecodeStream(ByteStream parent) {
    this.parent = parent;
    // A parent with no data gets an empty array, so the window starts with length 0 instead of
    // failing on data.length.
    this.data = (parent.data == null)?(new byte[0]):parent.data;
    markPos = 0;
    position = 0;
    this.params = parent.params;
    this.length = data.length;
    this.end = markPos + length;
  }

  @Override
  public byte[] decode() {
    if(decoded) return data;
    if(parent != null) {
      this.data = parent.decode();
    }

    try {
      // If decodeBytes throws, data still holds the parent's output and the catch block sizes the
      // window to it.
      data = decodeBytes(data);
      length = data.length;
      end = markPos + length;
    } catch (Exception e) {
      length = data.length;
      end = markPos + length;
      e.printStackTrace();
    }
    decoded = true;

    return data;
  }

  /**
   * Reads groups of five non-whitespace characters until the "~>" end marker. A full group yields
   * four bytes; a final group of n characters yields n-1 bytes, and the loop stops after it.
   */
  private static void decodeAscii85(byte[] data, ByteArrayOutputStream os) throws Exception {
    int[] c = new int[5];

    int i = 0;
    int count;
    do {
      count = 0;
      while (count < 5) {
        int val = 0xFF & data[i++];
        while (PdfCharacters.isWhitespace(val))
          val = 0xFF & data[i++];
        c[count] = val;
        // A '~' must be followed, after optional whitespace, by '>'. The break leaves count at the
        // number of characters in the final partial group.
        if (c[count] == '~') {
          val = 0xFF & data[i++];
          while (PdfCharacters.isWhitespace(val))
            val = 0xFF & data[i++];
          if (val == '>')
            break;
          throw new Exception("Bad character in ASCII85Decode: not ~>");
        }
        if (c[count] < '!' || c[count] > 'u') {
          if (c[count] == 'z') {
            // 'z' stands for a whole group of four zero bytes
            if (count != 0)
              throw new Exception("Inappropriate 'z' in ASCII85Decode");
            Arrays.fill(c, 0);
            // A 'z' fills all five digits with 0, and setting count to 4 lets the ++ below close
            // the group, giving four zero bytes.
            count = 4;
          } else {
            throw new Exception("Bad character in ASCII85Decode.  offset: " + i + ", char: " + c[count] + "(" + (char)c[count] + ")");
          }
        } else {
          // Characters '!' to 'u' become digit values 0 to 84.
          c[count] -= '!';
        }
        ++count;
      }
      // Pads a short group with the top digit 84, so keeping only its leading bytes gives the
      // right values. Example: a final group of 3 characters becomes 5 digits and produces 2
      // bytes.
      for (int j = count; j < 5; j++) c[j] = 'u' - '!';
      // Converts a character count to a byte count: 5 gives 4 and a partial n gives n-1. The outer
      // loop continues only while groups are full.
      if (count > 0) count -= 1;

      // The sum can exceed the int range and wrap, but the shifts below still extract the correct
      // low 32 bits.
      int v = ((c[0] * 85 + c[1]) * 85 + c[2]) * 85 + c[3];
      v = v * 85 + c[4];

      for (int b = 0; b < count; b++) {
        // Writes v most significant byte first; a partial group keeps only its leading bytes.
        os.write((byte)((v >> (8 * (3 - b))) & 0xFF));
      }
    } while (count == 4);
  }

  private byte[] decodeBytes(byte[] data) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    decodeAscii85(data, os);
    return os.toByteArray();
  }
}
