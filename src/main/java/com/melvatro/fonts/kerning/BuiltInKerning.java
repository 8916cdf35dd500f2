/*
 * Supplies fallback kerning values from bundled text resources, one table per font family and
 * style. findTable picks one of eight shared KerningData instances, and getKerning asks that
 * instance for a pair. Each instance loads its resource on first use, parsing lines of three
 * semicolon-separated integers into left, right and value rows. Families other than sans and serif
 * have no table and always get 0.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.cache.ClassResourceProvider;
import com.melvatro.fonts.FontCache;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

public class BuiltInKerning {

    /**
     * Shared static instances; a table's parsed pairs stay in it after the first lookup.
     */
    static KerningData serifDefaultTable = new SerifDefaultTable();
    static KerningData serifLevel2Table = new SerifLevel2Table();
    static KerningData serifLevel1Table = new SerifLevel1Table();
    static KerningData serifLevel3Table = new SerifLevel3Table();

    static KerningData sansDefaultTable = new SansDefaultTable();
    static KerningData sansLevel2Table = new SansLevel2Table();
    static KerningData sansLevel1Table = new SansLevel1Table();
    static KerningData sansLevel3Table = new SansLevel3Table();

    public static void main(String[] args) {
        BuiltInKerning kerning = new BuiltInKerning();
        // Style 1 is Font.BOLD, so this prints the value of pair 65, 268 from the sans level 1
        // table.
        System.out.println(kerning.getKerning(FontCache.FontFamily.SANS, 1, 65, 268));
    }

    public int getKerning(FontCache.FontFamily family, int style, int left, int right) {
        KerningData table = findTable(family, style);
        if(table == null)
            return 0;
        return  table.lookupPair(left, right);
    }

    public static KerningData findTable(FontCache.FontFamily family, int style) {
        KerningData table = null;
        if(family == FontCache.FontFamily.SANS){
            // Font.BOLD maps to level 1, Font.ITALIC to level 2 and both together to level 3;
            // plain or any other style value uses the default table.
            switch(style) {
                case Font.BOLD:
                    table = sansLevel1Table;
                    break;
                case Font.ITALIC:
                    table = sansLevel2Table;
                    break;
                case Font.BOLD | Font.ITALIC:
                    table = sansLevel3Table;
                    break;
                default:
                    table = sansDefaultTable;
                    break;
            }
        } else if(family == FontCache.FontFamily.SERIF) {
            switch(style) {
                case Font.BOLD:
                    table = serifLevel1Table;
                    break;
                case Font.ITALIC:
                    table = serifLevel2Table;
                    break;
                case Font.BOLD | Font.ITALIC:
                    table = serifLevel3Table;
                    break;
                default:
                    table = serifDefaultTable;
                    break;
            }
        }
        return table;
    }

    public static class KerningData {
        public String resourcePath;
        /**
         * Rows of left, right and value; null until loadPairs succeeds, and volatile so a thread
         * that sees the array also sees its filled rows.
         */
        public volatile int[][] pairs;

        public KerningData() {
            // the pair list resource is named after the concrete nested class
            String cname = this.getClass().getName();
            // Example: the nested class BuiltInKerning$SansLevel1Table yields the resource
            // SansLevel1Table.txt.
            String subpath = cname.substring(cname.lastIndexOf('$')+1);
            resourcePath = "java:com/melvatro/fonts/kerning/"+subpath+".txt";
        }

        public synchronized void loadPairs() {
            try {
                InputStream in = ClassResourceProvider.getStream(resourcePath, BuiltInKerning.class);
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(isr);
                String line;
                // The first pass only counts candidate lines so the array can be sized; the stream
                // is then opened again for parsing.
                int count = 0;
                while((line = reader.readLine()) != null) {
                    int firstSemicolon = line.indexOf(';');
                    int lastSemicolon = line.lastIndexOf(';');
                    // A candidate line has two different semicolons, the first not at position 0;
                    // a line with a third semicolon passes this test but fails to parse below.
                    if(firstSemicolon > 0 && lastSemicolon > 0 && firstSemicolon != lastSemicolon) {
                        count++;
                    }
                }
                reader.close();
                int[][] loaded = new int[count][];
                in = ClassResourceProvider.getStream(resourcePath, BuiltInKerning.class);
                isr = new InputStreamReader(in);
                reader = new BufferedReader(isr);
                int loadedCount = 0;
                while((line = reader.readLine()) != null) {
                    int firstSemicolon = line.indexOf(';');
                    int lastSemicolon = line.lastIndexOf(';');
                    if(firstSemicolon > 0 && lastSemicolon > 0 && firstSemicolon != lastSemicolon) {
                        // A non-numeric field drops the line, which is why the array is trimmed to
                        // loadedCount afterwards. Example: " 65 ; 86 ; -40" becomes {65, 86, -40}.
                        try {
                            int left = Integer.parseInt(line.substring(0, firstSemicolon).trim());
                            int right = Integer.parseInt(line.substring(firstSemicolon+1, lastSemicolon).trim());
                            int value = Integer.parseInt(line.substring(lastSemicolon+1).trim());
                            loaded[loadedCount++] = new int[]{left, right, value};
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
                reader.close();
                loaded = Arrays.copyOf(loaded, loadedCount);
                // Sorting by left value keeps rows with the same left in file order, because
                // sorting an object array is stable, so the first duplicate in the file still
                // wins.
                Arrays.sort(loaded, new Comparator<int[]>() {
                    @Override
                    public int compare(int[] o1, int[] o2) {
                        return Integer.compare(o1[0], o2[0]);
                    }
                });
                // Assigned only once fully built, so lookupPair never sees a partly filled array.
                pairs = loaded;
            } catch(IOException ioe) {
                ioe.printStackTrace(System.err);
            }
        }

        public int lookupPair(int left, int right) {
            // The null check is outside the lock, so threads arriving together may each run
            // loadPairs in turn, each producing the same content.
            if(pairs == null)
                loadPairs();
            // Linear scan: the first row matching both left and right wins; otherwise the result
            // is 0.
            for(int[] pair : pairs) {
                if(pair[0] == left && pair[1] == right)
                    return pair[2];
            }
            return 0;
        }
    }

    public static class SansDefaultTable extends KerningData {
    }

    public static class SansLevel1Table extends KerningData {
    }

    public static class SansLevel2Table extends KerningData {
    }

    public static class SansLevel3Table extends KerningData {
    }

    public static class SerifDefaultTable extends KerningData {
    }

    public static class SerifLevel1Table extends KerningData {
    }

    public static class SerifLevel2Table extends KerningData {
    }

    public static class SerifLevel3Table extends KerningData {
    }
}
