/*
 * Encrypts and decrypts the bytes of one PDF string or stream with a key already derived for that
 * object. RC4 is symmetric, so both directions run the same rc4 call. AES-CBC draws a fresh random
 * IV for each encrypt and reads it back from the first 16 bytes on decrypt. SecurityProvider
 * builds one engine per object and also calls rc4 directly in its key-checking loops.
 */
package com.melvatro.pdf.encryption;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of one object: RC4, or AES-CBC whose output starts with the 16-byte IV.
 */
public class CipherEngine {

    /**
     * One generator serves every instance, for the AES IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;
    private final boolean aes;

    public CipherEngine(byte[] key, boolean aes) {
        this.key = key;
        this.aes = aes;
    }

    public byte[] encrypt(byte[] data) throws PdfEncryptionException {
        // Null is treated as empty, so AES still emits the IV plus one full padding block, 32
        // bytes in all.
        if (data == null) data = new byte[0];
        try {
            if (!aes) {
                return rc4(key, data);
            }
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = c.doFinal(data);
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new PdfEncryptionException("cannot encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Gives the data back unchanged when it cannot be decrypted (an AES string shorter than its
     * IV, or bad padding).
     */
    public byte[] decrypt(byte[] data) {
        if (data == null) return null;
        try {
            if (!aes) {
                return rc4(key, data);
            }
            // A valid AES payload is the IV plus at least one whole block. Anything under 32
            // bytes, or not a multiple of 16, cannot be decrypted, and exactly 16 bytes is an IV
            // with an empty body, which gives empty.
            if (data.length < 32 || data.length % 16 != 0) {
                return data.length == 16 ? new byte[0] : data;
            }
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return c.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException e) {
            return data;
        }
    }

    /**
     * Package-visible so SecurityProvider can run RC4 with its own keys. A new Cipher is created
     * on every call, so no RC4 state carries from one call to the next.
     */
    static byte[] rc4(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c.doFinal(data);
    }
}
