/*
 * Models a PDF target as one value that pairs a PDF version with a bit set of PDF/A and PDF/UA
 * profiles. Most constants name either a version, with level holding the version times 100, or a
 * profile, with level holding a small code that is also the index of its bit in features. A
 * version instance is built from a constant by the copy constructor. Profiles are then added one
 * at a time through withStandard, which checks the version each profile needs and which profiles
 * may be combined, and returns a new instance. The is... methods test features against bit masks,
 * while fromCode and fromVersionString look constants up by reflection over the static fields.
 */
package com.melvatro;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Enumerates PDF versions and the PDF/A, PDF/UA, ZUGFeRD and Factur-X profiles.
 */
public class PdfStandard {

    /**
     * Version levels are the version times 100, and extension n of 1.7 is 170 + n, so 1.7ext11 is
     * 181; the copy constructor accepts 140 to 200 as versions.
     */
    public static final PdfStandard PDF_1_0 = new PdfStandard("1.0", 100);
    public static final PdfStandard PDF_1_1 = new PdfStandard("1.1", 110);
    public static final PdfStandard PDF_1_2 = new PdfStandard("1.2", 120);
    public static final PdfStandard PDF_1_3 = new PdfStandard("1.3", 130);
    public static final PdfStandard PDF_1_4 = new PdfStandard("1.4", 140);
    public static final PdfStandard PDF_1_5 = new PdfStandard("1.5", 150);
    public static final PdfStandard PDF_1_6 = new PdfStandard("1.6", 160);
    public static final PdfStandard PDF_1_7 = new PdfStandard("1.7", 170);
    public static final PdfStandard PDF_1_7_EXT1 = new PdfStandard("1.7ext1", 171);
    public static final PdfStandard PDF_1_7_EXT2 = new PdfStandard("1.7ext2", 172);
    public static final PdfStandard PDF_1_7_EXT3 = new PdfStandard("1.7ext3", 173);
    public static final PdfStandard PDF_1_7_EXT4 = new PdfStandard("1.7ext4", 174);
    public static final PdfStandard PDF_1_7_EXT5 = new PdfStandard("1.7ext5", 175);
    public static final PdfStandard PDF_1_7_EXT6 = new PdfStandard("1.7ext6", 176);
    public static final PdfStandard PDF_1_7_EXT7 = new PdfStandard("1.7ext7", 177);
    public static final PdfStandard PDF_1_7_EXT8 = new PdfStandard("1.7ext8", 178);
    public static final PdfStandard PDF_1_7_EXT9 = new PdfStandard("1.7ext9", 179);
    public static final PdfStandard PDF_1_7_EXT10 = new PdfStandard("1.7ext10", 180);
    public static final PdfStandard PDF_1_7_EXT11 = new PdfStandard("1.7ext11", 181);
    public static final PdfStandard PDF_2_0 = new PdfStandard("2.0", 200);

    // PDF/A and PDF/UA profiles: the code is the index of the profile's bit in features
    public static final PdfStandard PDF_A_1A = new PdfStandard("PDF/A-1a:2005", 1);
    public static final PdfStandard PDF_A_1B = new PdfStandard("PDF/A-1b:2005", 2);

    public static final PdfStandard PDF_A_2A = new PdfStandard("PDF/A-2a", 3);
    public static final PdfStandard PDF_A_2B = new PdfStandard("PDF/A-2b", 4);
    public static final PdfStandard PDF_A_2U = new PdfStandard("PDF/A-2u", 5);

    public static final PdfStandard PDF_A_3A = new PdfStandard("PDF/A-3a", 6);
    public static final PdfStandard PDF_A_3B = new PdfStandard("PDF/A-3b", 7);
    public static final PdfStandard PDF_A_3U = new PdfStandard("PDF/A-3u", 8);

    public static final PdfStandard PDF_A_4 = new PdfStandard("PDF/A-4", 9);
    public static final PdfStandard PDF_A_4E = new PdfStandard("PDF/A-4e", 10);
    public static final PdfStandard PDF_A_4F = new PdfStandard("PDF/A-4f", 11);

    /**
     * Codes 21 and 22 give bits 0x200000 and 0x400000, outside the 0xFFFF mask of isPdfA, so a
     * PDF/UA profile alone does not count as PDF/A.
     */
    public static final PdfStandard PDF_UA_1 = new PdfStandard("PDF/UA-1", 21);
    public static final PdfStandard PDF_UA_2 = new PdfStandard("PDF/UA-2", 22);


    // ZUGFeRD / Factur-X on PDF 1.7, flagged as PDF/A-3b (0x80) or, tagged, as PDF/A-3a (0x40)
    public static final PdfStandard ZUGFERD = new PdfStandard("ZUGFeRD", 170, 0x80);
    /**
     * With level 170 these invoice constants fall in the version range, so withStandard rejects
     * them as a version change and the copy constructor keeps only their name and level; their bit
     * shows when the constant itself is tested, e.g. ZUGFERD answers true to isPdfA3 and
     * isLevelBOf1_2_3.
     */
    public static final PdfStandard ZUGFERD_TAGGED = new PdfStandard("ZUGFeRD (tagged)", 170, 0x40);

    public static final PdfStandard FACTUR_X = new PdfStandard("Factur-X", 170, 0x80);
    public static final PdfStandard FACTUR_X_TAGGED = new PdfStandard("Factur-X (tagged)", 170, 0x40);

    public String name;
    /**
     * Either a version level from 100 to 200 or a profile code below 100; the two-argument
     * constructor and the copy constructor both branch on these ranges.
     */
    public int level;

    /**
     * Bit field, one bit per profile code:
     * bit 1 - PDF/A-1a
     * bit 2 - PDF/A-1b
     * bit 3 - PDF/A-2a
     * bit 4 - PDF/A-2b
     * bit 5 - PDF/A-2u
     * bit 6 - PDF/A-3a
     * bit 7 - PDF/A-3b
     * bit 8 - PDF/A-3u
     * <p>
     * bit 9 - PDF/A-4
     * bit 10 - PDF/A-4e
     * bit 11 - PDF/A-4f
     * <p>
     * bit 21 - PDF/UA-1
     * bit 22 - PDF/UA-2
     */
    public int features = 0;

    /**
     * A level below 100 is taken as a profile code and sets only its own bit, so PDF_A_2U with
     * code 5 gets 0x20 and PDF_UA_2 with code 22 gets 0x400000; a version level gets no bits.
     */
    private PdfStandard(String name, int level) {
        this.name = name;
        this.level = level;
        features = level < 100 ? ((1 << level)) : 0;
    }

    /**
     * Sets features directly without looking at level; the ZUGFeRD and Factur-X constants and
     * clone build their values through it.
     */
    private PdfStandard(String name, int level, int features) {
        this.name = name;
        this.level = level;
        this.features = features;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Both exception types extend IOException, so a caller handling IOException also catches them;
     * this one marks a version or profile combination that withStandard rejects.
     */
    public static class IncompatibleStandardException extends IOException {
        public IncompatibleStandardException(String msg) {
            super(msg);
        }
    }

    /**
     * Marks a version below 1.4, or an argument the copy constructor cannot place as either a
     * version or a profile.
     */
    public static class UnsupportedStandardException extends IOException {
        public UnsupportedStandardException(String msg) {
            super(msg);
        }
    }

    /**
     * Builds a version instance from a constant: a version is copied, while a PDF/A or PDF/UA
     * profile becomes the lowest version that carries it plus that profile's bit. For example,
     * PDF_A_2B with code 4 yields name "1.7", level 170 and features 0x10.
     */
    public PdfStandard(PdfStandard newStandard) throws IncompatibleStandardException, UnsupportedStandardException {
        if (newStandard.level >= PDF_1_0.level && newStandard.level < PDF_1_4.level) {
            throw new UnsupportedStandardException("The requested PDF standard is obsolete and not supported.");
        }
        // Only name and level are copied here, so features keeps its initial 0 even when the
        // argument carries profile bits.
        if (newStandard.level >= PDF_1_4.level && newStandard.level <= PDF_2_0.level) {
            this.name = newStandard.name;
            level = newStandard.level;
        } else if (newStandard.isPdfA()) {
            if (newStandard.isPdfA1()) {
                name = PDF_1_4.name;
                level = PDF_1_4.level;
            } else if (newStandard.isPdfA2Or3()) {
                name = PDF_1_7.name;
                level = PDF_1_7.level;
            } else {
                name = PDF_2_0.name;
                level = PDF_2_0.level;
            }
            features = 1 << newStandard.level;
        } else if (newStandard.isPdfUA1()) {
            name = PDF_1_4.name;
            level = PDF_1_4.level;
            features = 1 << newStandard.level;
        } else if (newStandard.isPdfUA2()) {
            name = PDF_2_0.name;
            level = PDF_2_0.level;
            features = 1 << newStandard.level;
        } else {
            // Reached for a level above 200, or a level below 100 whose features hold no PDF/A or
            // PDF/UA bit.
            throw new UnsupportedStandardException("The requested PDF standard is unknown.");
        }
    }

    /**
     * Adds one profile to this version instance and returns a new instance, leaving this one
     * unchanged; any version level as argument is rejected. For example, from new
     * PdfStandard(PDF_1_7), adding PDF_A_3A gives features 0x40, and then adding PDF_UA_1 passes
     * the level-a check below and gives 0x200040.
     */
    public PdfStandard withStandard(PdfStandard newStandard)
            throws IncompatibleStandardException, UnsupportedStandardException {

        if (newStandard.level >= PDF_1_0.level && newStandard.level < PDF_1_4.level) {
            throw new UnsupportedStandardException("The requested PDF standard is obsolete and not supported.");
        }
        if (newStandard.level >= PDF_1_4.level && newStandard.level <= PDF_2_0.level) {
            throw new IncompatibleStandardException("It is not possible to change an already assigned PDF standard " + level);
        }

        // The version checks read this instance's level, so one built from PDF_1_4 rejects PDF/A-2
        // and later; the PDF/UA-2 conflict is checked in both directions across the two branches.
        if (newStandard.isPdfA()) {
            if (newStandard.isPdfA1() && level < PDF_1_4.level)
                throw new IncompatibleStandardException("The requested PDF/A version requires PDF1.4 or newer. Current PDF spec: " + level);
            if (newStandard.isPdfA2Or3() && level < PDF_1_7.level)
                throw new IncompatibleStandardException("The requested PDF/A version requires PDF1.7 or newer. Current PDF spec: " + level);
            if (newStandard.isPdfA4() && level < PDF_2_0.level)
                throw new IncompatibleStandardException("The requested PDF/A version requires PDF2.0 or newer. Current PDF spec: " + level);
            if (newStandard.isPdfA1To3() && isPdfUA2())
                throw new IncompatibleStandardException("Cannot combine PDF/UA-2 with PDF/A-1, PDF/A-2 or PDF/A-3");
        } else {
            if (newStandard.isPdfUA1() && level < PDF_1_4.level)
                throw new IncompatibleStandardException("The requested PDF/UA version requires PDF1.4 or newer. Current PDF spec: " + level);
            if (newStandard.isPdfUA2() && level < PDF_2_0.level)
                throw new IncompatibleStandardException("The requested PDF/UA version requires PDF2.0 or newer. Current PDF spec: " + level);
            if (newStandard.isPdfUA2() && isPdfA1To3())
                throw new IncompatibleStandardException("Cannot combine PDF/UA-2 with PDF/A-1, PDF/A-2 or PDF/A-3");
        }

        // Once this instance carries PDF/UA, only PDF/A-1a, 2a or 3a is still accepted.
        if (!newStandard.isLevelAOf123() && isPdfUA()) {
            throw new IncompatibleStandardException("can combine PDF/UA with PDF/A-a only");
        }

        // A level-a profile of parts 1 to 3 may be joined only by PDF/UA, which this branch lets
        // through to the bit update.
        if (isLevelAOf123()) {
            if (newStandard.isPdfUA()) {
                /* OK */
            } else {
                throw new IncompatibleStandardException("PDF/A-" + this.getPdfAPart() +
                        "a" + " level already defined");
            }
        }

        // A level-b profile of parts 1 to 3 admits nothing further, so every call on such an
        // instance throws.
        if (isLevelBOf1_2_3()) {
            if (newStandard.isPdfUA()) {
                throw new IncompatibleStandardException("cannot combine PDF/A-" + this.getPdfAPart() +
                        "b" + " and " + newStandard.name);
            } else
                throw new IncompatibleStandardException("PDF/A-" + this.getPdfAPart() +
                        "b" + " level already defined");
        }

        try {
            PdfStandard clone = (PdfStandard) clone();
            // The bit index is the argument's code, as in the two-argument constructor, and OR
            // keeps any bits already set.
            clone.features |= 1 << newStandard.level;
            return clone;
        } catch (CloneNotSupportedException e) {
            // should never happen
        }
        return this;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance with the same three values instead of calling Object.clone, so
        // withStandard can change the copy's features without touching this one.
        return new PdfStandard(name, level, features);
    }

    /**
     * These helpers classify by the code in level rather than by features bits, so they match the
     * profile constants themselves but not a version instance carrying a profile.
     */
    private static boolean isPdfA1Standard(PdfStandard standard) {
        return standard.level == PDF_A_1A.level || standard.level == PDF_A_1B.level;
    }

    private static boolean isPdfA2Standard(PdfStandard standard) {
        return standard.level >= PDF_A_2A.level && standard.level <= PDF_A_2U.level;
    }

    private static boolean isPdfA3Standard(PdfStandard standard) {
        return standard.level >= PDF_A_3A.level && standard.level <= PDF_A_3U.level;
    }

    private static boolean isPdfA4Standard(PdfStandard standard) {
        return standard.level >= PDF_A_4.level && standard.level <= PDF_A_4F.level;
    }

    /**
     * The mask covers the low 16 bits, which hold every PDF/A bit from 1 to 11 and no PDF/UA bit.
     */
    public boolean isPdfA() {
        return (features & 0xFFFF) != 0;
    }

    public boolean isPdfA1() {
        return (features & 0x06) != 0;
    }

    public boolean isPdfA1a() {
        return (features & 0x02) != 0;
    }

    public boolean isPdfA1b() {
        return (features & 0x04) != 0;
    }

    public boolean isPdfA2() {
        return (features & 0x38) != 0;
    }

    public boolean isPdfA3() {
        return (features & 0x01C0) != 0;
    }

    public boolean isPdfA1Or2() {
        return (features & 0x3E) != 0;
    }

    public boolean isPdfA1aOr2a() {
        return (features & 0x0A) != 0;
    }

    public boolean isPdfA2u() {
        return (features & 0x20) != 0;
    }

    /**
     * 0x01FE is bits 1 to 8, the PDF/A-1, 2 and 3 profiles kept apart from PDF/UA-2 by
     * withStandard and conflictsUaAndA.
     */
    public boolean isPdfA1To3() {
        return (features & 0x01FE) != 0;
    }

    /**
     * 0x4A is bits 1, 3 and 6: PDF/A-1a, 2a and 3a.
     */
    public boolean isLevelAOf123() {
        return (features & 0x4A) != 0;
    }

    public boolean isPdfA2Or3() {
        return (features & 0x01F8) != 0;
    }

    public boolean isLevelAOf23() {
        return (features & 0x48) != 0;
    }

    public boolean isLevelBOf12() {
        return (features & 0x90) != 0;
    }

    public boolean isLevelBOf24() {
        return (features & 0x120) != 0;
    }

    /**
     * 0x94 is bits 2, 4 and 7: PDF/A-1b, 2b and 3b.
     */
    public boolean isLevelBOf1_2_3() {
        return (features & 0x94) != 0;
    }

    public boolean isPdfA4e() {
        return (features & 0x0400) != 0;
    }

    public boolean isPdfA4f() {
        return (features & 0x0800) != 0;
    }

    public boolean isPdfA4() {
        return (features & 0x0E00) != 0;
    }

    /**
     * 0x0FFE is bits 1 to 11, every PDF/A profile bit that the constants set.
     */
    public boolean isPdfAAny() {
        return (features & 0x0FFE) != 0;
    }

    public boolean isPdfA2OrLater() {
        return (features & 0x0FF8) != 0;
    }

    public boolean isPdfUA() {
        return (features & 0x0600000) != 0;
    }

    public boolean isPdfUA1() {
        return (features & 0x00200000) != 0;
    }

    public boolean isPdfUA2() {
        return (features & 0x00400000) != 0;
    }

    public boolean isNotPdfA1() {
        return !isPdfA1();
    }

    public boolean isNotPdfA2Or1() {
        return !isPdfA1Or2();
    }

    public boolean isNotPdfAAny() {
        return !isPdfAAny();
    }

    public boolean isNotPdfAAnyFlag() {
        return !isPdfAAny();
    }

    /**
     * Only the level-a profiles of parts 1 to 3 or PDF/UA count here, unlike isPdfAOrUaCheck,
     * which accepts any PDF/A bit.
     */
    public boolean isPdfAOrUa() {
        return isLevelAOf123() || isPdfUA();
    }

    public boolean isPdfA2OrAbove() {
        return isLevelBOf1_2_3() || isLevelBOf24() || isPdfA4();
    }

    public boolean isPdfAOrUaCheck() {
        return isPdfA() || isPdfUA();
    }

    public boolean isPdfAOrUaAlt() {
        return isPdfA() || isPdfUA();
    }

    public boolean isAlwaysSupported() {
        return true;
    }

    public boolean isPdfA1Alt() {
        return isPdfA1();
    }

    /**
     * Divides the level by 10, so every 1.7 extension from 171 to 181 reads as "1.7" and 140 gives
     * "1.4"; a profile code gives a string longer than three characters, which fromVersionString
     * never matches.
     */
    public String getVersionString() {
        int base = level / 10;
        if (base == 18) return "1.7";
        if (base == 20) return "2.0";
        return "1." + (base - 10);
    }

    /**
     * Counts the extension from 170, so 175 gives 5 and 181 gives 11; plain 1.7, other versions
     * and profile codes give 0.
     */
    public int getExtensionLevel() {
        if ((level / 10 == 17) || (level == 180) || (level == 181)) {
            return level - 170;
        }
        return 0;
    }

    /**
     * Returns the lowest part whose bits are set; ZUGFERD gives 3 and a version instance with no
     * PDF/A bit gives 0.
     */
    public int getPdfAPart() {
        if (isPdfA1())
            return 1;
        if (isPdfA2())
            return 2;
        if (isPdfA3())
            return 3;
        if (isPdfA4())
            return 4;
        return 0;
    }

    public int getPdfUaPart() {
        // Reads the PDF/UA bits in features, so version instances carrying a PDF/UA profile
        // report it as well as the PDF_UA_1 and PDF_UA_2 constants.
        if (isPdfUA1()) return 1;
        // PDF/UA-1 is tested first, so an instance with both bits reports 1.
        if (isPdfUA2()) return 2;
        return 0;
    }

    /**
     * PDF/A-4 and PDF/UA-2 need 2.0, PDF/A-2 and PDF/A-3 need 1.7. Other profiles pass regardless
     * of version.
     */
    private static boolean isIncompatibleWithVersion(PdfStandard version, PdfStandard standard) {
        // Tests standard through its features, so a version instance carrying a profile is checked
        // as well as a profile constant.
        if (standard.isPdfA4() || standard.isPdfUA2()) {
            return version.level < PDF_2_0.level;
        }
        if (standard.isPdfA2Or3()) {
            return version.level < PDF_1_7.level;
        }
        return false;
    }

    /**
     * True when either argument has PDF/UA-2 and the other has a PDF/A-1, 2 or 3 bit.
     */
    private static boolean conflictsUaAndA(PdfStandard standard, PdfStandard other) {
        return standard.isPdfUA2() && other.isPdfA1To3()
                || other.isPdfUA2() && standard.isPdfA1To3();
    }

    /**
     * Each null argument drops the checks it takes part in, and without a version only the
     * PDF/UA-2 conflict is tested. For example, PDF_1_7 with PDF_A_4 fails because 170 is below
     * 200, and null with PDF_UA_2 and PDF_A_2B fails on the conflict.
     */
    public static boolean isCompatible(PdfStandard version, PdfStandard standard, PdfStandard other) {
        if (version != null) {
            if (standard != null && isIncompatibleWithVersion(version, standard))
                return false;
            if (other != null && isIncompatibleWithVersion(version, other))
                return false;
            if (standard != null && other != null && conflictsUaAndA(standard, other))
                return false;
        } else {
            if (standard != null && other != null && conflictsUaAndA(standard, other))
                return false;
        }
        return true;
    }

    /**
     * Null, any string not exactly three characters long, and a string no constant matches all
     * give PDF_1_7.
     */
    public static PdfStandard fromVersionString(String ver) {
        if (ver == null || ver.length() != 3)
            return PDF_1_7;
        // Several constants share "1.7", such as PDF_1_7, its extensions and the invoice
        // constants, so the result is whichever getDeclaredFields lists first, an order reflection
        // does not guarantee.
        for (final Field field : PdfStandard.class.getDeclaredFields()) {
            final int mod = field.getModifiers();
            try {
                // The static and final test skips the instance fields name, level and features,
                // and every static final field here holds a PdfStandard, which the cast relies on.
                if (Modifier.isStatic(mod) &&
                        Modifier.isFinal(mod) &&
                        ((PdfStandard) field.get(null)).getVersionString().equals(ver))
                    return (PdfStandard) field.get(null);
            } catch (java.lang.IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return PDF_1_7;
    }

    /**
     * Only codes from 1 to 22 pass the range checks, so version levels of 100 and above return
     * null, as do codes 12 to 20, which no constant uses.
     */
    public static PdfStandard fromCode(int code) {
        if (code < 1)
            return null;
        if (code > PDF_UA_2.level)
            return null;
        for (final Field field : PdfStandard.class.getDeclaredFields()) {
            final int mod = field.getModifiers();
            try {
                if (Modifier.isStatic(mod) &&
                        Modifier.isFinal(mod) &&
                        ((PdfStandard) field.get(null)).level == code)
                    return (PdfStandard) field.get(null);
            } catch (java.lang.IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
