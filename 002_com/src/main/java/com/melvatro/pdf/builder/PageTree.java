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
        set("Type", new PdfName("Pages"));
        set("Count", new PdfNumber(0));
        set("Kids", new PdfArray(xref));
    }

    /**
     * Kids, Count and the page's Parent change together, so Count always equals the number of
     * pages added through here, starting from 0.
     */
    public void addPage(PdfObject pobj) {
        ((PdfArray) get("Kids")).addItem(new PdfReference(pobj.objectNumber, xref));
        ((PdfNumber) get("Count")).value++;
        pobj.set("Parent", new PdfReference(objectNumber, xref));
    }
}
