/*
 * Rebuilds a plain sfnt font from web-font data: WOFF goes to WoffDecoder, while WOFF2 is parsed
 * here with a moving cursor over the input. The header and table directory are read first, then
 * all table bodies are brotli-decompressed as one stream and cut into per-table arrays.
 * Transformed glyf and loca are rebuilt next, because the minimum x of each glyph from that step
 * feeds the hmtx rebuild, and writeSfnt then lays out the tables behind a new offset table with
 * checksums. Each decode uses a fresh private instance, since the cursor is instance state.
 */
package com.melvatro.fonts;

import org.brotli.dec.BrotliInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts WOFF and WOFF2 web fonts to plain sfnt (TrueType / OpenType) bytes. WOFF2 data is
 * brotli-decompressed and its transformed glyf, loca and hmtx tables are rebuilt.
 */
public class FontConverter {

    /**
     * Indexed by the low six bits of a directory entry's flag byte, e.g. 10 selects glyf; value 63
     * is outside the table and means a literal four-byte tag follows, so the order of these 63
     * names must not change.
     */
    private static final String[] KNOWN_TAGS = {
            "cmap", "head", "hhea", "hmtx", "maxp", "name", "OS/2", "post", "cvt ", "fpgm", "glyf", "loca", "prep",
            "CFF ", "VORG", "EBDT", "EBLC", "gasp", "hdmx", "kern", "LTSH", "PCLT", "VDMX", "vhea", "vmtx", "BASE",
            "GDEF", "GPOS", "GSUB", "EBSC", "JSTF", "MATH", "CBDT", "CBLC", "COLR", "CPAL", "SVG ", "sbix", "acnt",
            "avar", "bdat", "bloc", "bsln", "cvar", "fdsc", "feat", "fmtx", "fvar", "gvar", "hsty", "just", "lcar",
            "mort", "morx", "opbd", "prop", "trak", "Zapf", "Silf", "Glat", "Gloc", "Feat", "Sill"};

    public static boolean isWoff2(byte[] data) {
        return data != null && data.length >= 4 && data[0] == 'w' && data[1] == 'O' && data[2] == 'F' && data[3] == '2';
    }

    /**
     * @return the sfnt bytes, or null when the data is not of the given kind
     */
    public static byte[] convert(byte[] data, boolean woff2) throws FontException {
        if (data == null) return null;
        // Any other data gives null instead of an exception, so null means data of another kind.
        if (!woff2) return data.length >= 4 && WoffDecoder.isWoff(data) ? WoffDecoder.decode(data) : null;
        if (!isWoff2(data)) return null;
        try {
            return new FontConverter(data).decodeWoff2();
        } catch (IOException | RuntimeException e) {
            throw new FontException("invalid WOFF2 data: " + e.getMessage());
        }
    }

    private final byte[] in;
    /**
     * Read position in the input, shared by u8, u16, u32 and base128.
     */
    private int pos;

    private FontConverter(byte[] in) {
        this.in = in;
    }

    private static class Table {
        String tag;
        /**
         * Offset is the table's start in the decompressed stream and length is its stored size
         * there, which differs from origLength for transformed tables.
         */
        int transform, origLength, length, offset;
        byte[] data;

        boolean transformed() {
            // The meaning of the transform bits is inverted for glyf and loca: for them version 0
            // means transformed, for all other tables any nonzero version does.
            return (tag.equals("glyf") || tag.equals("loca")) ? transform == 0 : transform != 0;
        }
    }

    private byte[] decodeWoff2() throws IOException {
        // The fixed WOFF2 header is 48 bytes, so anything shorter is rejected before reading.
        if (in.length < 48) throw new FontException();
        pos = 4;
        int flavor = u32();
        // The length in the header must equal the input size exactly.
        if (u32() != in.length) throw new FontException();
        int numTables = u16();
        pos += 6; // reserved, totalSfntSize
        int compressedLength = u32();
        if (flavor == 0x74746366) throw new IOException("WOFF2 font collections are not supported");
        // The remaining header fields are skipped; the table directory starts right after the
        // 48-byte header.
        pos = 48;
        Table[] tables = new Table[numTables];
        int total = 0;
        for (int i = 0; i < numTables; i++) {
            Table t = tables[i] = new Table();
            int flags = u8();
            t.tag = (flags & 0x3F) == 63 ? new String(in, pos, 4, "ISO-8859-1") : KNOWN_TAGS[flags & 0x3F];
            if ((flags & 0x3F) == 63) pos += 4;
            t.transform = (flags >> 6) & 3;
            t.origLength = base128();
            // Transformed tables carry a second base-128 length for their stored form.
            t.length = t.transformed() ? base128() : t.origLength;
            // Table bodies lie end to end in the decompressed stream, so each offset is the
            // running total.
            t.offset = total;
            total += t.length;
            // A negative value catches int overflow from huge declared lengths.
            if (t.length < 0 || total < 0) throw new IOException("bad table length");
        }
        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The compressed block starts right where the directory ends.
        InputStream bis = new BrotliInputStream(new ByteArrayInputStream(in, pos, compressedLength));
        // Reads stop at exactly the declared total or at the end of the stream, so surplus
        // decompressed bytes are never read.
        for (int r; streamOut.size() < total
                && (r = bis.read(buf, 0, Math.min(buf.length, total - streamOut.size()))) >= 0; )
            streamOut.write(buf, 0, r);
        bis.close();
        if (streamOut.size() < total) throw new IOException("truncated brotli data");
        byte[] stream = streamOut.toByteArray();

        Table glyf = null, loca = null, hmtx = null, head = null;
        for (Table t : tables) {
            t.data = new byte[t.length];
            System.arraycopy(stream, t.offset, t.data, 0, t.length);
            if (t.tag.equals("glyf")) glyf = t;
            else if (t.tag.equals("loca")) loca = t;
            else if (t.tag.equals("hmtx")) hmtx = t;
            else if (t.tag.equals("head")) head = t;
        }
        int[] xMins = null;
        if (glyf != null && glyf.transformed()) {
            xMins = rebuildGlyf(glyf, loca);
            // Bytes 50 and 51 of head hold the loca format; byte 51 becomes 1 (long offsets) when
            // the rebuilt loca has four bytes per entry.
            if (head != null && loca != null && loca.data.length == 4 * (xMins.length + 1)) head.data[51] = 1;
        }
        // rebuildHmtx needs the xMins from the glyf rebuild, so a transformed hmtx without a
        // transformed glyf fails.
        if (hmtx != null && hmtx.transformed()) rebuildHmtx(hmtx, tables, xMins);
        return writeSfnt(flavor, tables);
    }

    //--- WOFF2 glyf transform

    private int[] rebuildGlyf(Table glyf, Table loca) throws IOException {
        byte[] d = glyf.data;
        // After two 16-bit header fields come the glyph count, the loca format and seven 32-bit
        // stream sizes, so the streams start at byte 36.
        int numGlyphs = u16(d, 4), indexFormat = u16(d, 6);
        int[] sizes = new int[7];
        int at = 8;
        for (int i = 0; i < 7; i++, at += 4) sizes[i] = s32(d, at);
        int[] starts = new int[8];
        starts[0] = at;
        // Each stream starts where the one before it ends.
        for (int i = 0; i < 7; i++) starts[i + 1] = starts[i] + sizes[i];
        int nContour = starts[0], nPoints = starts[1], flagStream = starts[2], glyphStream = starts[3],
                composite = starts[4], bbox = starts[5], instructions = starts[6];
        int bboxBitmap = bbox;
        // The bounding-box stream opens with one bit per glyph, padded to 32-bit words; 40 glyphs
        // give ((40 + 31) >> 5) << 2 = 8 bytes before the first box.
        bbox += ((numGlyphs + 31) >> 5) << 2;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[numGlyphs + 1];
        int[] xMins = new int[numGlyphs];
        // A one-element array lets uint255 advance a position the caller keeps.
        int[] cursor = new int[1];
        for (int g = 0; g < numGlyphs; g++) {
            offsets[g] = out.size();
            int contours = (short) u16(d, nContour);
            nContour += 2;
            // Bits are read high bit first, so glyph 10 uses byte 1, mask 0x20.
            boolean explicitBox = (d[bboxBitmap + (g >> 3)] & (0x80 >> (g & 7))) != 0;
            // An empty glyph writes no bytes, so its loca offset equals the next one, and its xMin
            // stays 0.
            if (contours == 0) continue;
            ByteArrayOutputStream glyph = new ByteArrayOutputStream();
            int[] box = new int[4];
            if (explicitBox) {
                for (int k = 0; k < 4; k++, bbox += 2) box[k] = (short) u16(d, bbox);
            }
            if (contours < 0) {
                if (!explicitBox) throw new IOException("composite glyph without bounding box");
                int startComposite = composite;
                boolean haveInstructions = false;
                // Starting with 0x20 runs the loop at least once; it ends at the first component
                // without the more-components flag.
                for (int flags = 0x20; (flags & 0x20) != 0; ) {
                    flags = u16(d, composite);
                    haveInstructions |= (flags & 0x100) != 0;
                    // Each component is flags and glyph index (4 bytes), word or byte arguments (4
                    // or 2), then a scale of 2, 4 or 8 bytes as flags 8, 0x40 or 0x80 select.
                    composite += 4 + ((flags & 1) != 0 ? 4 : 2)
                            + ((flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0);
                }
                // A contour count of -1 marks a composite glyph.
                short16(glyph, -1);
                for (int k = 0; k < 4; k++) short16(glyph, box[k]);
                glyph.write(d, startComposite, composite - startComposite);
                if (haveInstructions) {
                    cursor[0] = glyphStream;
                    int len = uint255(d, cursor);
                    glyphStream = cursor[0];
                    short16(glyph, len);
                    glyph.write(d, instructions, len);
                    instructions += len;
                }
                xMins[g] = box[0];
            } else {
                int[] endPts = new int[contours];
                int points = 0;
                cursor[0] = nPoints;
                for (int c = 0; c < contours; c++) {
                    // Per-contour point counts add up to the end points: counts 4 and 3 give end
                    // points 3 and 6.
                    points += uint255(d, cursor);
                    endPts[c] = points - 1;
                }
                nPoints = cursor[0];
                int[] xs = new int[points], ys = new int[points];
                boolean[] onCurve = new boolean[points];
                int x = 0, y = 0;
                for (int p = 0; p < points; p++) {
                    int flag = d[flagStream++] & 0xFF;
                    // The high flag bit set means off-curve; the low seven bits choose how dx and
                    // dy are coded.
                    onCurve[p] = (flag & 0x80) == 0;
                    flag &= 0x7F;
                    int dx, dy;
                    // Below 10 only dy moves: flag 3 with data byte 10 gives dy = +(((3 & 14) <<
                    // 7) + 10) = 266.
                    if (flag < 10) {
                        dx = 0;
                        dy = sign(flag, ((flag & 14) << 7) + (d[glyphStream++] & 0xFF));
                    } else if (flag < 20) {
                        dx = sign(flag, (((flag - 10) & 14) << 7) + (d[glyphStream++] & 0xFF));
                        dy = 0;
                    } else if (flag < 84) {
                        int b0 = flag - 20, b1 = d[glyphStream++] & 0xFF;
                        dx = sign(flag, 1 + (b0 & 0x30) + (b1 >> 4));
                        dy = sign(flag >> 1, 1 + ((b0 & 0x0C) << 2) + (b1 & 0x0F));
                    } else if (flag < 120) {
                        int b0 = flag - 84;
                        dx = sign(flag, 1 + ((b0 / 12) << 8) + (d[glyphStream++] & 0xFF));
                        dy = sign(flag >> 1, 1 + (((b0 % 12) >> 2) << 8) + (d[glyphStream++] & 0xFF));
                    } else if (flag < 124) {
                        int b0 = d[glyphStream++] & 0xFF, b1 = d[glyphStream++] & 0xFF, b2 = d[glyphStream++] & 0xFF;
                        dx = sign(flag, (b0 << 4) + (b1 >> 4));
                        dy = sign(flag >> 1, ((b1 & 0x0F) << 8) + b2);
                    } else {
                        dx = sign(flag, u16(d, glyphStream));
                        dy = sign(flag >> 1, u16(d, glyphStream + 2));
                        glyphStream += 4;
                    }
                    // Deltas add up to absolute coordinates for the bounding box, then are turned
                    // back into deltas on output.
                    xs[p] = x += dx;
                    ys[p] = y += dy;
                }
                cursor[0] = glyphStream;
                int len = uint255(d, cursor);
                glyphStream = cursor[0];
                // Without an explicit box, the box spans all points; a glyph without points keeps
                // a zero box.
                if (!explicitBox && points > 0) {
                    box[0] = box[2] = xs[0];
                    box[1] = box[3] = ys[0];
                    for (int p = 1; p < points; p++) {
                        box[0] = Math.min(box[0], xs[p]);
                        box[1] = Math.min(box[1], ys[p]);
                        box[2] = Math.max(box[2], xs[p]);
                        box[3] = Math.max(box[3], ys[p]);
                    }
                }
                xMins[g] = box[0];
                short16(glyph, contours);
                for (int k = 0; k < 4; k++) short16(glyph, box[k]);
                for (int e : endPts) short16(glyph, e);
                short16(glyph, len);
                glyph.write(d, instructions, len);
                instructions += len;
                // Each point gets flag 1 (on-curve) or 0 and no short-vector bits, so the x and y
                // deltas that follow are signed 16-bit values.
                for (int p = 0; p < points; p++) glyph.write(onCurve[p] ? 1 : 0);
                for (int p = 0; p < points; p++) short16(glyph, xs[p] - (p > 0 ? xs[p - 1] : 0));
                for (int p = 0; p < points; p++) short16(glyph, ys[p] - (p > 0 ? ys[p - 1] : 0));
            }
            while (glyph.size() % 4 != 0) glyph.write(0);
            glyph.writeTo(out);
        }
        offsets[numGlyphs] = out.size();
        glyf.data = out.toByteArray();
        // Short loca stores offset / 2 in 16 bits, so its limit is 0xFFFF * 2 = 0x1FFFE; 0x20000
        // would need 0x10000 and switches to long offsets.
        if (indexFormat == 0 && offsets[numGlyphs] > 0x1FFFE) indexFormat = 1;
        if (loca != null) {
            ByteArrayOutputStream locaOut = new ByteArrayOutputStream();
            for (int off : offsets) {
                if (indexFormat == 0) short16(locaOut, off / 2);
                else {
                    short16(locaOut, off >>> 16);
                    short16(locaOut, off);
                }
            }
            loca.data = locaOut.toByteArray();
        }
        return xMins;
    }

    private void rebuildHmtx(Table hmtx, Table[] tables, int[] xMins) throws IOException {
        byte[] hhea = null, maxp = null;
        for (Table t : tables) {
            if (t.tag.equals("hhea")) hhea = t.data;
            if (t.tag.equals("maxp")) maxp = t.data;
        }
        if (hhea == null || maxp == null || xMins == null) throw new IOException("cannot rebuild hmtx");
        // numberOfHMetrics is at byte 34 of hhea and the glyph count at byte 4 of maxp.
        int numHMetrics = u16(hhea, 34), numGlyphs = u16(maxp, 4);
        byte[] d = hmtx.data;
        int flags = d[0] & 0xFF, at = 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The left side bearings that are stored follow the flag byte and the advance widths.
        int lsbs = at + 2 * numHMetrics;
        for (int i = 0; i < numHMetrics; i++) {
            short16(out, u16(d, at + 2 * i));
            // Flag bit 0 means left side bearings of glyphs with their own advance were left out
            // and are each glyph's xMin.
            if ((flags & 1) != 0) short16(out, xMins[i]);
            else {
                short16(out, u16(d, lsbs));
                lsbs += 2;
            }
        }
        // Glyphs past numberOfHMetrics store only a left side bearing, and flag bit 1 replaces
        // those with xMin.
        for (int i = numHMetrics; i < numGlyphs; i++) {
            if ((flags & 2) != 0) short16(out, xMins[i]);
            else {
                short16(out, u16(d, lsbs));
                lsbs += 2;
            }
        }
        hmtx.data = out.toByteArray();
    }

    private static byte[] writeSfnt(int flavor, Table[] tables) {
        // The offset table is 12 bytes plus 16 per table record, and each body is padded to four
        // bytes.
        int n = tables.length, size = 12 + 16 * n;
        for (Table t : tables) size += (t.data.length + 3) & ~3;
        byte[] out = new byte[size];
        put32(out, 0, flavor);
        put16(out, 4, n);
        // log is the exponent of the largest power of two not above n: 10 tables give 3, search
        // range 128 and range shift 160 - 128 = 32.
        int log = 31 - Integer.numberOfLeadingZeros(Math.max(n, 1));
        put16(out, 6, 16 << log);
        put16(out, 8, log);
        put16(out, 10, n * 16 - (16 << log));
        Table[] sorted = tables.clone();
        // Records are sorted by tag; tags are single-byte characters, so string order matches byte
        // order.
        java.util.Arrays.sort(sorted, (a, b) -> a.tag.compareTo(b.tag));
        int offset = 12 + 16 * n;
        for (int i = 0; i < n; i++) {
            Table t = sorted[i];
            int dir = 12 + 16 * i;
            for (int k = 0; k < 4; k++) out[dir + k] = (byte) t.tag.charAt(k);
            System.arraycopy(t.data, 0, out, offset, t.data.length);
            int sum = 0;
            // The checksum adds big-endian 32-bit words with the zero padding, and int overflow
            // wraps modulo 2^32.
            for (int k = 0; k < (t.data.length + 3) / 4; k++) sum += get32(out, offset + 4 * k);
            put32(out, dir + 4, sum);
            put32(out, dir + 8, offset);
            // The recorded length is unpadded while the next offset skips the padding.
            put32(out, dir + 12, t.data.length);
            offset += (t.data.length + 3) & ~3;
        }
        return out;
    }

    //--- helpers

    private static int sign(int flag, int value) {
        // Odd flags give a positive delta, so sign(5, 7) is 7 and sign(4, 7) is -7.
        return (flag & 1) != 0 ? value : -value;
    }

    private static int uint255(byte[] d, int[] cursor) {
        int code = d[cursor[0]++] & 0xFF;
        if (code == 253) {
            int v = u16(d, cursor[0]);
            cursor[0] += 2;
            return v;
        }
        // 255 adds 253 to the next byte and 254 adds 506, so 255 then 10 gives 263, and 253 reads
        // a full 16-bit value.
        if (code == 255) return (d[cursor[0]++] & 0xFF) + 253;
        if (code == 254) return (d[cursor[0]++] & 0xFF) + 506;
        return code;
    }

    private int base128() throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = u8();
            // Seven bits per byte, high bit meaning more bytes follow: 0x81 0x00 gives 128; a
            // sixth byte is rejected.
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("bad UIntBase128");
    }

    private int u8() {
        return in[pos++] & 0xFF;
    }

    private int u16() {
        int v = u16(in, pos);
        pos += 2;
        return v;
    }

    private int u32() {
        int v = get32(in, pos);
        pos += 4;
        return v;
    }

    private static int u16(byte[] d, int at) {
        return ((d[at] & 0xFF) << 8) | (d[at + 1] & 0xFF);
    }

    private static int s32(byte[] d, int at) {
        return get32(d, at);
    }

    private static int get32(byte[] d, int at) {
        int v = 0;
        // Bytes past the end read as zero, so a short tail counts as padded.
        for (int k = 0; k < 4; k++) v = (v << 8) | (at + k < d.length ? d[at + k] & 0xFF : 0);
        return v;
    }

    private static void put16(byte[] d, int at, int v) {
        d[at] = (byte) (v >> 8);
        d[at + 1] = (byte) v;
    }

    private static void put32(byte[] d, int at, int v) {
        put16(d, at, v >>> 16);
        put16(d, at + 2, v);
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
