/*
 * A cursor over a window of a byte array: start and end bound the window, position moves between
 * them, and length records the window size. Reads, peeks and skips all work on that window and
 * first call decode when decoded is false; the constructors that take data set it to true, so this
 * base class treats its bytes as already plain. peek and decode read forward and then step
 * position back, so they return bytes without consuming them. parent links to a preceding stream,
 * which getRawData and equals follow up to the outermost one.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.obj.PdfDictionary;

/**
 * an object which represents a stream of bytes
 */
public class PdfInputStream {
    /**
     * the preceding stream object to apply a filter on 
     */
    protected PdfInputStream parent;

    /**
     * the data to operate with 
     */
    protected byte[] data;

    /**
     * the current position in the array 
     */
    public int position;

    /**
     * first position being emitted from the array
     */
    public int start;

    /**
     * offset in the array to stop reading (exclusive)
     */
    public int end;

    /**
     * length of stream (for ordinary stream objects)
     */
    public int length;

    /**
     * the stream dict hosting decoding parameters
     */
    public PdfDictionary params;

    /**
     * if true, the data were already decoded fully
     */
    public boolean decoded;


    /**
     * creates an empty stream object
     */
    public PdfInputStream() {} // PdfInputStream()

    /**
     * creates a new stream object wrapping the given data
     */
    public PdfInputStream(byte[] data) {
        // A null array gives length 0, and the four-argument constructor reads data.length only
        // when length is negative, so a null array with length 0 is accepted.
        this(data, 0, data != null ? data.length : 0, null);
    } // PdfInputStream(byte[])

    /**
     * creates a new stream object wrapping the given data, start, length and dictionary
     */
    public PdfInputStream(byte[] data, int start, int length, PdfDictionary dict) {
        // A negative length means "to the end of the array". Example: 100 bytes with start 10 and
        // length -1 gives length 90 and end 100.
        if (length < 0) this.length = data.length - start; else this.length = length;
        this.data               = data;
        this.start              = start;
        this.position           = this.start;
        this.end                = start + this.length;
        this.params             = dict;
        // Wrapped bytes count as decoded, so no decode runs before the first read.
        decoded = true;
    } // PdfInputStream(byte[], int, int, PdfDictionary)

    /**
     * returns decoded data
     */
    public byte[] decode() {
        decoded = true;
        // readBytes clamps the request to the bytes left, so from mid-stream this returns fewer
        // than length bytes; position is then moved back to where it was.
        byte[] newData = readBytes(length);
        position -= newData.length;
        return newData;
    }

    public String toString() {
        return (decoded ? "" : "not ") + "decoded stream length=" + length;
    }

    /**
     * returns the size of the stream from its start to its end
     */
    public int size() {
        if (!decoded) decode();
        // The window size, which does not depend on position; mark and discardConsumed shrink it.
        return end - start;
    } // size()

    /**
     * returns the number of bytes left in the stream
     */
    public int available() {
        if (!decoded) decode();
        return end - position;
    } // available()

    /**
     * reads the character which next to shift
     */
    public int read() {
        if (!decoded) decode();
        // -1 marks the end, as with java.io.InputStream, and bytes are returned as values 0 to
        // 255.
        if (position >= end) return -1;
        return data[position++] & 0xff;
    } // read ()

    /**
     * reads at most the given amount of bytes from the stream starting at the current position
     * and shifts the position
     */
    public byte[] readBytes(int length) {
        if (!decoded) decode();
        // Example: with position 8, end 10 and a request of 5, two bytes come back and position
        // becomes 10.
        if (length > end - position) length = end - position;
        
        byte[] sub = new byte[length];
        System.arraycopy(data, position, sub, 0, length);
        position += length;
        return sub;
    } // readBytes ()

    /**
     * returns all remaining bytes in the stream from the current position without shifting it
     */
    public byte[] peekRemaining() {
        if (!decoded) decode();
        return peek(end - position);
    } // peekRemaining ()
    
    public byte[] getRawData() {
    	
        if (parent != null)
        	return parent.getRawData();

        // Unlike the other readers, this skips the decoded check and copies from position rather
        // than start, without moving position.
        if (data != null) {
        	byte[] peekAll = new byte[end - position];
        	System.arraycopy(data, position, peekAll, 0, end - position);
        	return peekAll;
        }
        return null;
    } // getRawData ()

    /**
     * reads all bytes from the current position to the end
     */
    public byte[] readAll() {
        if (!decoded) decode();
        // Consumes everything left, so a second call returns an empty array.
        return readBytes(end - position);
    }

    /**
     * returns the whole decoded content without moving the position
     */
    public byte[] toByteArray() {
        if (!decoded) decode();
        // Copies from start, so bytes before position are included.
        byte[] all = new byte[end - start];
        System.arraycopy(data, start, all, 0, all.length);
        return all;
    }

    /**
     * makes the current position the start of the stream
     */
    public void mark() {
        if (!decoded) decode();
        // A later reset returns here, and size and toByteArray count from here; length is left
        // unchanged.
        start = position;
    }

    /**
     * reads at most the given amount of bytes
     */
    public byte[] peek(int length) {
        if (!decoded) decode();
        byte[] ret = readBytes(length);
        // Steps back by the number of bytes actually read, which may be fewer than asked.
        position -= ret.length;
        return ret;
    } // peek ()
    
    /**
     * skips the current position by one byte. Use at your own risk.
     */
    public void skipByte() {
        if (!decoded) decode();
        position ++;
    } // skipByte ()

    /**
     * shifts the given amount of bytes
     */
    public void skip(int numBytes) {
        if (!decoded) decode();
        position += numBytes;
    } // skip ()

    /**
     * resets the stream to its start position
     */
    public void reset() {
        if (!decoded) decode();
        position = start;
    } // reset ()

    /**
     * discards all previously read data and sets the start position to the current position
     * and thus decreases the data size
     */
    public void discardConsumed() {
        if (!decoded) decode();
        // Example: 50 bytes with start 0, position 20 and end 50 become 30 bytes with start and
        // position 0, end 30 and length 30.
        length -= position - start;
        end -= position;
        start = 0;
        byte[] d = new byte[data.length - position];
        // The remaining bytes go into a new array, so this stream no longer shares its data with
        // substreams built over the old array.
        System.arraycopy(data, position, d, 0, d.length);
        data = d;
        position = 0;
    } // discardConsumed ()

    /**
     * creates a stream part of this stream
     */
    public PdfInputStream subStream(int offset, int len, PdfDictionary dict) {
        if (!decoded) decode();
        // offset is an index into data, not relative to start or position, and the new stream
        // shares the same array.
        return new PdfInputStream(data, offset, len, dict);
    } // subStream ()


    public boolean equals(Object o) {
        if (o instanceof PdfInputStream) {
            PdfInputStream other = (PdfInputStream) o;
            PdfInputStream me = this;
            while (me.parent != null) me = me.parent;
            while (other.parent != null) other = other.parent;
            // Compares the outermost streams' windows byte by byte, ignoring position and params.
            if (me.length != other.length) return false;
            for (int i = 0; i < me.length; i ++) {
                if (me.data[me.start + i] != other.data[other.start + i]) return false;
            }
            return true;
        }
        return false;
    }

} // PdfInputStream
