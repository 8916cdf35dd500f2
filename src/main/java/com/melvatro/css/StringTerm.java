/*
 * Holds a CSS string value, prints it single-quoted and compares by text.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class StringTerm extends CssValue
{
  private final String value;
  
  public StringTerm(String value)
  {
    this.value = value;
  }

  public String getText()
  {
    return value;
  }
  
  public void writeTo(PrintWriter writer)
  {
    writer.print("'");
    // A quote inside is backslash-escaped: it's prints as 'it\'s'.
    writer.print(value.replace("'", "\\'"));
    writer.print("'");
  }

  public String toString()
  {
    return value;
  }

  public boolean equals(Object o)
  {
    // Requires exactly the same class, so a subclass instance never equals a StringTerm.
    if (o != null && o.getClass() == getClass())
    {
      return ((StringTerm)o).value.equals(value);
    }
    return false;
  }

  public int hashCode()
  {
    return value.hashCode();
  }
}
