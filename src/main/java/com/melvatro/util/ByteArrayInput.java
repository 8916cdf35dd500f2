/*
 * Reads big-endian primitives from an in-memory byte array through the DataInput contract, plus
 * little-endian variants. A cursor, position, walks the array. A single byte given to unread is
 * returned before the array continues, and it is dropped by seek or discardPushback. The field
 * offset shifts the origin: seek, getPosition, remaining and skipBytes work relative to it, while
 * the read methods compare position with the full array length. All multi-byte readers are built
 * on read(), so a pending pushed-back byte becomes their first byte.
 */
package com.melvatro.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArrayInput implements DataInput
{
   /**
    * Backing array, wrapped as given and shared with any instance built from this one.
    */
   byte[] buffer;
   /**
    * Absolute index of the next array byte, offset included.
    */
   int position;
   byte pushedBackByte;
   boolean hasPushedBack = false;
   /**
    * Origin for seek, getPosition and remaining; the constructor taking a byte array leaves it at
    * 0.
    */
   private int offset = 0;
   
   boolean shared;

   public ByteArrayInput(byte[] data)
   {
      buffer = data;
   }
   
   /**
    * Shares the source's array, offset and shared flag, but not its cursor or pushed-back byte;
    * this instance's position field starts at zero.
    */
   public ByteArrayInput(ByteArrayInput bytes)
   {
      buffer = bytes.buffer;
      offset = bytes.offset;
      shared = bytes.shared;
   }

   /**
    * Only one byte is held, so a second unread before a read replaces the first.
    */
   public void unread(byte b)
   {
      pushedBackByte = b;
      hasPushedBack = true;
   }

   public int read() throws IOException
   {
      if(hasPushedBack)
      {
         hasPushedBack = false;
         // Masking maps a signed byte such as (byte)0xF0, which is -16, to 240, keeping -1 free as
         // the end marker.
         return pushedBackByte & 0xFF;
      }

      if(position >= buffer.length) return -1;

      return buffer[position++] & 0xFF;
   }

   /**
    * Copies the pushed-back byte first, then array bytes from position, and returns the total. It
    * returns -1 only when nothing at all could be copied.
    */
   public int read(byte[] data, int off, int len) throws IOException
   {
      if(len == 0) return 0;

      int baseLen = 0;

      if(hasPushedBack)
      {
         hasPushedBack = false;
         if(len == 1)
         {
            data[off] = pushedBackByte;
            return 1;
         }

         data[off++] = pushedBackByte;
         len--;
         baseLen = 1;
      }

      // At the end of the buffer this returns -1 unless the pushed-back byte was already copied.
      if(position >= buffer.length) return baseLen > 0 ? baseLen : -1;

      // Clips to what is left: with a 10-byte array, position 8 and len 5, only 2 bytes are
      // copied; with a pushed-back byte as well, the result is 3.
      if(position + len > buffer.length) len = buffer.length - position;
      System.arraycopy(buffer, position, data, off, len);

      position += len;

      return len + baseLen;
   }

   public int read(byte[] data) throws IOException
   {
      return read(data, 0, data.length);
   }

   public void readFully(byte[] data) throws IOException
   {
      readFully(data, 0, data.length);
   }

   /**
    * Loops because read may return fewer bytes than asked, and throws EOFException once it returns
    * -1. With len 0 the loop runs once, read returns 0, and the loop ends.
    */
   public void readFully(byte[] data, int off, int len) throws IOException
   {
      int count = 0;

      do
      {
         int nread = read(data, off + count, len - count);

         if(nread < 0) throw new EOFException();

         count += nread;
      }
      while(count < len);
   }

   public long skip(long c) throws IOException
   {
      return skipBytes((int)c);
   }

   /**
    * Counts a pending pushed-back byte as one skipped byte, then moves in offset-relative terms,
    * clamped to remaining(). Example: relative position 4, remaining 10, c 20 gives a target of 10
    * and returns 6.
    */
   public int skipBytes(int c) throws IOException
   {
      if(c <= 0) return 0;

      int res = 0;

      if(hasPushedBack)
      {
         hasPushedBack = false;
         if(c == 1) return 1;

         c--;
         res = 1;
      }

      int pos = getPosition();
      int avl = remaining();
      int target = pos + c;

      if(target > avl) target = avl;

      seek(target);

      return target - pos + res;
   }

   public void rewind() throws IOException
   {
      // Moves back to the offset origin, not to array index 0.
      seek(0);
   }

   /**
    * Empty hook that getPosition calls first; a subclass may override it.
    */
   protected void beforePosition() throws IOException
   {
   }

   public boolean markSupported()
   {
      return true;
   }

   public void discardPushback() throws IOException
   {
      hasPushedBack = false;
   }

   /**
    * Measured from the origin, not from the cursor, so it stays the same as reading advances.
    */
   public int remaining() throws IOException
   {
      return buffer.length - offset;
   }

   public void seek(int pos) throws IOException
   {
      // The pending pushed-back byte is cleared because it belonged to the old location.
      position = pos + offset;
      hasPushedBack = false;
   }

   public void seek(long pos) throws IOException
   {
      seek((int)pos);
   }

   public int getPosition() throws IOException
   {
      beforePosition();

      // Counts a pending pushed-back byte as unread. Example: offset 4, position 10 and a byte
      // pushed back report 5.
      return position - (hasPushedBack ? 1 : 0) - offset;
   }

   public boolean readBoolean() throws IOException
   {
      int ch = read();
      if( ch < 0) throw new EOFException();
      return( ch != 0);
   }

   public byte readByte() throws IOException
   {
      int ch = read();
      if(ch < 0) throw new EOFException();
      return (byte)(ch);
   }

   public int readUnsignedByte() throws IOException
   {
      int ch = read();
      if(ch < 0) throw new EOFException();
      return ch;
   }

   public short readShort() throws IOException
   {
      int ch1 = read();
      int ch2 = read();

      // A byte from read() lies in 0..255, so the OR is negative only when one of them is -1.
      if((ch1 | ch2) < 0) throw new EOFException();

      // Big-endian: bytes 0x12 then 0x34 give 0x1234.
      return (short)((ch1 << 8) + (ch2 << 0));
   }

   public final short readShortLE() throws IOException
   {
      int ch1 = read();
      int ch2 = read();

      if((ch1 | ch2) < 0) throw new EOFException();
      // Little-endian: bytes 0x12 then 0x34 give 0x3412.
      return (short)((ch2 << 8) + (ch1 << 0));
   }

   public int readUnsignedShort() throws IOException
   {
      int ch1 = read();
      int ch2 = read();

      if((ch1 | ch2) < 0) throw new EOFException();

      return (ch1 << 8) + (ch2 << 0);
   }

   public final int readUnsignedShortLE() throws IOException
   {
      int ch1 = read();
      int ch2 = read();

      if((ch1 | ch2) < 0) throw new EOFException();

      return (ch2 << 8) + (ch1 << 0);
   }

   public char readChar() throws IOException
   {
      int ch1 = read();
      int ch2 = read();

      if((ch1 | ch2) < 0) throw new EOFException();

      return (char)((ch1 << 8) + (ch2 << 0));
   }

   public final char readCharLE() throws IOException
   {
      int ch1 = read();
      int ch2 = read();

      if((ch1 | ch2) < 0) throw new EOFException();

      return (char)((ch2 << 8) + (ch1 << 0));
   }

   public int readInt() throws IOException
   {
      int ch1 = read();
      int ch2 = read();
      int ch3 = read();
      int ch4 = read();

      if((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();

      return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
   }

   public final int readIntLE() throws IOException
   {
      int ch1 = read();
      int ch2 = read();
      int ch3 = read();
      int ch4 = read();

      if((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();

      return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
   }

   public final long readUnsignedInt() throws IOException
   {
      // Reads into longs so the top byte does not set the int sign bit: 0xFF,0,0,0 gives
      // 4278190080.
      long ch1 = read();
      long ch2 = read();
      long ch3 = read();
      long ch4 = read();

      if((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();

      return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
   }

   public final long readUnsignedIntLE() throws IOException
   {
      long ch1 = read();
      long ch2 = read();
      long ch3 = read();
      long ch4 = read();

      if((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();

      return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
   }

   public long readLong() throws IOException
   {
      // Java evaluates left to right, so the first int becomes the high half. The mask stops a
      // negative low int from changing the high half.
      return ((long)readInt() << 32) + (readInt() & 0xFFFFFFFFL);
   }

   public final long readLongLE() throws IOException
   {
      int i1 = readIntLE();
      int i2 = readIntLE();

      // In little-endian order the first int read is the low half.
      return ((long)i2 << 32) + (i1 & 0xFFFFFFFFL);
   }

   public float readFloat() throws IOException
   {
      return Float.intBitsToFloat(readInt());
   }

   public final float readFloatLE() throws IOException
   {
      return Float.intBitsToFloat(readIntLE());
   }

   public double readDouble() throws IOException
   {
      return Double.longBitsToDouble(readLong());
   }

   public final double readDoubleLE() throws IOException
   {
      return Double.longBitsToDouble(readLongLE());
   }

   /**
    * Ends a line at LF, CR, CR LF or end of data, turning each byte into one char of the same
    * value. It returns null only when the data ended before any character was read.
    */
   public String readLine() throws IOException
   {
      StringBuilder buf = new StringBuilder();
      int ch = -1;
      boolean eol = false;

      while(!eol)
      {
         switch(ch = read()) {
            case -1:
            case '\n':
               eol = true;
               break;
            case '\r':
               eol = true;

               int pos = getPosition();

               // Checks the byte after CR; if it is not LF, steps back so that byte is read again.
               if(read() != '\n') seek(pos);
               break;
            default :
               buf.append((char)ch);
               break;
         }
      }

      if((ch == -1) && (buf.length() == 0)) return null;

      return buf.toString();
   }

   public String readUTF() throws IOException
   {
      // The library routine reads a two-byte length and then modified UTF-8 through this object's
      // DataInput methods.
      return DataInputStream.readUTF(this);
   }
   
   public int getOffset()
   {
      return offset;
   }
   
   public void setOffset(int offset)
   {
      // Changes no cursor state; the new origin applies at the next seek, getPosition or remaining
      // call.
      this.offset = offset;
   }
   
   public ByteBuffer toByteBuffer() throws IOException
   {
      // Wraps the whole array, ignoring offset and cursor.
      return ByteBuffer.wrap(buffer);
   }
}
