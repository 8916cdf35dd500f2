/*
 * Holds the inputs that SecurityProvider.setUp reads: the passwords, the permission bits, and the
 * choice of cipher and key length. Only aes and keyLength can change after construction.
 */
package com.melvatro.pdf.encryption;

/**
 * Passwords, permissions and the algorithm of the standard security handler. The default is
 * 128-bit RC4.
 */
public class EncryptionSettings {

    public final String userPassword;
    public final String ownerPassword;
    public final PermissionFlags permissions;
    public boolean aes;
    /** key length in bits: 40, 128 or 256 */
    public int keyLength = 128;

    public EncryptionSettings(String userPassword, String ownerPassword, PermissionFlags permissions) {
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
        this.permissions = permissions;
    }

    /**
     * setAes and setUseAes set the same field.
     */
    public void setAes(boolean aes) {
        this.aes = aes;
    }

    public void setUseAes(boolean aes) {
        this.aes = aes;
    }

    /**
     * Any value is accepted here, and setUp maps it to 40, 128 or 256.
     */
    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }
}
