/*
 * Wraps a parsed dictionary without copying: the new object takes the same entries object by
 * reference and the same xref.
 */
package com.melvatro.pdf.encryption;

import com.melvatro.pdf.parser.obj.PdfDictionary2;

/**
 * The /Encrypt dictionary of a file being read, sharing the parsed dictionary's entries.
 */
public class EncryptDictionaryParams extends PdfDictionary2 {

    public EncryptDictionaryParams(PdfDictionary2 parsed) {
        super(parsed.xref);
        entries = parsed.entries;
    }
}
