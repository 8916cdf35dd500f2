/*
 * A stateless lookup: each call for "Standard" returns a new, uninitialized SecurityProvider, and
 * any other name, null included, returns null. INSTANCE and instance are one object.
 */
package com.melvatro.pdf.encryption;

/**
 * Gives a fresh security handler by its /Filter name. Only "Standard" is known.
 */
public class PdfSecurityHandlers {

    public static final PdfSecurityHandlers INSTANCE = new PdfSecurityHandlers();
    public static final PdfSecurityHandlers instance = INSTANCE;

    public SecurityProvider<CipherEngine> getHandler(String name) {
        return "Standard".equals(name) ? new SecurityProvider<CipherEngine>() : null;
    }
}
