/*
 * Builds the root of a PDF page tree. The constructor starts Count at 0 and Kids empty, and
 * addPage appends a page reference, raises Count and points the page's Parent back here.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReference;

public class PdfPages extends PdfDictionary {

    public PdfPages(PdfReader inputStream) {
        super(inputStream);
        put2("Type", new PdfName("Pages"));
        put2("Count", new PdfNumber(0));
        put2("Kids", new PdfArray(inputStream));
    }

    /**
     * Both objectIds are read when this runs, so each must already be set; a page added twice is
     * listed and counted twice.
     */
    public void addPage(PageBuilder builder) {
        ((PdfArray)get("Kids")).add(new PdfReference(builder.objectId, document));
        ((PdfNumber)get("Count")).value++;
        builder.put2("Parent", new PdfReference(objectId, document));
    }

}
