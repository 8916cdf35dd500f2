package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class represents a PDF object which is an indirect
 * reference to a object.
 */
public final class PdfReference extends PdfObject {

    public final ObjectId reference;


    public PdfReference(ObjectId ref, CrossRefTable xref) {

        reference = ref;
        this.xref = xref;

    }

    @Override
    public String toString() {
        return reference.toString() + " R";
    }

    /**
     * Compares only the original number and generation. The current number and the cross-reference
     * table are ignored.
     */
    @Override
    public boolean equals(Object obj) {

        if(! (obj instanceof PdfReference)) return false;

        if(reference.number != ((PdfReference)obj).reference.number
                || reference.generation != ((PdfReference)obj).reference.generation )   return false;

        return true;

    }


    /**
     * Marks the target and follows it only when it belongs to this reference's own table. The
     * visited flag stops repeats along cycles.
     */
    @Override
    public void traverse(HashMap linkMap) throws IOException {

        if(visited) return;

        reference.setMarked(true);
        visited = true;

        PdfObject obj = (PdfObject) xref.resolve(this);

        if(obj != null && obj.xref == xref) obj.traverse(linkMap);

    }

    /**
     * Returns when the target is already marked. The resolved target marks itself before it
     * visits its children, which keeps cycles from recursing; it is marked here as well.
     */
    @Override
    public void visit() throws IOException {

        if(reference.marked) return;

        PdfObject entry = (PdfObject) xref.resolve(this);


        if(entry != null) entry.visit();

        reference.setMarked(true);

    }

    @Override
    public void writeTo(PdfSerializable out, PdfDocument doc, HashMap xrefOffsets, int num, int gen) throws IOException {

        // A number of 0 or less has not been assigned in the output yet. It is logged but written
        // anyway.
        if(reference.assignedNumber <= 0) {
            doc.log2(256, reference + " not updated");
        }

        out.write((toString() + " ").getBytes());

    }

    @Override
    public int getType() {
        return TYPE_REFERENCE;
    }

    public static class ReferencePair {
        public PdfReference first;
        public PdfReference last;

        public ReferencePair(PdfReference first, PdfReference last) {
            this.first = first;
            this.last = last;
        }
    }
}
