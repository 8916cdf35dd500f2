/*
 * Checked base exception for encryption failures; the two constructors keep a message and,
 * optionally, the underlying cause.
 */
package com.melvatro.pdf.encryption;

/**
 * Raised when PDF data cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
