/*
 * Adds nothing to PdfDictionary2 beyond binding it to a cross-reference table at construction; its
 * entries start empty and the caller fills them.
 */
package com.melvatro.pdf.encryption;

import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.obj.PdfDictionary2;

/**
 * The /Encrypt dictionary of a document being written; the security handler fills it.
 */
public class EncryptDictionary extends PdfDictionary2 {

    public EncryptDictionary(CrossRefTable xref) {
        super(xref);
    }
}
