package com.melvatro.pdf.builder;

import com.melvatro.fonts.CachedFont;
import com.melvatro.html.doc.render.Box;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Tracks the open q/Q nesting depth, the outline tree, and named destinations that links and
 * outline items point to.
 */
public class AcroFieldBuilder extends PdfDocument {

    private HashMap<String, PdfArray> destinations;
    private int counter;
    private PageRenderer renderTarget;
    private HashMap<String, FontDictionary> fontCache2;
    private HashSet<Box> outlinedBoxes = null;

    /** Builds an /Encoding dictionary with a /Differences array of Windows-1252 glyph names. */
    private PdfDictionary2 buildDifferencesEncoding(CrossRefTable crossRefTable) {
        // In /Differences, a number sets the code for the names after it, and each later name
        // takes the next code. For example, 24 then breve..tilde covers 24-31, and 128 then
        // bullet..zcaron covers 128-158. Codes not listed keep the font's base encoding.
        PdfDictionary2 dict = new PdfDictionary2(crossRefTable);
        dict.put("Type", new PdfName("Encoding"));
        PdfArray enc = new PdfArray(crossRefTable);
        enc.addItem(new PdfNumber(24));
        enc.addItem(new PdfName("breve"));
        enc.addItem(new PdfName("caron"));
        enc.addItem(new PdfName("circumflex"));
        enc.addItem(new PdfName("dotaccent"));
        enc.addItem(new PdfName("hungarumlaut"));
        enc.addItem(new PdfName("ogonek"));
        enc.addItem(new PdfName("ring"));
        enc.addItem(new PdfName("tilde"));
        enc.addItem(new PdfNumber(39));
        enc.addItem(new PdfName("quotesingle"));
        enc.addItem(new PdfNumber(96));
        enc.addItem(new PdfName("grave"));
        enc.addItem(new PdfNumber(128));
        enc.addItem(new PdfName("bullet"));
        enc.addItem(new PdfName("dagger"));
        enc.addItem(new PdfName("daggerdbl"));
        enc.addItem(new PdfName("ellipsis"));
        enc.addItem(new PdfName("emdash"));
        enc.addItem(new PdfName("endash"));
        enc.addItem(new PdfName("florin"));
        enc.addItem(new PdfName("fraction"));
        enc.addItem(new PdfName("guilsinglleft"));
        enc.addItem(new PdfName("guilsinglright"));
        enc.addItem(new PdfName("minus"));
        enc.addItem(new PdfName("perthousand"));
        enc.addItem(new PdfName("quotedblbase"));
        enc.addItem(new PdfName("quotedblleft"));
        enc.addItem(new PdfName("quotedblright"));
        enc.addItem(new PdfName("quoteleft"));
        enc.addItem(new PdfName("quoteright"));
        enc.addItem(new PdfName("quotesinglbase"));
        enc.addItem(new PdfName("trademark"));
        enc.addItem(new PdfName("fi"));
        enc.addItem(new PdfName("fl"));
        enc.addItem(new PdfName("Lslash"));
        enc.addItem(new PdfName("OE"));
        enc.addItem(new PdfName("Scaron"));
        enc.addItem(new PdfName("Ydieresis"));
        enc.addItem(new PdfName("Zcaron"));
        enc.addItem(new PdfName("dotlessi"));
        enc.addItem(new PdfName("lslash"));
        enc.addItem(new PdfName("oe"));
        enc.addItem(new PdfName("scaron"));
        enc.addItem(new PdfName("zcaron"));
        enc.addItem(new PdfNumber(160));
        enc.addItem(new PdfName("Euro"));
        enc.addItem(new PdfNumber(164));
        enc.addItem(new PdfName("currency"));
        enc.addItem(new PdfNumber(166));
        enc.addItem(new PdfName("brokenbar"));
        enc.addItem(new PdfNumber(168));
        enc.addItem(new PdfName("dieresis"));
        enc.addItem(new PdfName("copyright"));
        enc.addItem(new PdfName("ordfeminine"));
        enc.addItem(new PdfNumber(172));
        enc.addItem(new PdfName("logicalnot"));
        // Code 173 is mapped to no glyph, so the names that follow start at 174 with registered.
        enc.addItem(new PdfName(".notdef"));
        enc.addItem(new PdfName("registered"));
        enc.addItem(new PdfName("macron"));
        enc.addItem(new PdfName("degree"));
        enc.addItem(new PdfName("plusminus"));
        enc.addItem(new PdfName("twosuperior"));
        enc.addItem(new PdfName("threesuperior"));
        enc.addItem(new PdfName("acute"));
        enc.addItem(new PdfName("mu"));
        enc.addItem(new PdfNumber(183));
        enc.addItem(new PdfName("periodcentered"));
        enc.addItem(new PdfName("cedilla"));
        enc.addItem(new PdfName("onesuperior"));
        enc.addItem(new PdfName("ordmasculine"));
        enc.addItem(new PdfNumber(188));
        enc.addItem(new PdfName("onequarter"));
        enc.addItem(new PdfName("onehalf"));
        enc.addItem(new PdfName("threequarters"));
        // Agrave..ydieresis are 64 names, which fill codes 192-255 in one run. Any insertion or
        // removal here shifts every later code.
        enc.addItem(new PdfNumber(192));
        enc.addItem(new PdfName("Agrave"));
        enc.addItem(new PdfName("Aacute"));
        enc.addItem(new PdfName("Acircumflex"));
        enc.addItem(new PdfName("Atilde"));
        enc.addItem(new PdfName("Adieresis"));
        enc.addItem(new PdfName("Aring"));
        enc.addItem(new PdfName("AE"));
        enc.addItem(new PdfName("Ccedilla"));
        enc.addItem(new PdfName("Egrave"));
        enc.addItem(new PdfName("Eacute"));
        enc.addItem(new PdfName("Ecircumflex"));
        enc.addItem(new PdfName("Edieresis"));
        enc.addItem(new PdfName("Igrave"));
        enc.addItem(new PdfName("Iacute"));
        enc.addItem(new PdfName("Icircumflex"));
        enc.addItem(new PdfName("Idieresis"));
        enc.addItem(new PdfName("Eth"));
        enc.addItem(new PdfName("Ntilde"));
        enc.addItem(new PdfName("Ograve"));
        enc.addItem(new PdfName("Oacute"));
        enc.addItem(new PdfName("Ocircumflex"));
        enc.addItem(new PdfName("Otilde"));
        enc.addItem(new PdfName("Odieresis"));
        enc.addItem(new PdfName("multiply"));
        enc.addItem(new PdfName("Oslash"));
        enc.addItem(new PdfName("Ugrave"));
        enc.addItem(new PdfName("Uacute"));
        enc.addItem(new PdfName("Ucircumflex"));
        enc.addItem(new PdfName("Udieresis"));
        enc.addItem(new PdfName("Yacute"));
        enc.addItem(new PdfName("Thorn"));
        enc.addItem(new PdfName("germandbls"));
        enc.addItem(new PdfName("agrave"));
        enc.addItem(new PdfName("aacute"));
        enc.addItem(new PdfName("acircumflex"));
        enc.addItem(new PdfName("atilde"));
        enc.addItem(new PdfName("adieresis"));
        enc.addItem(new PdfName("aring"));
        enc.addItem(new PdfName("ae"));
        enc.addItem(new PdfName("ccedilla"));
        enc.addItem(new PdfName("egrave"));
        enc.addItem(new PdfName("eacute"));
        enc.addItem(new PdfName("ecircumflex"));
        enc.addItem(new PdfName("edieresis"));
        enc.addItem(new PdfName("igrave"));
        enc.addItem(new PdfName("iacute"));
        enc.addItem(new PdfName("icircumflex"));
        enc.addItem(new PdfName("idieresis"));
        enc.addItem(new PdfName("eth"));
        enc.addItem(new PdfName("ntilde"));
        enc.addItem(new PdfName("ograve"));
        enc.addItem(new PdfName("oacute"));
        enc.addItem(new PdfName("ocircumflex"));
        enc.addItem(new PdfName("otilde"));
        enc.addItem(new PdfName("odieresis"));
        enc.addItem(new PdfName("divide"));
        enc.addItem(new PdfName("oslash"));
        enc.addItem(new PdfName("ugrave"));
        enc.addItem(new PdfName("uacute"));
        enc.addItem(new PdfName("ucircumflex"));
        enc.addItem(new PdfName("udieresis"));
        enc.addItem(new PdfName("yacute"));
        enc.addItem(new PdfName("thorn"));
        enc.addItem(new PdfName("ydieresis"));
        dict.put("Differences", enc);
        // Added to the table before returning, so callers can refer to it indirectly.
        crossRefTable.addNewObject(dict);
        return dict;
    }

    /**
     * Returns one font dictionary per font object name. The ref argument is used only when a
     * non-embedded font is first seen. Later calls return the cached dictionary whatever ref they
     * pass.
     */
    private PdfDictionary2 getOrCreateFont(PdfReference ref, CachedFont f) throws IOException {
        FontDictionary fd = fontCache2.get(f.getObjectName());
        if (fd == null) {
            if (f.isEmbedded())
                fd = new EmbeddedFontRef(objects, fontCache, f, true, false, config.getRootDictionary());
            else
                fd = new FontDictionary(objects, ref);
            objects.addNewObject(fd);
            fontCache2.put(f.getObjectName(), fd);
        }
        return fd;
    }

    /**
     * Builds a form filled with a single colour over its whole box. BBox is [0 0 w h] and the
     * matrix is the identity. For example, w=100, h=20 draws "0 0 100.0 20.0 re".
     */
    private ContentStream createFormXObject(float w, float h) {
        ContentStream ref = new ContentStream(objects);
        String cont = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 " + w + " " + h + " re\nf\n";
        ref.put("Subtype", new PdfName("Form"));
        ref.put("FormType", new PdfNumber(1));
        ref.put("Type", new PdfName("XObject"));

        PdfArray bbox = new PdfArray(objects);
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfReal(w));
        bbox.addItem(new PdfReal(h));
        ref.put("BBox", bbox);
        PdfArray matrix = new PdfArray(objects);
        matrix.addItem(new PdfNumber(1));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfNumber(1));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfNumber(0));

        ref.put("Matrix", matrix);
        ref.put("Resources", this.createProcSet());
        ref.appendContent(cont);
        objects.addNewObject(ref);
        return ref;
    }

    private final void addDepth(int depthDelta) {
        counter += depthDelta;
    }

    /**
     * Number of saveState calls not yet matched by restoreState. Callers must pair them so the q
     * and Q operators balance.
     */
    public final int getDepth() {
        return counter;
    }

    public final void saveState() {
        addDepth(1);
        pageBuilder.writeDiagnostics("q\n");
    }

    public final void restoreState() {
        addDepth(-1);
        pageBuilder.writeDiagnostics("Q\n");
    }

    public void addOutline(int level, String title, String destination, Box target) throws PdfEncryptionException, IOException {
        // Each target box gets at most one outline entry, and later calls for the same box are
        // ignored. A null target also counts once.
        if (title == null && level < 1) return;
        if (outlinedBoxes == null) outlinedBoxes = new HashSet<Box>();
        else {
            if (outlinedBoxes.contains(target)) {
                return;
            }
        }
        outlinedBoxes.add(target);
        PdfDictionary2 parent = null;
        PdfReference outlines = (PdfReference) catalog.get("Outlines");
        // The outline root is created on first use with Count 0. The catalog is also set to show
        // outlines when the document opens.
        if (outlines == null) {
            parent = new PdfDictionary2(objects);
            parent.put("Type", new PdfName("Outlines"));
            parent.put("Count", new PdfNumber(0));
            objects.addNewObject(parent);
            catalog.put("Outlines", new PdfReference(parent.objectNumber, objects));
            catalog.put("PageMode", new PdfName("UseOutlines"));
            outlines = new PdfReference(parent.objectNumber, objects);
        } else {
            try {
                parent = (PdfDictionary2) objects.resolve(outlines);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }

        OutlineItem siblingLast = null;
        PdfReference last = (PdfReference) parent.get("Last");
        if (last != null) {
            siblingLast = (OutlineItem) objects.resolve(last);
        }
        // Registered before any reference to its objectNumber is built.
        OutlineItem o = new OutlineItem(objects, this, destination, title, level);

        objects.addNewObject(o);
        PdfReference dest;
        // Only ids that begin with '#' get a /Dest. Other entries are added without one.
        if (renderTarget.acceptsId(destination)) {
            dest = createDestinationRef(destination);
            if (dest != null)
                o.put("Dest", dest);
        }
        // A level-1 item is appended as the last top-level sibling and linked to the previous last
        // item through Prev/Next. Count is read back as a PdfNumber, which holds because the root
        // was created with one.
        if (level == 1) {
            if (siblingLast != null) {
                siblingLast.put("Next", new PdfReference(o.objectNumber, objects));
                o.put("Prev", new PdfReference(siblingLast.objectNumber, objects));
            } else {
                parent.put("First", new PdfReference(o.objectNumber, objects));
            }
            int oc = ((PdfNumber) parent.get("Count")).value;
            parent.put("Last", new PdfReference(o.objectNumber, objects));
            parent.put("Count", new PdfNumber(++oc));
            o.put("Parent", outlines);
        } else {
            // Deeper levels hang under the last item of each level; missing intermediate levels are created empty
            OutlineItem parentItem = siblingLast;
            // No top-level item exists yet, so an empty level-1 item becomes the root's only
            // child. That makes Count exactly 1.
            if (parentItem == null) {
                parentItem = new OutlineItem(objects, this, 1);
                objects.addNewObject(parentItem);
                parent.put("First", new PdfReference(parentItem.objectNumber, objects));
                parent.put("Last", new PdfReference(parentItem.objectNumber, objects));

                parent.put("Count", new PdfNumber(1));
                parentItem.put("Parent", outlines);
            }
            // Walks down through the last child at each level from 2 to level-1, creating empty
            // items where none exist. For example, a first level-3 entry creates empty level-1 and
            // level-2 items above it.
            for (int j = 2; j < level; j++) {

                OutlineItem sibling = null;
                PdfReference siblingRef = (PdfReference) parentItem.get("Last");

                if (siblingRef != null) {
                    sibling = (OutlineItem) (objects.resolve(siblingRef));
                }

                OutlineItem item = null;
                if (sibling == null) {
                    item = new OutlineItem(objects, this, j);
                    objects.addNewObject(item);
                    parentItem.addChild(item);

                } else {
                    item = sibling;
                }
                parentItem = item;

            }
            parentItem.addChild(o);
        }

    }

    PdfReference createDestinationRef(String id) {
        if (destinations == null) {
            destinations = new HashMap<String, PdfArray>();
        }
        // For example, "#top" is stored under "top", and "#" alone or an id without '#' yields no
        // destination.
        if (!id.startsWith("#")) {
            return null;
        }
        id = id.substring(1);
        if (id.length() < 1) return null;
        PdfArray destArray = destinations.get(id);
        if (destArray != null) {
            return new PdfReference(destArray.objectNumber, objects);
        } else {
            // An unknown id gets an empty array now. addFitHDestination fills it in place later,
            // so references handed out earlier end up pointing at the page.
            destArray = createDestination(id);
            return new PdfReference(destArray.objectNumber, objects);

        }
    }


    private PdfArray createDestination(String id) {
        if (destinations == null) {
            destinations = new HashMap<String, PdfArray>();
        }
        PdfArray dest = new PdfArray(objects);
        objects.addNewObject(dest);
        destinations.put(id, dest);
        return dest;
    }

    /**
     * Keys are bare ids without '#', matching the stripped keys in createDestinationRef.
     */
    public void addFitHDestination(float top, String id) {
        if (!renderTarget.hasId(id)) return;
        if (destinations == null) {
            destinations = new HashMap<String, PdfArray>();
        }

        PdfArray dest = destinations.get(id);
        String rest = "FitH";
        if (dest != null) {
            // The first placement of an id wins. An array that is already filled is left
            // unchanged.
            if (dest.size() > 0) {
                return;
            }
        } else {
            dest = new PdfArray(objects);
            objects.addNewObject(dest);
        }
        // The result is [pageRef /FitH top], which points to the current page and scrolls to the
        // given top.
        dest.addItem(new PdfReference(pageBuilder.objectNumber, objects));
        dest.addItem(new PdfName(rest));
        dest.addItem(new PdfReal(pageBuilder.formatNumber((double) top)));
        destinations.put(id, dest);
    }

}
