/*
 * Id selector that prints as # plus its value and builds an IdMatcher holding that value.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class IdSelector extends Selector
{
  private String value;

  public IdSelector(String value)
  {
    // Interning lets equal ids share one String; null stays null.
    this.value = value == null ? value : value.intern();
  }

  public Matcher createMatcher()
  {
    return new IdMatcher(this, value);
  }

  public int specificity()
  {
    // 256*256 = 65536 is the weight of one id; a pseudo-class counts 1.
    return 256*256;
  }

  public void writeTo(PrintWriter writer)
  {
    writer.print("#");
    writer.print(value);
  }
}
