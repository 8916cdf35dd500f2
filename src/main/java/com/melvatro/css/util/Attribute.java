/*
 * Models one markup attribute with a lowercased, interned name, a value whose case handling
 * depends on the name, and a hash cached from its printed form that is reset whenever a value is
 * appended.
 */
package com.melvatro.css.util;

public class Attribute
{
  public String name;
  public String value;
  public boolean noValue;
  
  private int hash = 0;

  public Attribute(String name)
  {
    this.name = name == null ? name : name.toLowerCase().intern();
    noValue = true;
  }
  
  public Attribute(String name, String value, boolean caseSensitiveValue)
  {
    this.name = name == null ? name : name.toLowerCase().intern();
    // These checks use the name argument as passed: class and type values are lowercased unless
    // case-sensitive, rules values always are, and all other values keep their case.
    if ("class".equals(name) || "type".equals(name))
    {
      this.value = caseSensitiveValue ? value : value == null ? value : value.toLowerCase().intern();
    }
    else if ("rules".equals(name))
    {
      this.value = value == null ? value : value.toLowerCase().intern();
    }
    else
    {
      this.value = value == null ? value : value.intern();
    }
    noValue = false;
  }
  
  public Attribute(String name, String value)
  {
    this(name, value, false);
  }
  
  public void appendValue(String value, boolean caseSensitiveValue)
  {
    // Null or empty input changes nothing; a first value ends the no-value state, and later ones
    // are joined by ";" for style and by a space otherwise.
    if (value != null && !"".equals(value))
    {
      if(noValue)
      {
        noValue = false;
        this.value = caseSensitiveValue ? value : value.toLowerCase();
      }
      else if("style".equals(name))
      {
        this.value += ";" + (caseSensitiveValue ? value : value.toLowerCase());
      }
      else
      {
        this.value += " " + (caseSensitiveValue ? value : value.toLowerCase());
      }
      
      // value updated, recompute hash
      hash = 0;
    }
  }
  
  public boolean isNoValue()
  {
    return noValue;
  }
  
  public String toString()
  {
    return noValue ? name : name+"="+value;
  }
  
  public int hashCode()
  {
    // Zero marks "not computed", so a form that hashes to zero is recomputed on every call.
    if (hash == 0)
    {
      char[] chars = toString().toCharArray();
      int sum = 0;
      int i = 1;
      // Same result as toString().hashCode(): "ab" gives 98*1 + 97*31 = 3105.
      for (int pos = chars.length - 1; pos >= 0; pos--)
      {
        sum += chars[pos] * i;
        i = (i<<5) - i;
      }
      
      hash = sum;
    }
    
    return hash;
  }
}
