package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfWriterBase;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfIndirectReference;
import com.melvatro.pdf.parser.obj.PdfLazyObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfString;

/**
 * Outline node. Its children form a doubly linked list through First, Last, Next and Prev, and the
 * parent keeps a Count.
 */
public class OutlineItem extends PdfDictionary2 {

	protected String destName;
	protected int level = -1;

	public OutlineItem(ObjectStore objectStore, PdfWriterBase writer, String destination, String title, int level) {
		super(objectStore);
		this.level = level;
		destName = destination;
		String trTitle = title;
		if (trTitle == null) {
			trTitle = "";
		}
		put("Title", new PdfString(trTitle, true));
	}

	public OutlineItem(ObjectStore objectStore, PdfWriterBase writer, int level) {
		super(objectStore);
		this.level = level;
		put("Title", new PdfString(""));
	}

	/**
	 * Appends item after the current Last child. item must already have its object number, since
	 * references to it are made here. Count goes up by one on every call, and repeated items are
	 * not checked for.
	 */
	public void addOutlineItem(OutlineItem item) throws PdfException {
		OutlineItem lastChild = null;
		final PdfIndirectReference lastChildRef = (PdfIndirectReference) get("Last");
		if (lastChildRef != null) {
			lastChild = (OutlineItem) objectStore.resolve((PdfLazyObject) lastChildRef);
		}
		if (lastChild == null) {
			put("First", new PdfIndirectReference(item.objectNumber, objectStore));
			put("Last", new PdfIndirectReference(item.objectNumber, objectStore));
			put("Count", new PdfNumber(1));
		} else {
			lastChild.put("Next", new PdfIndirectReference(item.objectNumber, objectStore));
			item.put("Prev", new PdfIndirectReference(lastChild.objectNumber, objectStore));
			int count = ((PdfNumber) get("Count")).value;
			put("Last", new PdfIndirectReference(item.objectNumber, objectStore));
			put("Count", new PdfNumber(++count));
		}
		item.put("Parent", new PdfIndirectReference(objectNumber, objectStore));
	}
}
