/*
 * Builds outline entries as PDF dictionaries with a Title and links child entries under a parent
 * as a doubly linked list. The parent keeps First, Last and Count, and each child gets Prev, Next
 * and Parent references by object number.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;

public class OutlineItem extends PdfDictionary {
    protected String name;
    protected int level = -1;

    public OutlineItem(PdfReader reader, PdfContext context, String linkId, String heading, int level) {
        super(reader);
        this.level = level;
        this.name = linkId;
        // A null heading becomes an empty string, so every entry made here has a Title.
        if (heading == null) heading = "";
        put("Title", new PdfString(heading, true));
    }

    public OutlineItem(PdfReader reader, PdfContext context, int level) {
        super(reader);
        this.level = level;
        put("Title", new PdfString(""));
    }

    public void appendOutline(OutlineItem outline) throws PdfParseException {
        OutlineItem last = null;
        PdfReference lastRef = (PdfReference) get("Last");
        if (lastRef != null)
            last = (OutlineItem) context.resolve((PdfObject) lastRef);
        // With no Last yet, the new child is the first one, so First and Last both point to it and
        // Count starts at 1.
        if (last == null) {
            put("First", new PdfReference(outline.objectNumber, context));
            put("Last", new PdfReference(outline.objectNumber, context));
            put("Count", new PdfNumber(1));
        } else {
            last.put("Next", new PdfReference(outline.objectNumber, context));
            PdfReference ref = new PdfReference(last.objectNumber, context);
            outline.put("Prev", ref);
            // Count is read from the previous append, so it must already be a number here; for
            // example, 2 becomes 3.
            int count = ((PdfNumber) get("Count")).value;
            ref = new PdfReference(outline.objectNumber, context);
            put("Last", ref);
            put("Count", new PdfNumber(++count));
        }
        // Parent is set in both branches, so every appended child points back to this entry.
        PdfReference ref = new PdfReference(objectNumber, context);
        outline.put("Parent", ref);
    }
}
