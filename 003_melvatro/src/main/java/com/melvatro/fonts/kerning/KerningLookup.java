/*
 * Maps a font family and style number to one of eight lazily loaded kerning tables and returns the
 * adjustment stored for a pair of glyph numbers. getKerning picks a table with selectTable, and
 * that table's lookup parses its text resource on first use. Each table object is a static
 * singleton, so every KerningLookup instance shares the loaded data. An unknown family, or a pair
 * missing from the table, yields 0.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.cache.ClassResourceProvider;
import com.melvatro.fonts.FontCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

public class KerningLookup
{
    /**
     * Builds a lookup and prints the value for the pair 65 and 268 in the SANS family, style 1;
     * the args parameter is not read.
     */
    public static void printSample(String[] args)
    {
        KerningLookup lookup = new KerningLookup();
        System.out.println(lookup.getKerning(FontCache.FontFamily.SANS, 1, 65, 268));
    }

    /**
     * Created when the class initializes, but only the resource path is set then; each table's
     * file is read on its first lookup.
     */
    static KerningResource serifDefault = new _g();
    static KerningResource serifStyle2 = new _b();
    static KerningResource serifStyle1 = new _f();
    static KerningResource serifStyle3 = new _i();

    static KerningResource sansDefault = new _j();
    static KerningResource sansStyle2 = new _e();
    static KerningResource sansStyle1 = new _c();
    static KerningResource sansStyle3 = new _d();

    /**
     * Returns 0 when selectTable finds no table, so callers never need a null check for an
     * unsupported family.
     */
    public int getKerning(FontCache.FontFamily fontFamily, int style, int glyph1, int glyph2)
    {
        KerningResource table = selectTable(fontFamily, style);
        if (table == null) {
            return 0;
        }
        return table.lookup(glyph1, glyph2);
    }

    /**
     * Styles 1, 2 and 3 pick the matching table and any other number (0, negatives, 4 and up)
     * falls back to the family's default. A family other than SANS or SERIF, including null,
     * returns null.
     */
    public static KerningResource selectTable(FontCache.FontFamily fontFamily, int style)
    {
        KerningResource in = null;

        if (fontFamily == FontCache.FontFamily.SANS) {
            switch(style) {
            case 1:
                in = sansStyle1;
                break;
            case 2:
                in = sansStyle2;
                break;
            case 3:
                in = sansStyle3;
                break;
            default:
                in = sansDefault;
            }

        } else if (fontFamily == FontCache.FontFamily.SERIF) {
            switch(style) {
            case 1:
                in = serifStyle1;
                break;
            case 2:
                in = serifStyle2;
                break;
            case 3:
                in = serifStyle3;
                break;
            default:
                in = serifDefault;
            }
        }
        return in;
    }

    // The simple names of these classes select their kerning resource files.
    public static class _b extends KerningResource {}
    public static class _i extends KerningResource {}
    public static class _f extends KerningResource {}

    public static class _g extends KerningResource {}

    public static class _e extends KerningResource {}
    public static class _d extends KerningResource {}
    public static class _c extends KerningResource {}
    public static class _j extends KerningResource {}

    /**
     * A single kerning table backed by a text resource: the path is fixed at construction and
     * entries stays null until load succeeds.
     */
    public static class KerningResource
    {
        public String resourcePath;
        public volatile int[][] entries;

        public KerningResource()
        {
            // The simple name after the last '$' picks the file, so the nested class
            // KerningLookup$_c resolves to "java:com/melvatro/fonts/kerning/_c.txt".
            String className = getClass().getName();
            resourcePath = "java:com/melvatro/fonts/kerning/" + className.substring(
                className.lastIndexOf('$') + 1) + ".txt";
        }

        /**
         * Reads the resource twice: the first pass counts candidate lines to size the array, the
         * second parses them. Synchronized so two loads never interleave.
         */
        public synchronized void load()
        {
            try {
                int count = 0;
                String line;
                InputStream in = ClassResourceProvider.getStream(
                    resourcePath, KerningLookup.class);
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(isr);
                while ((line = reader.readLine()) != null) {
                    int indexA = line.indexOf(';');
                    int indexB = line.lastIndexOf(';');
                    // A line counts only if it has two different ';' positions and does not start
                    // with ';'. "65;86;-80" qualifies, while "1;2;3;4" qualifies but later fails
                    // to parse because its middle part is "2;3".
                    if (indexA > 0 && indexB > 0 && indexA != indexB) {
                        count++;
                    }
                }
                reader.close();
                int[][] loaded = new int[count][];

                int ix = 0;
                in = ClassResourceProvider.getStream(resourcePath, KerningLookup.class);
                isr = new InputStreamReader(in);
                reader = new BufferedReader(isr);
                while ((line = reader.readLine()) != null) {
                    int indexA = line.indexOf(';');
                    int indexB = line.lastIndexOf(';');
                    if (indexA > 0 && indexB > 0 && indexA != indexB) {
                        try {
                            int a = Integer.parseInt(line.substring(0, indexA).trim());
                            int b = Integer.parseInt(line.substring(indexA + 1, indexB).trim());
                            int adjust = Integer.parseInt(line.substring(indexB + 1).trim());
                            // Lines whose numbers don't parse are skipped without advancing ix,
                            // which leaves unused slots at the end of the array.
                            loaded[ix++] = new int[] { a, b, adjust };

                        } catch (NumberFormatException nfe) {
                            // ignore entries not parsed.
                        }
                    }
                }
                reader.close();

                // Trims the array to the ix rows that parsed, dropping the trailing empty slots
                // left by skipped lines.
                loaded = Arrays.copyOf(loaded, ix);
                // Orders rows by the first value only; rows sharing a first value keep their file
                // order, since the array sort on objects is stable.
                Arrays.sort(loaded, new Comparator<int[]>() {
                    @Override
                    public int compare(int[] a, int[] b) {
                        return Integer.compare(a[0], b[0]);
                    }
                });
                // Published only after parsing and sorting finish; the field is volatile, so a
                // reader that sees non-null sees a complete array.
                entries = loaded;

            } catch (IOException exc) {
                exc.printStackTrace(System.err);
            }
        }

        /**
         * Loads on first use, then scans linearly and returns the first row matching both values,
         * or 0. If load hit an I/O error, entries keeps its earlier value.
         */
        public int lookup(int a, int b)
        {
            if (entries == null) {
                load();
            }

            for (int[] entry : entries) {
                if (entry[0] == a && entry[1] == b) {
                    return entry[2];
                }
            }
            return 0;
        }
    }
}
