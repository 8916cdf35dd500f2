/*
 * Round-trips the standard security handler. A writer SecurityProvider initialized with
 * EncryptionSettings fills an empty PdfDictionary2 with its encryption entries and encrypts one
 * object's bytes. A fresh reader initialized from that dictionary, the same file ID and a password
 * must then decrypt them back. initialize comes before encrypt, decrypt or getPermissions, and the
 * object and generation numbers given to encrypt and decrypt must match.
 */
package com.melvatro.pdf.encryption;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.pdf.parser.PdfRecoverableException;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * The standard security handler with distinct user and owner passwords: either password opens
 * the dictionary it wrote and gives the same object keys; any other is refused.
 */
class SecurityProviderTest {

    @Test
    void userAndOwnerPasswordsGiveTheWriterKey() throws Exception {
        byte[] id = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
        byte[] text = "some object text".getBytes(StandardCharsets.ISO_8859_1);
        // Each pair is an AES flag and a key length in bits: RC4 at 40 and 128 bits, then AES at
        // 128 and 256.
        int[][] algorithms = {{0, 40}, {0, 128}, {1, 128}, {1, 256}};
        for (int[] a : algorithms) {
            EncryptionSettings s = new EncryptionSettings("user", "owner", new PermissionFlags(-1852));
            s.setAes(a[0] == 1);
            s.setKeyLength(a[1]);
            PdfDictionary2 dict = new PdfDictionary2(null);
            SecurityProvider<CipherEngine> writer = new SecurityProvider<CipherEngine>();
            writer.initialize(true, s, dict, id, null);
            byte[] sealed = writer.encrypt(7, 0, text);
            // The sealed bytes must not contain a plaintext word, a basic check that the cipher
            // ran.
            assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("object"));

            for (String password : new String[] {"user", "owner"}) {
                SecurityProvider<CipherEngine> reader = new SecurityProvider<CipherEngine>();
                reader.initialize(false, null, dict, id, password);
                assertArrayEquals(text, reader.decrypt(7, 0, sealed), a[1] + " " + password);
                // The permission flags travel through the dictionary, so both passwords read back
                // the value the writer set.
                assertEquals(-1852, reader.getPermissions());
            }
            assertThrows(PdfRecoverableException.class,
                () -> new SecurityProvider<CipherEngine>().initialize(false, null, dict, id, "other"));
        }
    }

    /** A revision 4 AES file may leave /Length out of /Encrypt: the key is then 16 bytes. */
    @Test
    void aesWithoutLengthOpens() throws Exception {
        byte[] id = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
        byte[] text = "some object text".getBytes(StandardCharsets.ISO_8859_1);
        EncryptionSettings s = new EncryptionSettings("user", "owner", new PermissionFlags(-1852));
        s.setAes(true);
        s.setKeyLength(128);
        PdfDictionary2 dict = new PdfDictionary2(null);
        SecurityProvider<CipherEngine> writer = new SecurityProvider<CipherEngine>();
        writer.initialize(true, s, dict, id, null);
        byte[] sealed = writer.encrypt(7, 0, text);
        // With /Length removed after writing, the reader has to pick the key size without it.
        dict.remove("Length");
        SecurityProvider<CipherEngine> reader = new SecurityProvider<CipherEngine>();
        reader.initialize(false, null, dict, id, "user");
        assertArrayEquals(text, reader.decrypt(7, 0, sealed));
    }
}
