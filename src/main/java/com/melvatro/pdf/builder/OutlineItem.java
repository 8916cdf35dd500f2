/*
 * Forms one node of the document outline, holding a title, a destination name and a nesting level.
 * addOutlineItem appends a child to the end of this node's linked list of children. It keeps
 * First, Last and Count on this node, Prev and Next between siblings, and Parent on the child.
 * References are built from objectId, so both items need their ids before they are linked.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import java.io.IOException;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfString;

public class OutlineItem extends PdfDictionary2 {

	protected String destName;
	protected int level = -1;

	public OutlineItem(CrossRefTable objectStore, PdfDocument writer, String destination, String title, int level) {
		super(objectStore);
		this.level = level;
		destName = destination;
		String trTitle = title;
		// A null title is written as an empty string.
		if (trTitle == null) {
			trTitle = "";
		}
		put("Title", new PdfString(trTitle, true));
	}

	public OutlineItem(CrossRefTable objectStore, PdfDocument writer, int level) {
		super(objectStore);
		this.level = level;
		put("Title", new PdfString(""));
	}

	public void addOutlineItem(OutlineItem item) throws IOException {
		OutlineItem lastChild = null;
		final PdfReference lastChildRef = (PdfReference) get("Last");
		if (lastChildRef != null) {
			lastChild = (OutlineItem) xref.resolve((PdfObject2) lastChildRef);
		}
		// The first child is both First and Last, and Count starts at 1.
		if (lastChild == null) {
			put("First", new PdfReference(item.objectId, xref));
			put("Last", new PdfReference(item.objectId, xref));
			put("Count", new PdfNumber(1));
		} else {
			lastChild.put("Next", new PdfReference(item.objectId, xref));
			item.put("Prev", new PdfReference(lastChild.objectId, xref));
			// Count grows by one per appended child, so a node with 2 children reaches 3 here.
			int count = ((PdfNumber) get("Count")).value;
			put("Last", new PdfReference(item.objectId, xref));
			put("Count", new PdfNumber(++count));
		}
		item.put("Parent", new PdfReference(objectId, xref));
	}
}
