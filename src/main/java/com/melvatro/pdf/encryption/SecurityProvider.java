/*
 * One initialize call sets the file key, revision, AES flag and permissions, and every later
 * getCipher, encrypt and decrypt depends on them, so initialize must run first. For writing,
 * initialize goes to setUp, which picks the version and revision from the settings, fills the
 * dictionary, and derives or generates the key. For reading, it goes to open, which tries the
 * password as the user password, then as the owner password, and recovers the key. Revisions up to
 * 4 derive keys with MD5 and RC4. Revisions 5 and 6 use salted SHA-2 hashes and an AES-wrapped
 * random key.
 */
package com.melvatro.pdf.encryption;

import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfRecoverableException;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfString;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler. Reading, it checks the password against /U and /O and derives
 * the file key; writing, it derives the key and fills the /Encrypt dictionary. Each object's
 * strings and streams are then ciphered with a key made from the object number and generation:
 * RC4 40-bit (V1 R2), RC4 128-bit (V2 R3), AES 128-bit (V4 R4, AESV2) or AES 256-bit (V5 R6,
 * AESV3).
 */
public class SecurityProvider<T> {

    /**
     * The fixed 32-byte sequence that pad appends after a password and that userValue ciphers or
     * hashes. The writer and the reader derive matching values only if these bytes stay exactly as
     * they are.
     */
    private static final byte[] PAD = {
        (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
        (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
        (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
        (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The file key: bits/8 bytes for revisions up to 4, 32 random bytes for revision 6 when
     * writing, or the unwrapped /OE or /UE value for revisions 5 and 6 when reading.
     */
    private byte[] key;
    private boolean aes;
    /**
     * This value selects the whole key scheme, and checkUser, userValue, ownerKey, ownerValue,
     * fileKey and hash all branch on it.
     */
    private int revision;
    /**
     * The signed /P value, or -1 (all bits set) when the settings give no flags.
     */
    private int permissions;

    public int getPermissions() {
        return permissions;
    }

    /**
     * forWriting false: dict is the file's /Encrypt dictionary and password is checked as user,
     * then as owner password; a wrong one raises PdfRecoverableException. forWriting true: dict is
     * the new, empty /Encrypt dictionary, filled here from settings.
     */
    public void initialize(boolean forWriting, EncryptionSettings settings, PdfDictionary2 dict, byte[] fileId, String password) throws PdfParseException {
        // A missing file ID counts as empty, so the MD5 steps that hash it still run.
        if (fileId == null) fileId = new byte[0];
        try {
            if (forWriting) {
                setUp(settings, dict, fileId);
            } else {
                // A null password is tried as the empty string.
                open(dict, fileId, password == null ? "" : password);
            }
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped here, so a PdfRecoverableException for a
            // wrong password passes through unchanged.
            throw new PdfParseException("encryption failed: " + e);
        }
    }

    private void setUp(EncryptionSettings settings, PdfDictionary2 dict, byte[] fileId) throws GeneralSecurityException {
        String user = settings.userPassword == null ? "" : settings.userPassword;
        // An owner password that is null or empty falls back to the user password, so /O is still
        // computed from a password.
        String owner = settings.ownerPassword == null || settings.ownerPassword.length() == 0 ? user : settings.ownerPassword;
        permissions = settings.permissions == null ? -1 : settings.permissions.value;
        aes = settings.aes;
        // Example: RC4 with keyLength 64 gives 128 bits, V2 R3, and AES with keyLength 192 gives
        // 128 bits, V4 R4.
        int bits = aes ? (settings.keyLength >= 256 ? 256 : 128) : (settings.keyLength <= 40 ? 40 : 128);
        int version = aes ? (bits == 256 ? 5 : 4) : (bits == 40 ? 1 : 2);
        revision = aes ? (bits == 256 ? 6 : 4) : (bits == 40 ? 2 : 3);
        dict.put("Filter", new PdfName("Standard"));
        dict.put("V", new PdfNumber(version));
        dict.put("R", new PdfNumber(revision));
        dict.put("Length", new PdfNumber(bits));
        dict.put("P", new PdfNumber(permissions));
        // AES needs a crypt filter: StdCF with AESV2 or AESV3, named for both streams and strings.
        // Length inside the filter is in bytes (16 or 32), while the top-level Length is in bits.
        if (aes) {
            PdfDictionary2 filter = new PdfDictionary2(dict.xref);
            filter.put("CFM", new PdfName(bits == 256 ? "AESV3" : "AESV2"));
            filter.put("AuthEvent", new PdfName("DocOpen"));
            filter.put("Length", new PdfNumber(bits / 8));
            PdfDictionary2 cf = new PdfDictionary2(dict.xref);
            cf.put("StdCF", filter);
            dict.put("CF", cf);
            dict.put("StmF", new PdfName("StdCF"));
            dict.put("StrF", new PdfName("StdCF"));
        }
        // Revision 6 does not derive the key from a password. It picks a random key and stores it
        // wrapped twice, under a user-derived key and an owner-derived key, so either password
        // recovers it.
        if (revision == 6) {
            key = random(32);
            // U and O: the hash, an 8-byte validation salt and an 8-byte key salt
            byte[] userSalts = random(16);
            byte[] userPwd = utf8(user);
            byte[] u = concat(hash6(userPwd, Arrays.copyOfRange(userSalts, 0, 8), new byte[0]), userSalts);
            // UE uses the key salt, bytes 8 to 16, rather than the validation salt used for U.
            byte[] ue = aes256(Cipher.ENCRYPT_MODE, hash6(userPwd, Arrays.copyOfRange(userSalts, 8, 16), new byte[0]), key);
            byte[] ownerPwd = utf8(owner);
            byte[] ownerSalts = random(16);
            // O and OE take the whole 48-byte U as extra input, which is why U is built first.
            byte[] o = concat(hash6(ownerPwd, Arrays.copyOfRange(ownerSalts, 0, 8), u), ownerSalts);
            byte[] oe = aes256(Cipher.ENCRYPT_MODE, hash6(ownerPwd, Arrays.copyOfRange(ownerSalts, 8, 16), u), key);
            // Perms is one 16-byte block: P as 4 little-endian bytes, four 0xFF bytes, four fixed
            // ASCII bytes and four random bytes, encrypted with AES-ECB under the file key.
            byte[] perms = concat(le(permissions, 4), new byte[] {-1, -1, -1, -1, 'T', 'a', 'd', 'b'}, random(4));
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            dict.put("U", new PdfString(u, true));
            dict.put("UE", new PdfString(ue, true));
            dict.put("O", new PdfString(o, true));
            dict.put("OE", new PdfString(oe, true));
            dict.put("Perms", new PdfString(ecb.doFinal(perms), true));
            // Returns early, because the MD5-based O, U and key below apply only to revisions 2 to
            // 4.
            return;
        }
        int n = bits / 8;
        // fileKey hashes O, and userValue uses the key, so these steps must keep this order.
        byte[] o = ownerValue(owner, user, n);
        key = fileKey(pad(user), o, fileId, n, true);
        dict.put("O", new PdfString(o, true));
        dict.put("U", new PdfString(userValue(fileId), true));
    }

    private void open(PdfDictionary2 dict, byte[] fileId, String password) throws GeneralSecurityException, PdfParseException {
        PdfObject filter = dict.get("Filter");
        // Only a Filter name other than Standard is rejected; a Filter that is missing or not a
        // name passes.
        if (filter instanceof PdfName && !"Standard".equals(((PdfName) filter).getValue())) {
            throw new PdfParseException("unsupported security handler " + filter);
        }
        int version = dict.getInt("V");
        revision = dict.getInt("R");
        permissions = dict.getInt("P");
        int bits = dict.getInt("Length");
        // bytes falls back to 48 zero bytes when an entry is not a string, so the range copies
        // below still have data to read.
        byte[] o = bytes(dict, "O");
        byte[] u = bytes(dict, "U");
        // AES is assumed for V4 and above unless the stream filter's CFM is exactly V2, so a
        // missing CF also means AES.
        aes = version >= 4 && !"V2".equals(cryptFilterMethod(dict));
        PdfObject meta = dict.get("EncryptMetadata");
        // EncryptMetadata counts as true unless its text form is false, and it changes the key
        // only from revision 4 on.
        boolean encryptMetadata = meta == null || !"false".equals(meta.toString());
        if (revision >= 5) {
            byte[] pwd = utf8(password);
            byte[] u48 = Arrays.copyOf(u, 48);
            // The owner check runs first. It hashes the password, the validation salt in bytes 32
            // to 40 of O and the 48-byte U, and compares the result with O's first 32 bytes. On a
            // match, the key salt in bytes 40 to 48 yields the key that unwraps OE.
            if (Arrays.equals(hash(pwd, Arrays.copyOfRange(o, 32, 40), u48), Arrays.copyOf(o, 32))) {
                key = aes256(Cipher.DECRYPT_MODE, hash(pwd, Arrays.copyOfRange(o, 40, 48), u48), bytes(dict, "OE"));
            } else if (Arrays.equals(hash(pwd, Arrays.copyOfRange(u, 32, 40), new byte[0]), Arrays.copyOf(u, 32))) {
                // The user check uses the same scheme on U with no extra input, and U's key salt
                // then unwraps UE.
                key = aes256(Cipher.DECRYPT_MODE, hash(pwd, Arrays.copyOfRange(u, 40, 48), new byte[0]), bytes(dict, "UE"));
            } else {
                throw new PdfRecoverableException("invalid password");
            }
            return;
        }
        // Key length in bytes: always 5 for revision 2, otherwise Length/8, or 16 for AES and 5
        // for RC4 when Length is 0 or less. Example: Length 128 gives 16.
        int n = revision == 2 ? 5 : (bits > 0 ? bits / 8 : (aes ? 16 : 5));
        // The password is first taken as the user password, and checkUser compares the U that this
        // key would produce.
        key = fileKey(pad(password), o, fileId, n, encryptMetadata);
        if (checkUser(u, fileId)) return;
        // owner password: it unlocks the padded user password stored in /O
        byte[] ownerKey = ownerKey(password, n);
        byte[] user = o;
        // This undoes ownerValue: revision 2 applies one RC4 pass, while revision 3 and up undo
        // the 20 passes in reverse, with the key XORed by 19 down to 0.
        if (revision == 2) {
            user = CipherEngine.rc4(ownerKey, user);
        } else {
            for (int i = 19; i >= 0; i--) {
                user = CipherEngine.rc4(xor(ownerKey, i), user);
            }
        }
        // The decrypted /O is already a padded password, so it goes into fileKey without pad.
        key = fileKey(user, o, fileId, n, encryptMetadata);
        if (!checkUser(u, fileId)) {
            throw new PdfRecoverableException("invalid password");
        }
    }

    /**
     * Follows StmF to its entry in CF and returns that filter's CFM name, or null when any link is
     * missing or has another type.
     */
    private static String cryptFilterMethod(PdfDictionary2 dict) {
        PdfObject cf = dict.get("CF");
        PdfObject stm = dict.get("StmF");
        if (cf instanceof PdfDictionary2 && stm instanceof PdfName) {
            PdfObject f = ((PdfDictionary2) cf).get(((PdfName) stm).getValue());
            if (f instanceof PdfDictionary2) {
                PdfObject cfm = ((PdfDictionary2) f).get("CFM");
                if (cfm instanceof PdfName) return ((PdfName) cfm).getValue();
            }
        }
        return null;
    }

    private boolean checkUser(byte[] u, byte[] fileId) throws GeneralSecurityException {
        byte[] expected = userValue(fileId);
        // Revision 2 compares all 32 bytes, while later revisions compare only the first 16, since
        // userValue fills the rest with zeros.
        int len = revision == 2 ? 32 : 16;
        return u.length >= len && Arrays.equals(Arrays.copyOf(u, len), Arrays.copyOf(expected, len));
    }

    /**
     * Requires key and revision to be set. Revision 2 returns RC4 of PAD under the file key. Later
     * revisions take MD5 of PAD and the file ID, apply 20 RC4 passes with the key XORed by 0 to
     * 19, and append 16 zero bytes to reach 32.
     */
    private byte[] userValue(byte[] fileId) throws GeneralSecurityException {
        if (revision == 2) {
            return CipherEngine.rc4(key, PAD);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(PAD);
        byte[] u = md5.digest(fileId);
        for (int i = 0; i < 20; i++) {
            u = CipherEngine.rc4(xor(key, i), u);
        }
        return concat(u, new byte[16]);
    }

    private byte[] ownerKey(String owner, int n) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // MD5 of the padded owner password, rehashed 50 more times from revision 3 on. Its first n
        // bytes key the RC4 that hides the padded user password in /O.
        byte[] h = md5.digest(pad(owner));
        if (revision >= 3) {
            for (int i = 0; i < 50; i++) h = md5.digest(h);
        }
        return Arrays.copyOf(h, n);
    }

    private byte[] ownerValue(String owner, String user, int n) throws GeneralSecurityException {
        byte[] ownerKey = ownerKey(owner, n);
        byte[] o = CipherEngine.rc4(ownerKey, pad(user));
        if (revision >= 3) {
            for (int i = 1; i < 20; i++) o = CipherEngine.rc4(xor(ownerKey, i), o);
        }
        return o;
    }

    private byte[] fileKey(byte[] paddedPassword, byte[] o, byte[] fileId, int n, boolean encryptMetadata) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(paddedPassword);
        // Only the first 32 bytes of O are hashed, so a longer /O still gives the same key.
        md5.update(o, 0, Math.min(o.length, 32));
        // P enters as 4 little-endian bytes, so -4 gives FC FF FF FF.
        md5.update(le(permissions, 4));
        md5.update(fileId);
        if (revision >= 4 && !encryptMetadata) md5.update(new byte[] {-1, -1, -1, -1});
        byte[] h = md5.digest();
        if (revision >= 3) {
            // From revision 3 on, 50 more MD5 rounds run, each over only the first n bytes of the
            // previous hash.
            for (int i = 0; i < 50; i++) {
                md5.update(h, 0, n);
                h = md5.digest();
            }
        }
        return Arrays.copyOf(h, n);
    }

    private byte[] hash(byte[] pwd, byte[] salt, byte[] udata) throws GeneralSecurityException {
        // Revision 5 uses a single SHA-256, and revision 6 uses the iterated hash6.
        if (revision == 5) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(pwd);
            sha.update(salt);
            return sha.digest(udata);
        }
        return hash6(pwd, salt, udata);
    }

    /** the revision 6 password hash */
    private static byte[] hash6(byte[] pwd, byte[] salt, byte[] udata) throws GeneralSecurityException {
        // k starts as SHA-256 of the password, salt and extra data. Each round encrypts 64 copies
        // of the password, k and the data with AES-128-CBC, keyed by k's first 16 bytes with its
        // next 16 bytes as the IV.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(concat(pwd, salt, udata));
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        for (int round = 0; ; round++) {
            byte[] block = concat(pwd, k, udata);
            byte[] k1 = new byte[block.length * 64];
            for (int i = 0; i < 64; i++) System.arraycopy(block, 0, k1, i * block.length, block.length);
            cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
            byte[] e = cbc.doFinal(k1);
            int sum = 0;
            for (int i = 0; i < 16; i++) sum += e[i] & 0xff;
            // The sum of the first 16 output bytes mod 3 picks SHA-256, -384 or -512 for the next
            // k, so k is 32, 48 or 64 bytes long.
            k = MessageDigest.getInstance(sum % 3 == 0 ? "SHA-256" : sum % 3 == 1 ? "SHA-384" : "SHA-512").digest(e);
            // At least 64 rounds run, rounds 0 to 63. After that the loop stops once the last
            // encrypted byte is at most round - 31; at round 63, for example, it stops if that
            // byte is 32 or less.
            if (round >= 63 && (e[e.length - 1] & 0xff) <= round - 31) break;
        }
        // The longer SHA-384 and SHA-512 results are cut to 32 bytes.
        return Arrays.copyOf(k, 32);
    }

    private static byte[] aes256(int mode, byte[] k, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        // Uses a zero IV and no padding. The data is cut or zero-extended to exactly two AES
        // blocks, so the result is always 32 bytes.
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(Arrays.copyOf(data, 32));
    }

    /** the cipher of one object */
    public CipherEngine getCipher(int num, long gen) {
        // Revisions 5 and 6 use the file key directly for every object, so num and gen are
        // ignored.
        if (revision >= 5) {
            return new CipherEngine(key, true);
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key);
            // The object number goes in as 3 little-endian bytes and the generation as 2. Example:
            // object 10, generation 0 adds 0A 00 00 00 00.
            md5.update(le(num, 3));
            md5.update(le((int) gen, 2));
            // For AES, a fixed 4-byte suffix is hashed in as well.
            if (aes) md5.update(new byte[] {0x73, 0x41, 0x6C, 0x54});
            // The key length is the file key length plus 5, capped at 16, so a 5-byte key gives 10
            // and a 16-byte key gives 16.
            return new CipherEngine(Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16)), aes);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(int num, long gen, byte[] data) throws PdfEncryptionException {
        return getCipher(num, gen).encrypt(data);
    }

    public byte[] decrypt(int num, long gen, byte[] data) {
        return getCipher(num, gen).decrypt(data);
    }

    private static byte[] bytes(PdfDictionary2 dict, String name) {
        PdfObject o = dict.get(name);
        return o instanceof PdfString ? ((PdfString) o).getBytes() : new byte[48];
    }

    private static byte[] pad(String password) {
        // Encoded as ISO-8859-1, so characters above U+00FF become '?'. The result is cut to 32
        // bytes and filled up to 32 from PAD; a 5-byte password, for example, takes the first 27
        // PAD bytes.
        byte[] p = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
        byte[] r = new byte[32];
        int n = Math.min(p.length, 32);
        System.arraycopy(p, 0, r, 0, n);
        System.arraycopy(PAD, 0, r, n, 32 - n);
        return r;
    }

    private static byte[] utf8(String password) {
        byte[] b = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
        // Revision 5 and 6 passwords are hashed as UTF-8, cut at 127 bytes.
        return b.length > 127 ? Arrays.copyOf(b, 127) : b;
    }

    private static byte[] xor(byte[] k, int v) {
        byte[] r = new byte[k.length];
        // XORs every key byte with the low 8 bits of v, giving the per-round RC4 keys.
        for (int i = 0; i < k.length; i++) r[i] = (byte) (k[i] ^ v);
        return r;
    }

    private static byte[] le(int v, int n) {
        byte[] r = new byte[n];
        // Writes the low byte first, and bits above 8*n are dropped.
        for (int i = 0; i < n; i++) r[i] = (byte) (v >> (8 * i));
        return r;
    }

    private static byte[] random(int n) {
        byte[] r = new byte[n];
        RANDOM.nextBytes(r);
        return r;
    }

    private static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) len += p.length;
        byte[] r = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, pos, p.length);
            pos += p.length;
        }
        return r;
    }
}
