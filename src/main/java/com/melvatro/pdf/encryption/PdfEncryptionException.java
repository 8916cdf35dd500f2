/*
 * Subclass of EncryptionException thrown by CipherEngine.encrypt, which wraps the underlying
 * GeneralSecurityException as the cause.
 */
package com.melvatro.pdf.encryption;

/**
 * Raised while writing when an object cannot be encrypted.
 */
public class PdfEncryptionException extends EncryptionException {

    public PdfEncryptionException(String message) {
        super(message);
    }

    public PdfEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
