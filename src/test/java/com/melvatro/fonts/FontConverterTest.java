/*
 * Builds WOFF and WOFF2 files from the installed DejaVu Sans and checks that FontConverter turns
 * them back into the same sfnt tables. tables splits an sfnt into tag-sorted table bytes and
 * serves both as input and as the yardstick. toWoff packs the tables with zlib, and toWoff2 packs
 * them untransformed inside stored brotli meta-blocks written by Bits. The tests are skipped when
 * the font file is absent.
 */
package com.melvatro.fonts;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * WOFF and WOFF2 files made here from an installed TrueType font convert back to the same tables.
 */
class FontConverterTest {

    static final File TTF = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    static byte[] ttf() throws Exception {
        // assumeTrue aborts the calling test as skipped, not failed, when the file is absent;
        // FontCacheTest depends on this as well.
        assumeTrue(TTF.isFile(), "fonts-dejavu-core is not installed");
        return Files.readAllBytes(TTF.toPath());
    }

    /** tag to table bytes of an sfnt */
    static Map<String, byte[]> tables(byte[] sfnt) {
        ByteBuffer b = ByteBuffer.wrap(sfnt);
        // A TreeMap sorts by tag, so both writers emit tables in that order.
        Map<String, byte[]> map = new TreeMap<>();
        // numTables is the unsigned 16-bit value at byte 4; the table directory starts at byte 12,
        // with 16 bytes per table.
        for (int i = 0, n = b.getShort(4) & 0xFFFF; i < n; i++) {
            int dir = 12 + 16 * i;
            byte[] t = new byte[b.getInt(dir + 12)];
            // Each entry holds the tag, a checksum, the offset at +8 and the length at +12.
            System.arraycopy(sfnt, b.getInt(dir + 8), t, 0, t.length);
            map.put(new String(sfnt, dir, 4), t);
        }
        return map;
    }

    /** WOFF 1.0 with zlib-compressed tables */
    static byte[] toWoff(byte[] sfnt) {
        Map<String, byte[]> tables = tables(sfnt);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer dir = ByteBuffer.allocate(20 * tables.size());
        // Table data begins after the 44-byte header and one 20-byte entry per table; sfntSize
        // starts with the sfnt header plus its 16-byte entries.
        int offset = 44 + 20 * tables.size(), sfntSize = 12 + 16 * tables.size();
        for (Map.Entry<String, byte[]> e : tables.entrySet()) {
            byte[] t = e.getValue();
            Deflater d = new Deflater();
            d.setInput(t);
            d.finish();
            // If the compressed output does not fit, deflate returns the full buffer length, which
            // is not shorter than the table, so the raw bytes are stored.
            byte[] buf = new byte[t.length + 64];
            int len = d.deflate(buf);
            // A stored length equal to the original length marks a table as uncompressed.
            byte[] stored = len < t.length ? java.util.Arrays.copyOf(buf, len) : t;
            // Each entry holds the tag, the offset, the stored length, the original length and a
            // checksum written as 0.
            dir.put(e.getKey().getBytes()).putInt(offset + data.size()).putInt(stored.length).putInt(t.length).putInt(0);
            data.write(stored, 0, stored.length);
            while (data.size() % 4 != 0) data.write(0);
            // The rebuilt sfnt also pads each table to four bytes, so a 13-byte table counts as
            // 16.
            sfntSize += (t.length + 3) & ~3;
        }
        ByteBuffer out = ByteBuffer.allocate(offset + data.size());
        // The header fields come in order: signature, flavor, total length, table count, reserved
        // and sfnt size, then the version, metadata and private block fields, all zero.
        out.putInt(0x774F4646).putInt(0x00010000).putInt(out.capacity()).putShort((short) tables.size())
                .putShort((short) 0).putInt(sfntSize).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        out.put(dir.array()).put(data.toByteArray());
        return out.array();
    }

    /** WOFF2 without table transforms, in uncompressed brotli meta-blocks */
    static byte[] toWoff2(byte[] sfnt) {
        Map<String, byte[]> tables = tables(sfnt);
        ByteArrayOutputStream dir = new ByteArrayOutputStream(), raw = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : tables.entrySet()) {
            boolean nullTransform = e.getKey().equals("glyf") || e.getKey().equals("loca");
            // Flag 63 means the tag follows literally; the top two bits are the transform version,
            // where 3 is the null transform for glyf and loca and 0 for every other table.
            dir.write(63 | (nullTransform ? 0xC0 : 0));
            dir.write(e.getKey().getBytes(), 0, 4);
            int v = e.getValue().length;
            // UIntBase128 writes 7-bit groups, high first, with the top bit set on all but the
            // last, so 300 becomes 0x82 0x2C.
            for (int shift = 28; shift > 0; shift -= 7) if (v >>> shift != 0) dir.write(0x80 | (v >>> shift) & 0x7F);
            dir.write(v & 0x7F);
            // Tables are concatenated without padding into one stream.
            raw.write(e.getValue(), 0, v);
        }
        byte[] plain = raw.toByteArray();
        Bits brotli = new Bits();
        brotli.write(0, 1); // window bits 16
        // Chunks hold at most 65536 bytes, the largest length four nibbles can hold, since the
        // length is stored minus one in 16 bits.
        for (int at = 0; at < plain.length; at += 65536) {
            int len = Math.min(65536, plain.length - at);
            brotli.write(0, 1); // not last
            brotli.write(0, 2); // 4 nibbles of length
            brotli.write(len - 1, 16);
            brotli.write(1, 1); // uncompressed
            // Pads to a byte boundary so the raw bytes can go straight to out. For the first block
            // n goes 1, 2, 4, then 20 (two bytes flushed, 4 left), then 5 after the flag, and 3
            // zero bits make 8.
            brotli.write(0, (8 - brotli.n % 8) % 8);
            brotli.out.write(plain, at, len);
        }
        brotli.write(3, 2); // last, empty
        brotli.write(0, (8 - brotli.n % 8) % 8);
        byte[] b = brotli.out.toByteArray();
        ByteBuffer out = ByteBuffer.allocate(48 + dir.size() + b.length);
        // totalSfntSize is the source length and totalCompressedSize is the brotli stream length;
        // the zeros fill the version, metadata and private fields up to the 48-byte header.
        out.putInt(0x774F4632).putInt(0x00010000).putInt(out.capacity()).putShort((short) tables.size())
                .putShort((short) 0).putInt(sfnt.length).putInt(b.length).putInt(0).putInt(0).putInt(0).putInt(0)
                .putInt(0).putInt(0);
        out.put(dir.toByteArray()).put(b);
        return out.array();
    }

    /** bit writer, least significant bit first */
    static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, n;

        /**
         * New bits are ORed in above those already held, and whole bytes leave from the low end,
         * so n stays below 8 between calls. value must fit in bits, or its extra bits spill into
         * later writes.
         */
        void write(int value, int bits) {
            acc |= value << n;
            n += bits;
            while (n >= 8) {
                out.write(acc);
                acc >>>= 8;
                n -= 8;
            }
        }
    }

    @Test
    void woffConvertsBackToTheSameTables() throws Exception {
        byte[] ttf = ttf();
        byte[] sfnt = FontConverter.convert(toWoff(ttf), false);
        Map<String, byte[]> expected = tables(ttf), actual = tables(sfnt);
        assertEquals(expected.keySet(), actual.keySet());
        for (String tag : expected.keySet()) assertArrayEquals(expected.get(tag), actual.get(tag), tag);
        assertNull(FontConverter.convert(ttf, false), "plain TrueType is not converted");
    }

    @Test
    void woff2WithoutTransformsConvertsBackToTheSameTables() throws Exception {
        byte[] ttf = ttf();
        Map<String, byte[]> expected = tables(ttf), actual = tables(FontConverter.convert(toWoff2(ttf), true));
        assertEquals(expected.keySet(), actual.keySet());
        for (String tag : expected.keySet()) assertArrayEquals(expected.get(tag), actual.get(tag), tag);
    }

    @Test
    void truncatedWoffIsRejected() {
        byte[] header = new byte[40];
        // The header declares a total length of 40, shorter than the 44-byte header itself, and
        // has no table directory.
        ByteBuffer.wrap(header).putInt(0x774F4646).putInt(0x00010000).putInt(40);
        assertThrows(FontException.class, () -> FontConverter.convert(header, false));
    }
}
