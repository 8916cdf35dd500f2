package com.melvatro.pdf.builder;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheEntry;
import com.melvatro.cache.img.BmpFormatException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.TaggedOutput.StructureType;
import com.melvatro.html.parser.ElementType;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.rtf.RtfState;
import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

// PDF document builder: output intents, watermark and alpha-state resources,
// and the structure-tree tagging helpers.
public class AcroFieldBuilder extends PdfDocument {

	private static final String XMP_PACKET_HEADER = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n";

	// image XObjects by resource name
	protected HashMap<String, ImageXObject> imageCache;
	protected int nameCounter;
	private HashMap<Integer, PdfDictionary2> alphapStates;
	private PageRenderer renderTarget;

	protected PageWriter previousWriter;

	// open structure elements, innermost on top
	private Stack<PdfDictionary2> structStack;

	private final String registerImage(CachedImage s, String imageMap, boolean selfUrl) throws IOException {
		if (pageBuilder == null)
			return null;

		try {
			String resName;
			ImageXObject ix = findPattern(null, imageMap, selfUrl);
			if (ix == null) {
				// img and watermark names share one counter, so resource names never collide. An
				// image with a mask uses two numbers.
				resName = "img" + nameCounter++;
				ix = new ImageXObject(objects, resName, s, config.isDraftMode());
				objects.addNewObject(ix);
				imageCache.put(resName, ix);
				ImageXObject2 maskImg = ix.maskImage;
				if (maskImg != null) {
					// In draft mode the mask is not registered; a status message is added instead.
					if (config.isDraftMode())
						renderTarget.statusMessages.add(StatusMessage.getMessage(1, null));
					else {
						resName = "img" + nameCounter++;
						maskImg.setResourceName(resName);
						imageCache.put(resName, maskImg);
						pageBuilder.annotationsAdded = true;
						addOutputIntents();
					}
				}
			}
			// Reused images are still added to the current page's XObjects, since the resources
			// belong to each page.
			pageBuilder.addXObject(ix, ix.objectNumber, ix.resourceName);
			ImageXObject2 maskImg = ix.maskImage;
			if (maskImg != null) {
				pageBuilder.addXObject(maskImg, maskImg.objectNumber, maskImg.resourceName);
				pageBuilder.annotationsAdded = true;
				addOutputIntents();
			}

			return ix.resourceName;
		} catch (BmpFormatException e) {
			// An unreadable BMP gives null instead of a resource name, the same as having no page
			// builder.
			return null;
		}
	}


	public final void addOutputIntents() throws IOException {
		// The output intent is written at most once per catalog, and later calls do nothing.
		if (catalog.get("OutputIntents") == null) {
			PdfArray items = new PdfArray(objects);
			catalog.put("OutputIntents", items);
			PdfDictionary2 item = new PdfDictionary2(objects);
			items.addItem(item);
			item.put("OutputCondition", new PdfString("sRGB"));

			item.put("Type", new PdfName("OutputIntent"));
			item.put("S", new PdfName("GTS_PDFA1"));
			item.put("OutputConditionIdentifier", new PdfString("sRGB"));
			item.put("Info", new PdfString("sRGB"));
			CacheEntry item2 = fontCache.resourceCache.getItem("java:resources/srgb.icc");
			ContentStream stream = new ContentStream(objects);
			objects.addNewObject(stream);
			// N 3 marks the ICC profile as three-component RGB.
			stream.put("N", new PdfNumber(3));
			// If reading is terminated, the stream object still exists and is still referenced
			// below.
			try {
				stream.setRawBytes(item2.getBytes(fontCache.resourceCache));
			} catch (ForcedTerminationException e) {
			}
			item.put("DestOutputProfile", new PdfReference(stream.objectNumber, objects));
		}

	}

	private String addAlphaState(int alpha) {
		// Dictionaries are keyed by alpha level, so each distinct level creates one indirect
		// object that is shared across every page that uses it.
		Integer key = new Integer(alpha);
		PdfDictionary2 dictionary = null;
		if (alphapStates == null)
			alphapStates = new HashMap<>();
		else
			dictionary = alphapStates.get(key);

		// Adds the page transparency group at most once per page builder, and only for levels
		// below full opacity.
		if (alpha != 255 && pageBuilder.get("Group") == null) { // the reset state doesn't need the groupDict
			// create a new grouping state only once
			PdfDictionary2 groupDict = new PdfDictionary2(objects);
			groupDict.put("Type", new PdfName("Group"));
			groupDict.put("S", new PdfName("Transparency"));
			groupDict.put("I", new PdfBoolean(false));
			groupDict.put("CS", new PdfName("DeviceRGB"));
			groupDict.put("K", new PdfBoolean(false));
			pageBuilder.put("Group", groupDict);
		}

		String stateId;
		if (alpha == 255) // the "reset" state
			stateId = "GStateReset";
		else
			stateId = "GState" + alpha;

		if (dictionary == null) { // no such state yet, create one
			dictionary = new PdfDictionary2(objects);
			// The same real is used for stroking (CA) and non-stroking (ca) opacity. For example,
			// level 128 gives about 0.502.
			PdfReal alph = new PdfReal(alpha / 255f);
			dictionary.put("CA", alph);
			dictionary.put("ca", alph);
			objects.addNewObject(dictionary);
			alphapStates.put(key, dictionary);
		}

		PdfDictionary2 rsrcDict = (PdfDictionary2) pageBuilder.getResources().get("ExtGState");
		if (rsrcDict == null) {
			rsrcDict = new PdfDictionary2(objects);
			pageBuilder.getResources().put("ExtGState", rsrcDict);
		}
		// The state is registered in the current page's ExtGState on every call, even when the
		// dictionary was cached, because each page needs its own resource entry.
		rsrcDict.put(stateId, new PdfReference(dictionary.objectNumber, objects));

		return stateId;
	}

	public String addWatermark(float x, float y, PageSize size,
							   float pageHeight, float alpha, float width, float height, boolean fitInside, boolean fitOutside)
		throws IOException {
		String name = "watermark" + nameCounter++;
		// Only one level is saved, so a nested addWatermark would overwrite the writer that
		// endWatermark and restoreMainStream return to.
		previousWriter = pageBuilder;
		pageBuilder = new WatermarkAnnotation(objects, size, pageHeight, false, x, y, height, width, fitInside, fitOutside, this);
		objects.addNewObject(pageBuilder);
		WatermarkAnnotation ghostAnnotation = new WatermarkAnnotation(objects, size, pageHeight, true, x, y, height, width, fitInside, fitOutside, this);
		objects.addNewObject(ghostAnnotation);
		ghostAnnotation.linkTo((WatermarkAnnotation)pageBuilder);
		if (extraBuilders == null)
			extraBuilders = new HashMap<>();
		// The main annotation is stored under the returned name, and the linked ghost copy is
		// stored under that name plus "r".
		extraBuilders.put(name, (WatermarkAnnotation)pageBuilder);
		extraBuilders.put(name + "r", ghostAnnotation);
		// Rounds to the nearest integer level before lookup. For example, alpha 0.5 gives 255 *
		// 0.5 + 0.5 = 128, and alpha 1.0 gives 255, which is the reset state.
		setGraphicsState((int) (255f * alpha + 0.5f));

		// The flag stays set until endWatermark.
		closed = true;
		return name;
	}

	public void endWatermark() throws IOException {
		pageBuilder = previousWriter;
		resetGraphicsState();

		closed = false;
	}

	public void restoreMainStream() {
		pageBuilder = previousWriter;
	}

	public void replayWatermark(String prefix, String sectionName) throws IOException {
		if (extraBuilders == null)
			return;
		// An unknown prefix, or no watermarks at all, leaves the page unchanged.
		WatermarkAnnotation src = extraBuilders.get(prefix);
		if (src != null) {
			WatermarkAnnotation copy = new WatermarkAnnotation(src);
			objects.addNewObject(copy);
			copy.finishAppearance();
			pageBuilder.addAnnotation(copy);

			// Every replayed copy takes a new StructParent key from pageCounter.
			copy.putAnnotationEntry("StructParent", new PdfNumber(pageCounter++));

			addAnnotationElement(copy, sectionName, null, pageTemplate, 0f, 0f, null);
		}
	}

  public void addTableTag(Color2 borderColor, boolean borderVisible, float left, float bottom, int cellPadding, int cellSpacing, int zIndex,
                            int defaultFloat, String name, String clazz, String layoutType) {
    createStructElement(StructureType.Table, name, null, clazz, left, bottom, layoutType);
  }

  public void addStructElement(StructureType type, String name, float left, float bottom, String clazz, String layoutType) {
    createStructElement(type, name, null, clazz, left, bottom, layoutType);
  }

  public void addTableRowTag(RtfState[] cells, Color2 borderColor, boolean borderVisible, boolean borderVisible2, boolean isRowVertical, String name, float left, float bottom, String clazz, String layoutType) {
    createStructElement(StructureType.TR, name, null, clazz, left, bottom, layoutType);
  }

  public void addStructTag(StructureType type, boolean isRowVertical, float indent, String name, float left, float bottom, String clazz, String layoutType) {
    createStructElement(type, name, null, clazz, left, bottom, layoutType);
  }

  public void endRegion(boolean vertical) {
    resetPending();
  }

  public void endElement() {
    resetPending();
  }

  public void endBlock() {
    resetPending();
  }

  public void endSection() {
    resetPending();
  }

  public void addMappedTag(boolean isDivision, int depth, int lineHeight, int naturalLines, int zIndex, float opacity, Color2 background, String name, float left, float bottom, String clazz, String layoutType) {
    // Tags that do not match fall back to Div. Comparisons ignore case, and NAV and SECTION both
    // map to Sect.
    StructureType type = StructureType.Div;
    if ("P".equalsIgnoreCase(layoutType))
      type = StructureType.Div;
    else if ("NAV".equalsIgnoreCase(layoutType))
      type = StructureType.Sect;
    else if ("MAIN".equalsIgnoreCase(layoutType))
      type = StructureType.Part;
    else if ("SECTION".equalsIgnoreCase(layoutType))
      type = StructureType.Sect;
    else if ("ARTICLE".equalsIgnoreCase(layoutType))
      type = StructureType.Art;
    else if ("CAPTION".equalsIgnoreCase(layoutType))
      type = StructureType.Caption;
    else if ("FIGURE".equalsIgnoreCase(layoutType))
      type = StructureType.Figure;
    else if ("FIGCAPTION".equalsIgnoreCase(layoutType))
      type = StructureType.Caption;
    else if ("BLOCKQUOTE".equalsIgnoreCase(layoutType))
      type = StructureType.BlockQuote;
    else if ("H1".equalsIgnoreCase(layoutType))
      type = StructureType.H1;
    else if ("H2".equalsIgnoreCase(layoutType))
      type = StructureType.H2;
    else if ("H3".equalsIgnoreCase(layoutType))
      type = StructureType.H3;
    else if ("H4".equalsIgnoreCase(layoutType))
      type = StructureType.H4;
    else if ("H5".equalsIgnoreCase(layoutType))
      type = StructureType.H5;
    else if ("H6".equalsIgnoreCase(layoutType))
      type = StructureType.H6;
    else if ("MATH".equalsIgnoreCase(layoutType))
      type = StructureType.Formula;
    else if (ElementType.paragraphTag.toString().equalsIgnoreCase(layoutType))
      type = StructureType.P;
    else if (ElementType.textBlockTag.toString().equalsIgnoreCase(layoutType))
      type = StructureType.P;
    createStructElement(type, name, null, clazz, left, bottom, layoutType);
  }

  public void endStructure() {
    resetPending();
  }

  public void skipTag(boolean isDivision, String name, float left, float bottom, String clazz, String layoutType) {
  }

  public void noOp() {
  }

  public void addTocTag(boolean isDivision, int depth, int lineHeight, String context, float left, float bottom, String clazz, String layoutType) {
    // Only an exact "TOC" gives a TOC, and every other layout type gives a list.
    createStructElement("TOC".equals(layoutType) ? StructureType.TOC : StructureType.L, context, null, clazz, left, bottom, layoutType);
  }

  public void addListItemTag(int itemType, boolean isDivision, String ordinalNumber, int lineHeight, String name, float left, float bottom, String clazz, String layoutType) {
    StructureType t;
    // The negative item types pick TOCI, Lbl and LBody, and any other value gives LI.
    switch (itemType) {
      case -3:
        t = StructureType.TOCI;
        break;
      case -2:
        t = StructureType.Lbl;
        break;
      case -1:
        t = StructureType.LBody;
        break;
      default:
        t = StructureType.LI;
    }
    createStructElement(t, name, null, clazz, left, bottom, layoutType);
  }

  public void endBlockElement(CssStyle.TextAlign align, boolean addRestIndent) {
    resetPending();
  }

  public void endTagScope() {
    resetPending();
  }

  public void addNoteTag(String href, float left, float bottom, int mcid, String clazz, String layoutType) {
    // Text outside a paragraph, link or heading gets an implicit P. The marker left on that P lets
    // closeSpan or closeTag end it.
    String s = structStack.peek().get("S").toString();
    if (!s.equals("/P") && !s.equals("/Link") && !s.startsWith("/H")) {
      createStructElement(StructureType.P, href, null, clazz, left, bottom, layoutType);
      structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
    }
    openMarkedContent("note".equals(layoutType) ? StructureType.Note : StructureType.Span, mcid, clazz);
    registerParentTreeKey(mcid, false);
  }

  public void closeSpan(int mcid) {
    closeMarkedContent(StructureType.Span, mcid);
    PdfDictionary2 elem = structStack.peek();
    // The implicit paragraph opened with the span gets a second resetPending call, and its marker
    // is removed so this happens only once.
    if (elem.get("PD4MLComment") != null) {
      elem.remove("PD4MLComment");
      resetPending();
    }
  }

  public void addTextTag(String text, boolean bold, String href, float left, float bottom, int mcid, String clazz, String layoutType)
    throws IOException {
    String s = structStack.peek().get("S").toString();
    // Unlike addNoteTag, a Link parent is not accepted here, so text directly under a link gets an
    // implicit P.
    if (!s.equals("/P") && !s.startsWith("/H")) {
      createStructElement(StructureType.P, href, null, clazz, left, bottom, layoutType);
      structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
    }
    addInlineTag(href, null, clazz, left, bottom, layoutType);
    // A negative mcid means there is no marked content to open.
    if (mcid >= 0) {
      addNoteTag(href, left, bottom, mcid, clazz, layoutType);
    }
  }

  public void closeTag(boolean simpleParsing, int mcid) {
    if (mcid >= 0)
      closeSpan(mcid);
    resetPending();
    PdfDictionary2 elem = structStack.peek();
    if (elem.get("PD4MLComment") != null) {
      elem.remove("PD4MLComment");
      resetPending();
    }
  }

  public void addLayoutTag(String text, float descent, float width, String clazz, String layoutType) {
    StructureType t = StructureType.Layout;
    // "background" anywhere in the type gives a Page artifact, and a "page" prefix gives
    // Pagination. Otherwise, including null, the artifact is Layout.
    if (layoutType != null)
      if (layoutType.indexOf("background") >= 0)
        t = StructureType.Page;
      else if (layoutType.startsWith("page"))
        t = StructureType.Pagination;
    openArtifact(t);
  }

  public void endArtifact() {
    closeArtifact();
  }

  /**
   * Creates a structure element under the top of the stack and pushes it. Returns false only when
   * the data was merged into an enclosing figure.
   */
  private boolean createStructElement(StructureType type, String title, String alt, String lang, double width, double height, String hint) {
    ensureStructTree();
    PdfDictionary2 parent = structStack.peek();
    // A figure nested in a figure does not create a new element. It only fills in T, Alt and Lang
    // where they are missing, returns false and pushes nothing, so no matching close is expected.
    if (type == StructureType.Figure && parent.get("S").toString().equals("/Figure")) {
      if (title != null && parent.get("T") == null)
        parent.put("T", new PdfString(title));
      if (alt != null && parent.get("Alt") == null)
        parent.put("Alt", new PdfString(alt));
      if (lang != null && parent.get("Lang") == null)
        parent.put("Lang", new PdfString(lang));
      return false;
    }
    // A caption directly under a figure overwrites that figure's Alt with its title.
    if (type == StructureType.Caption && parent.get("S").toString().equals("/Figure"))
      if (title != null) {
        parent.put("Alt", new PdfString(title));
      }
    if (type == StructureType.Figure || type == StructureType.Figure) {
      String s = parent.get("S").toString();
      if (!s.equals("/P") && !s.equals("/Link") && !s.startsWith("/H")) {
        createStructElement(StructureType.P, title, null, lang, width, height, hint);
        parent = structStack.peek();
        parent.put("PD4MLComment", new PdfName("ImplicitParagraph"));
      }
    }
    PdfDictionary2 newElem = new PdfDictionary2(objects);
    objects.addNewObject(newElem);
    newElem.put("Type", new PdfName("StructElem"));
    newElem.put("S", new PdfName(type.toString()));
    if (title != null)
      newElem.put("T", new PdfString(title));
    if (alt != null)
      newElem.put("Alt", new PdfString(alt));
    if (lang != null)
      newElem.put("Lang", new PdfString(lang));
    if (type == StructureType.L) {
      Object numb = null;
      String bullet = "Decimal";
      if (hint != null) {
        // a/A and i/I are matched case-sensitively and keyword names are matched ignoring case.
        // Unknown or null hints keep Decimal, and "dash" maps to Disc.
        String num = hint.toString();
        if (num.equals("a") || num.equals("lower-alpha"))
          bullet = "LowerAlpha";
        else if (num.equals("A") || num.equals("upper-alpha"))
          bullet = "UpperAlpha";
        else if (num.equals("i") || num.equals("lower-roman"))
          bullet = "LowerRoman";
        else if (num.equals("I") || num.equals("upper-roman"))
          bullet = "UpperRoman";
        else if (num.equalsIgnoreCase("disc"))
          bullet = "Disc";
        else if (num.equalsIgnoreCase("circle"))
          bullet = "Circle";
        else if (num.equalsIgnoreCase("square"))
          bullet = "Square";
        else if (num.equalsIgnoreCase("dash"))
          bullet = "Disc";
        else if (num.equalsIgnoreCase("none"))
          bullet = "None";
      }
      PdfDictionary2 attr0 = new PdfDictionary2(objects);
      attr0.put("O", new PdfName("List"));
      attr0.put("ListNumbering", new PdfName(bullet));
      newElem.put("A", attr0);
    }
    else if (!(type == StructureType.P || type == StructureType.Link)) {
      PdfArray attrs = new PdfArray(objects);
      // table cells carry their extent as "colspan:rowspan"
      if ((type == StructureType.TH || type == StructureType.TD) && hint != null && hint.indexOf(':') > 0) {
        String[] cellExtent = hint.split(":");
        PdfDictionary2 attr0 = new PdfDictionary2(objects);
        attr0.put("O", new PdfName("Table"));
        attr0.put("ColSpan", new PdfNumber(Math.max(1, Integer.parseInt(cellExtent[0]))));
        attr0.put("RowSpan", new PdfNumber(Math.max(1, Integer.parseInt(cellExtent[1]))));
        attrs.addItem(attr0);
      }
      // The Layout attribute is written only when both sizes are positive. Its BBox always starts
      // at 0,0.
      if (width > 0 && height > 0) {
        PdfDictionary2 attr0 = new PdfDictionary2(objects);
        attr0.put("O", new PdfName("Layout"));
        attr0.put("Width", new PdfReal(width));
        attr0.put("Height", new PdfReal(height));
        PdfArray bbox = new PdfArray(objects);
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfReal(width));
        bbox.addItem(new PdfReal(height));
        attr0.put("BBox", bbox);
        attrs.addItem(attr0);
      }
      // A is left out entirely when no attribute applies.
      if (!attrs.isEmpty())
        newElem.put("A", attrs);
    }
    newElem.put("Pg", new PdfReference(pageBuilder.objectNumber, objects));
    newElem.put("P", new PdfReference(parent.objectNumber, objects));
    PdfArray kids = (PdfArray) parent.get("K");
    if (kids == null) {
      kids = new PdfArray(objects);
      parent.put("K", kids);
    }
    kids.addItem(new PdfReference(newElem.objectNumber, objects));
    // The new element becomes the parent of every element created until it is closed.
    structStack.push(newElem);
    return true;
  }
}
