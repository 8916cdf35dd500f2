/*
 * Converts each PageSize constant once, when the class loads, into an AWT Dimension of whole
 * points. Each field is a distinct object made here, so an identity check matches only these very
 * fields. An equal Dimension built elsewhere does not match.
 */
package org.wellarel.melvatro;

import com.melvatro.PageSize;

import java.awt.Dimension;

/**
 * Page size constants of the older API, in points, with the values of the same-named
 * com.melvatro.PageSize constants. MELVATRO.setPageSizeMM recognizes them by identity.
 */
public class PD4Constants {

  public static final Dimension A10 = points(PageSize.A10);
  public static final Dimension A9 = points(PageSize.A9);
  public static final Dimension A8 = points(PageSize.A8);
  public static final Dimension A7 = points(PageSize.A7);
  public static final Dimension A6 = points(PageSize.A6);
  public static final Dimension A5 = points(PageSize.A5);
  public static final Dimension A4 = points(PageSize.A4);
  public static final Dimension A3 = points(PageSize.A3);
  public static final Dimension A2 = points(PageSize.A2);
  public static final Dimension A1 = points(PageSize.A1);
  public static final Dimension A0 = points(PageSize.A0);
  public static final Dimension ISOB5 = points(PageSize.ISOB5);
  public static final Dimension ISOB4 = points(PageSize.ISOB4);
  public static final Dimension ISOB3 = points(PageSize.ISOB3);
  public static final Dimension ISOB2 = points(PageSize.ISOB2);
  public static final Dimension ISOB1 = points(PageSize.ISOB1);
  public static final Dimension ISOB0 = points(PageSize.ISOB0);
  public static final Dimension HALFLETTER = points(PageSize.HALFLETTER);
  public static final Dimension LETTER = points(PageSize.LETTER);
  public static final Dimension TABLOID = points(PageSize.TABLOID);
  public static final Dimension LEDGER = points(PageSize.LEDGER);
  public static final Dimension NOTE = points(PageSize.NOTE);
  public static final Dimension LEGAL = points(PageSize.LEGAL);

  /**
   * The casts drop fractions instead of rounding, so a width of 419.5 points becomes 419 and 419.9
   * also becomes 419.
   */
  private static Dimension points(PageSize size) {
    return new Dimension((int) size.width, (int) size.height);
  }
}
