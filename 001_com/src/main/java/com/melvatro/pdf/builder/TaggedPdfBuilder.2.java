package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream2;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Responsible for creating PDF objects such as fonts, outlines and destinations.
 */
public class TaggedPdfBuilder extends PdfContext
{
	private HashMap <String, FontBuilder> fontBuilders; 
	// depth of saved graphics states (q/Q)
	private int objectIndex;
	private BaseRenderer2 anchorIndex;
	private HashMap<String, PdfArray> destinations;
	private HashSet<RenderBox> outlinedBoxes;

    private PdfDictionary createEncoding(PdfReader reader)
    {
        PdfDictionary enc = new PdfDictionary(reader);
        enc.put("Type", new PdfName("Encoding"));
        PdfArray diff = new com.melvatro.pdf.parser.obj.PdfArray(reader);

        diff.add(new PdfNumber(24)); // rest from there

        diff.add(new PdfName("breve"));
        diff.add(new PdfName("caron"));
        diff.add(new PdfName("circumflex"));
        diff.add(new PdfName("dotaccent"));
        diff.add(new PdfName("hungarumlaut"));
        diff.add(new PdfName("ogonek"));
        diff.add(new PdfName("ring"));
        diff.add(new PdfName("tilde"));

        diff.add(new PdfNumber(39)); // rest from there

        diff.add(new PdfName("quotesingle"));
        diff.add(new PdfNumber(96)); // from there
        diff.add(new PdfName("grave"));
        diff.add( new PdfNumber(128)); // from there

        diff.add(new PdfName("bullet"));
        diff.add(new PdfName("dagger"));
        diff.add(new PdfName("daggerdbl"));
        diff.add(new PdfName("ellipsis"));
        diff.add(new PdfName("emdash"));
        diff.add(new PdfName("endash"));
        diff.add(new PdfName("florin"));
        diff.add(new PdfName("fraction"));
        diff.add(new PdfName("guilsinglleft"));
        diff.add(new PdfName("guilsinglright"));
        diff.add(new PdfName("minus"));
        diff.add(new PdfName("perthousand"));
        diff.add(new PdfName("quotedblbase"));
        diff.add(new PdfName("quotedblleft"));
        diff.add(new PdfName("quotedblright"));
        diff.add(new PdfName("quoteleft"));
        diff.add(new PdfName("quoteright"));
        diff.add(new PdfName("quotesinglbase"));
        diff.add(new PdfName("trademark"));
        diff.add(new PdfName("fi"));
        diff.add(new PdfName("fl"));
        diff.add(new PdfName("Lslash"));
        diff.add(new PdfName("OE"));
        diff.add(new PdfName("Scaron"));
        diff.add(new PdfName("Ydieresis"));
        diff.add(new PdfName("Zcaron"));
        diff.add(new PdfName("dotlessi"));
        diff.add(new PdfName("lslash"));
        diff.add(new PdfName("oe"));
        diff.add(new PdfName("scaron"));
        diff.add(new PdfName("zcaron "));

        diff.add(new PdfNumber(160)); // rest from there
        diff.add(new PdfName("Euro"));
        diff.add(new PdfNumber(164)); // rest from there
        diff.add(new PdfName("currency"));
        diff.add(new PdfNumber(166)); // rest from there
        diff.add(new PdfName("brokenbar"));
        diff.add(new PdfNumber(168)); // rest from there
        diff.add(new PdfName("dieresis"));
        diff.add(new PdfName("copyright"));
        diff.add(new PdfName("ordfeminine"));

        diff.add(new PdfNumber(172)); // rest from there
        diff.add(new PdfName("logicalnot"));
        diff.add(new PdfName(".notdef"));
        diff.add(new PdfName("registered"));
        diff.add(new PdfName("macron"));
        diff.add(new PdfName("degree"));
        diff.add(new PdfName("plusminus"));
        diff.add(new PdfName("twosuperior"));
        diff.add(new PdfName("threesuperior"));
        diff.add(new PdfName("acute"));
        diff.add(new PdfName("mu"));

        diff.add(new PdfNumber(183)); // rest from there
        diff.add(new PdfName("periodcentered"));
        diff.add(new PdfName("cedilla"));
        diff.add(new PdfName("onesuperior"));
        diff.add(new PdfName("ordmasculine"));

        diff.add(new PdfNumber(188)); // rest from there
        diff.add(new PdfName("onequarter"));
        diff.add(new PdfName("onehalf"));
        diff.add(new PdfName("threequarters"));

        diff.add(new PdfNumber(192)); // rest from there
        diff.add(new PdfName("Agrave"));
        diff.add(new PdfName("Aacute"));
        diff.add(new PdfName("Acircumflex"));
        diff.add(new PdfName("Atilde"));
        diff.add(new PdfName("Adieresis"));
        diff.add(new PdfName("Aring"));
        diff.add(new PdfName("AE"));
        diff.add(new PdfName("Ccedilla"));
        diff.add(new PdfName("Egrave"));
        diff.add(new PdfName("Eacute"));
        diff.add(new PdfName("Ecircumflex"));
        diff.add(new PdfName("Edieresis"));
        diff.add(new PdfName("Igrave"));
        diff.add(new PdfName("Iacute"));
        diff.add(new PdfName("Icircumflex"));
        diff.add(new PdfName("Idieresis"));
        diff.add(new PdfName("Eth"));
        diff.add(new PdfName("Ntilde"));
        diff.add(new PdfName("Ograve"));
        diff.add(new PdfName("Oacute"));
        diff.add(new PdfName("Ocircumflex"));
        diff.add(new PdfName("Otilde"));
        diff.add(new PdfName("Odieresis"));
        diff.add(new PdfName("multiply"));
        diff.add(new PdfName("Oslash"));
        diff.add(new PdfName("Ugrave"));
        diff.add(new PdfName("Uacute"));
        diff.add(new PdfName("Ucircumflex"));
        diff.add(new PdfName("Udieresis"));
        diff.add(new PdfName("Yacute"));
        diff.add( new PdfName("Thorn"));
        diff.add(new PdfName("germandbls"));
        diff.add(new PdfName("agrave"));
        diff.add(new PdfName("aacute"));
        diff.add(new PdfName("acircumflex"));
        diff.add(new PdfName("atilde"));
        diff.add(new PdfName("adieresis"));
        diff.add(new PdfName("aring"));
        diff.add(new PdfName("ae"));
        diff.add(new PdfName("ccedilla"));
        diff.add(new PdfName("egrave"));
        diff.add(new PdfName("eacute"));
        diff.add(new PdfName("ecircumflex"));
        diff.add(new PdfName("edieresis"));
        diff.add( new PdfName("igrave"));
        diff.add(new PdfName("iacute"));
        diff.add(new PdfName("icircumflex"));
        diff.add(new PdfName("idieresis"));
        diff.add(new PdfName("eth"));
        diff.add(new PdfName("ntilde"));
        diff.add(new PdfName("ograve"));
        diff.add(new PdfName("oacute"));
        diff.add(new PdfName("ocircumflex"));
        diff.add(new PdfName("otilde"));
        diff.add(new PdfName("odieresis"));
        diff.add(new PdfName("divide"));
        diff.add(new PdfName("oslash"));
        diff.add(new PdfName("ugrave"));
        diff.add(new PdfName("uacute"));
        diff.add(new PdfName("ucircumflex"));
        diff.add(new PdfName("udieresis"));
        diff.add( new PdfName("yacute"));
        diff.add(new PdfName("thorn"));
        diff.add(new PdfName("ydieresis"));

        // The Differences array pairs a start code with names that take consecutive codes from
        // there, so 24 maps breve to 24 through tilde to 31, and 192 runs Agrave to ydieresis over
        // 192..255. Codes not listed keep the glyphs of the base encoding.
        enc.put("Differences", diff);
        // Registering the dictionary gives it an object number, so fonts can refer to it.
        reader.addNewObject(enc);
        return enc;
    }


	private PdfDictionary getFontDict(PdfReference parentRef, FontCacheEntry font)
	{
		// Builders are cached by cache key, so each font gets one PDF object no matter how often
		// it is requested.
		FontBuilder fb = fontBuilders.get(font.getCacheKey());
		if(fb == null)
		{
			// The parent reference is used only for simple fonts; composite builders ignore it.
			fb = font.isComposite()
					? new CompositeFontBuilder(pdfReader, ownerBuilder, font,true, false, evaluationMode)
					: new FontBuilder(pdfReader, parentRef);
			this.pdfReader.addNewObject(fb);
			fontBuilders.put(font.getCacheKey(), fb);
		}

		return fb;
	}
	
	private PdfStream2 createRectForm(float W, float H)
	{
		PdfStream2 form = new PdfStream2(this.pdfReader);
		// The same colour is set for stroke and fill, and the rectangle is filled from the origin,
		// so it covers exactly the W by H BBox.
		String cm = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 " + W + " " + H + " re\nf\n";
		form.put("Subtype", new PdfName("Form"));
		form.put("FormType", new PdfNumber(1));
		form.put("Type", new PdfName("XObject"));
		
		PdfArray bbox = new PdfArray(pdfReader);
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfReal(W));
		bbox.add(new PdfReal(H));
		form.put("BBox", bbox);
		
		PdfArray matrix = new PdfArray(pdfReader);
		// Identity matrix: the form draws in the coordinates of whoever paints it.
		matrix.add(new PdfNumber(1));
		matrix.add(new PdfNumber(0));
		matrix.add(new PdfNumber(0));
		matrix.add(new PdfNumber(1));
		matrix.add(new PdfNumber(0));
		matrix.add(new PdfNumber(0));
		form.put("Matrix", matrix);
		
		form.put("Resources", createProcSetResources());

		form.setContent(cm);
		pdfReader.addNewObject(form);
		return form;
	}
	
	private final void adjustSaveDepth(int len)
	{
		// Each q must be matched by a Q; this counter lets callers check the nesting or unwind it.
		this.objectIndex += len;
	}

	public final int getSaveDepth()
	{
		return this.objectIndex;
	}

	public final void saveState()
	{
		adjustSaveDepth(1);
		this.currentPage.appendContent("q\n");
	}

	public final void restoreState()
	{
		adjustSaveDepth(-1);
		this.currentPage.appendContent("Q\n");
	}

	public void addOutlineItem(int outlineLevel, String outlineName, String anchorName, RenderBox forBox) throws PdfParseException {
		// Entries with no title and no positive level are dropped.
		if (outlineName == null && outlineLevel < 1) {
			return;
		}
		if (outlinedBoxes == null) {
			outlinedBoxes = new HashSet<>();
		} else if (outlinedBoxes.contains(forBox)) {
			return;
		}
		outlinedBoxes.add(forBox);
		PdfDictionary dsts = null;
		PdfReference outlinesRef = (PdfReference) this.catalog.get("Outlines");
		// The outline root is created on first use, and the catalog is set to open the viewer with
		// the outline panel showing.
		if (outlinesRef == null) {
			dsts = new PdfDictionary(this.pdfReader);
			dsts.put("Type", new PdfName("Outlines"));
			dsts.put("Count", new PdfNumber(0));
			this.pdfReader.addNewObject(dsts);
			this.catalog.put("Outlines", new PdfReference(dsts.objectNumber, this.pdfReader));
			this.catalog.put("PageMode", new PdfName("UseOutlines"));
			outlinesRef = new PdfReference(dsts.objectNumber, this.pdfReader);
		} else {
			try {
				dsts = (PdfDictionary)this.pdfReader.resolve(outlinesRef);
			} catch (PdfParseException e) {
				e.printStackTrace();
			}
		}
		OutlineItem lastM = null;
		PdfReference lastRef =  (PdfReference)dsts.get("Last");
		if (lastRef != null)
			lastM = (OutlineItem) this.pdfReader.resolve(lastRef);
		OutlineItem item = new OutlineItem(this.pdfReader, this, anchorName, outlineName, outlineLevel);
		this.pdfReader.addNewObject(item);
		PdfReference itemRef = null;
		// The destination may still be an empty array here; addFitHDestination fills it in place
		// once the target is placed, so outline entries can come before their anchors.
		if (anchorIndex.isLinkedAnchor(anchorName)) {
			itemRef = getDestinationRef(anchorName);
			if (itemRef != null)
				item.put("Dest", itemRef);
		}
		PdfReference mRef;
		// Top-level items are chained after the current last one through Next/Prev, and the root
		// Count grows by one.
		if (outlineLevel == 1) {
			if (lastM != null) {
				lastM.put("Next", new PdfReference(item.objectNumber, this.pdfReader));
				item.put("Prev", new PdfReference(lastM.objectNumber, this.pdfReader));
			} else {
				dsts.put("First", new PdfReference(item.objectNumber, this.pdfReader));
			}
			PdfNumber lmCount = (PdfNumber)dsts.get("Count");
			int lc = lmCount.value;
			dsts.put("Last", new PdfReference(item.objectNumber, this.pdfReader));
			dsts.put("Count", new PdfNumber(++lc));
			item.put("Parent", outlinesRef);
		} else {
			OutlineItem m = lastM;
			// A deeper item with no top-level entry yet gets an untitled level-1 placeholder as
			// its ancestor.
			if (m == null) {
				m = new OutlineItem(this.pdfReader, this, 1);
				pdfReader.addNewObject(m);
				dsts.put("First", new PdfReference(m.objectNumber, this.pdfReader));
				dsts.put("Last", new PdfReference(m.objectNumber, this.pdfReader));
				dsts.put("Count", new PdfNumber(1));
				m.put("Parent", outlinesRef);
			}
			// walk down (or create) the intermediate levels via each level's last child
			for (int k = 2; k < outlineLevel; k++) {
				OutlineItem container = null;
				mRef =  (PdfReference)m.get("Last");
				if (mRef != null)
					container = (OutlineItem)this.pdfReader.resolve(mRef);
				if (container == null) {
					container = new OutlineItem(this.pdfReader, this, k);
					this.pdfReader.addNewObject(container);
					m.appendOutline(container);
				}
				m = container;
			}
			m.appendOutline(item);
		}
	}

	/**
	 * Only anchors of the form "#name" yield a reference; the map key drops the '#', so "#intro"
	 * is stored as "intro". The same array is returned on every call, so all links share one
	 * destination object.
	 */
	PdfReference getDestinationRef(String anchorName)
	{
		if(destinations == null)
			destinations = new HashMap<>();
		
		if (!anchorName.startsWith("#"))
			return null;
		anchorName = anchorName.substring(1);
		// A bare "#" names no anchor.
		if (anchorName.length() < 1)
			return null;
		PdfArray dest = destinations.get(anchorName);
		if (dest != null)
			return new PdfReference(dest.objectNumber, pdfReader);
		dest = createDestination(anchorName);
		return new PdfReference(dest.objectNumber, pdfReader);
	}

	/**
	 * The new array starts empty and is added to the reader at once, so references to it stay
	 * valid until addFitHDestination fills it.
	 */
	private PdfArray createDestination(String anchorName)
	{
		if (destinations == null)
			destinations = new HashMap<>();
		PdfArray dest = new PdfArray(this.pdfReader);
		this.pdfReader.addNewObject(dest);
		destinations.put(anchorName, dest);
		return dest;
	}

	/**
	 * Anchors that nothing links to get no destination. The name is used as the map key as given,
	 * with no leading '#'.
	 */
	public void addFitHDestination(float dy, String anchorName)
	{
		if (!anchorIndex.isLinkTarget(anchorName))
			return;
		if (destinations == null)
			destinations = new HashMap<String, PdfArray>();
		PdfArray dest = destinations.get(anchorName);
		if (dest != null) {
			// The first placement of an anchor wins; later boxes with the same name do not move
			// it.
			if (dest.size() > 0)
				return;
		} else {
			dest = new PdfArray(this.pdfReader);
			this.pdfReader.addNewObject(dest);
		}
		// The destination reads [page /FitH top]: jump to the current page, fit its width and
		// scroll to dy converted to PDF y.
		dest.add(new PdfReference(this.currentPage.objectNumber,
				this.pdfReader));
		dest.add(new PdfName("FitH"));
		dest.add(new PdfReal(this.currentPage.toPdfY(dy)));
		this.destinations.put(anchorName, dest);
	}
}
