/*
 * Holds a page size in points, built either from points directly or converted from millimetres or
 * pixels, with ready-made constants for standard paper formats. Both constructors end with
 * applyDefaults, which replaces non-positive sides. rotate returns a new size with the sides
 * swapped, and mmWidth/mmHeight convert back using the same 2.835 factor as the millimetre
 * constructor.
 */
package com.melvatro;

public class PageSize implements Dimensions {
    /**
     * The four B constants are given in millimetres and converted on construction, e.g. B5 becomes
     * 176 × 2.835 = 498.96 by 250 × 2.835 = 708.75 points; the constants below are already in
     * points.
     */
    public static final PageSize B5 = new PageSize(176, 250, Units.MM);
    public static final PageSize B4 = new PageSize(250, 353, Units.MM);
    public static final PageSize JIS_B5 = new PageSize(182, 257, Units.MM);
    public static final PageSize JIS_B4 = new PageSize(257, 364, Units.MM);
    public static final PageSize A10 = new PageSize(74, 105);
    public static final PageSize A9 = new PageSize(105, 148);
    public static final PageSize A8 = new PageSize(148, 210);
    public static final PageSize A7 = new PageSize(210, 297);
    public static final PageSize A6 = new PageSize(297, 421);
    public static final PageSize A5 = new PageSize(421, 595);
    public static final PageSize A4 = new PageSize(595, 842);
    public static final PageSize A3 = new PageSize(842, 1190);
    public static final PageSize A2 = new PageSize(1190, 1684);
    public static final PageSize A1 = new PageSize(1684, 2384);
    public static final PageSize A0 = new PageSize(2384, 3370);
    public static final PageSize ISOB5 = new PageSize(501, 709);
    public static final PageSize ISOB4 = new PageSize(709, 1002);
    public static final PageSize ISOB3 = new PageSize(1002, 1418);
    public static final PageSize ISOB2 = new PageSize(1418, 2004);
    public static final PageSize ISOB1 = new PageSize(2004, 2836);
    public static final PageSize ISOB0 = new PageSize(2836, 4008);
    public static final PageSize HALFLETTER = new PageSize(396, 612);
    public static final PageSize LETTER = new PageSize(612, 792);
    public static final PageSize TABLOID = new PageSize(792, 1224);
    /**
     * LEDGER has the same two sides as TABLOID with width and height swapped, i.e. landscape.
     */
    public static final PageSize LEDGER = new PageSize(1224, 792);
    public static final PageSize NOTE = new PageSize(540, 720);
    public static final PageSize LEGAL = new PageSize(612, 1008);
    public static final PageSize ArchA = new PageSize(648, 864);
    public static final PageSize ArchB = new PageSize(864, 1296);
    public static final PageSize ArchC = new PageSize(1296, 1728);
    public static final PageSize ArchD = new PageSize(1728, 2592);
    public static final PageSize ArchE = new PageSize(2592, 3456);
    public static final PageSize ArchE1 = new PageSize(2160, 3024);

    public float width;

    public float height;

    public PageSize(float width, float height, Units units) {
        // A null units value makes this switch throw NullPointerException; a unit with no case
        // leaves both sides at their default 0, which applyDefaults then turns into A4.
        switch (units) {
            case PT:
                this.width = width;
                this.height = height;
                break;
            case MM:
                // 2.835 points per millimetre, the same factor mmWidth and mmHeight divide by;
                // e.g. 210 mm becomes 595.35 pt.
                this.width = width * 2.835F;
                this.height = height * 2.835F;
                break;
            case PX:
                this.width = width / 1.35F;
                this.height = height / 1.35F;
                break;
            default:
        }

        applyDefaults();
    }

    public PageSize(float width, float height) {
        super();
        this.width = width;
        this.height = height;

        applyDefaults();
    }

    /**
     * Both sides non-positive gives A4 (595 × 842); one non-positive side copies the other to make
     * a square, e.g. (0, 300) becomes 300 × 300.
     */
    private void applyDefaults() {
        if (width <= 0 && height <= 0) {
            width = A4.width;
            height = A4.height;
        } else if (width <= 0) {
            width = height;
        }

        else if (height <= 0) {
            height = width;
        }
    }

    /**
     * Swaps sides through the points constructor, so A4.rotate() is 842 × 595 and the original
     * object is left unchanged.
     */
    public PageSize rotate() {
        return new PageSize(height, width);
    }

    public float mmWidth() {
        return width / 2.835F;
    }

    public float mmHeight() {
        return height / 2.835F;
    }

    @Override
    public String toString() {
        // The casts truncate toward zero, so B5 prints as 498x708.
        return "" + (int) width + "x" + (int) height;
    }
}
