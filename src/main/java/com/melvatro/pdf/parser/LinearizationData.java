/*
 * Reads the first indirect object at the stream's current position and keeps its dictionary only
 * if its Linearized entry is a positive number, then serves that dictionary's fields as ints.
 * Named fields go through getLinearizationValue and entries of the H array go through
 * getHintValue. Both throw PdfParseException when the dictionary was rejected or the value is
 * missing or not positive.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.stream.PdfInputStream;
import java.io.IOException;

public class LinearizationData {
    private PdfObjectParser parser;
    private PdfDictionary2 linearizationDict;

    public LinearizationData(PdfInputStream stream, CrossRefTable xref) throws IOException {
        parser = new PdfObjectParser(new PdfLexer(stream), false, xref);
        PdfObject2 objNum = parser.nextObject();
        PdfObject2 gen = parser.nextObject();
        PdfObject2 obj = parser.nextObject();
        PdfObject2 dict = parser.nextObject();
        // The four tokens must be a number, a number, the keyword obj and a dictionary. Otherwise
        // linearizationDict stays null, so every getter throws.
        if (objNum instanceof PdfNumber && gen instanceof PdfNumber && obj == PdfKeyword.get("obj") && dict instanceof PdfDictionary2) {
            linearizationDict = (PdfDictionary2)dict;
            PdfObject linearized = linearizationDict.getResolved("Linearized");
            // A missing or non-numeric Linearized entry, or a value of zero or less, drops the
            // dictionary as if it were absent.
            if (!(linearized instanceof PdfNumber) || ((PdfNumber)linearized).value <= 0)
                linearizationDict = null;
        } 
    }

    public int getLinearizationValue(String name) throws PdfParseException {
        PdfObject m;
        // Zero counts as invalid here, so a field holding 0 throws just like a missing one.
        if (linearizationDict == null || (m = linearizationDict.getResolved(name)) == null 
                || !(m instanceof PdfNumber) || ((PdfNumber)m).value <= 0)
            throw new PdfParseException("\"" + name + "\" field in linearization table is invalid");
        return ((PdfNumber)m).value;
    }

    public int getHintValue(int idx) throws PdfParseException {
        PdfArray h;
        // The index must be below the array size. For H [1200 450], index 1 returns 450, while
        // index 2 throws because only the primary pair exists.
        if (linearizationDict != null && (h = (PdfArray)linearizationDict.getResolved("H")) != null && idx < h.size() ) {
            PdfNumber m = (PdfNumber)h.getItem(idx); 
            if (m.value > 0)
                return m.value;
        }
        throw new PdfParseException("Hints table in linearization table is invalid: " + idx);
    }
	
    /**
     * @return the length of a linearized PDF
     */
    public int getFileLength() throws PdfParseException {
        return getLinearizationValue("L");
    }
	
    /**
     * @return the offset of primary hint stream
     */
    public int getHintOffset() throws PdfParseException {
        // H is read positionally, with the primary offset and length at 0 and 1 and the overflow
        // pair at 2 and 3.
        return getHintValue(0);
    }

    
    /**
     * @return the length of primary hint stream
     */
    public int getHintLength() throws PdfParseException {
        return getHintValue(1);
    }

    /**
     * @return the offset of the overflow hint stream
     */
    public int getOverflowHintOffset() throws PdfParseException {
        return getHintValue(2);
    }

    /**
     * @return the length of the overflow hint stream
     */
    public int getOverflowHintLength() throws PdfParseException {
        return getHintValue(3);
    }

    public int getFirstPageObjectNumber() throws PdfParseException {
        return getLinearizationValue("O");
    }

    public int getFirstPageEndOffset() throws PdfParseException {
        return getLinearizationValue("E");
    }

    public int getPageCount() throws PdfParseException {
        return getLinearizationValue("N");
    }

    public int getMainXrefOffset() throws PdfParseException {
        return getLinearizationValue("T");
    }

    public int getFirstPageNumber() throws PdfParseException {
        PdfObject p = linearizationDict == null ? null : linearizationDict.getResolved("P");
        // P is optional, so a missing entry or an explicit 0 yields page 0. A positive P comes
        // back through getLinearizationValue, while a negative one or a rejected dictionary throws
        // there.
        if (linearizationDict != null && (p == null || (p instanceof PdfNumber && ((PdfNumber)p).value == 0)))
            return 0;
        return getLinearizationValue("P");
    }
}
