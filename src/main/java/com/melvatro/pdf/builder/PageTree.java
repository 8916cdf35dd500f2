/*
 * Root Pages dictionary of a PDF page tree, starting with Count 0 and an empty Kids array. addPage
 * appends a reference to the page, increments Count, and points the page's Parent back to this
 * tree.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReference;

public final class PageTree extends PdfDictionary2 {

    public PageTree(CrossRefTable xref) {
        super(xref);
        put("Type", new PdfName("Pages"));
        put("Count", new PdfNumber(0));
        put("Kids", new PdfArray(xref));
    }

    /**
     * The page's objectId is read at call time, so it must already hold the page's final id.
     * Duplicates are not checked: adding one page twice gives two Kids entries and a Count of 2.
     */
    public void addPage(PdfDictionary2 pobj) {
        ((PdfArray) get("Kids")).addItem(new PdfReference(pobj.objectId, xref));
        ((PdfNumber) get("Count")).value++;
        pobj.put("Parent", new PdfReference(objectId, xref));
    }
}
