/*
 * Holds Attribute objects and answers SAX Attributes queries, matching names case-insensitively
 * and reporting every attribute as CDATA with an empty namespace URI. setValue and put merge a
 * value into an existing attribute or append a new one. computeKey sorts the attributes and turns
 * them into a hash string, cached until setValue runs again.
 */
package com.melvatro.css.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

public class AttributeList extends ArrayList implements Attributes
{
  /**
   * Only setValue, and so put, clears this; the inherited add methods and putAll leave it in
   * place.
   */
  private String cachedKey;
  
  public AttributeList()
  {
    super();
  }
  
  public AttributeList(AttributeList attrList)
  {
    super();
    addAll(attrList);
  }
  
  public Object clone()
  {
    AttributeList newList = new AttributeList();
    
    // The copy shares the same Attribute objects, so appending a value through either list changes
    // both; the cached key is not copied.
    newList.addAll(this);
    
    return newList;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    int length = this.size();

    for (int i = 0; i < length; i++)
    {
      Attribute attr = (Attribute)this.get(i);
      sb.append(" ");
      if (attr.value != null)
      {
        boolean containsSingle = attr.value.indexOf('\'') >= 0;
        boolean containsDouble = attr.value.indexOf('"') >= 0;
        // Single quotes are used only when the value holds a double quote and no single quote: a"b
        // prints as name='a"b'.
        if( !containsSingle && containsDouble)
          sb.append(attr.isNoValue() ? attr.name : attr.name+"='"+attr.value+"'");
        else sb.append(attr.isNoValue() ? attr.name : attr.name+"=\""+attr.value+"\"");
      }
      else sb.append(attr.isNoValue() ? attr.name : attr.name+"=\""+attr.value+"\"");
    }

    return sb.toString();
  }

  public String getValue(String qName)
  {
    int length = this.size();
    for(int i = 0; i < length; i++)
    {
      Attribute attr = (Attribute)this.get(i);

      if(attr.name.equalsIgnoreCase(qName))
      {
        // An attribute present without a value gives null, the same as an absent one; isNoValue
        // tells the two apart.
        return attr.isNoValue() ? null : attr.value;
      }
    }

    return null;
  }
  
  public boolean isNoValue(String qName)
  {
    int length = this.size();
    for(int i = 0; i < length; i++)
    {
      Attribute attr = (Attribute)this.get(i);

      if(attr.name.equalsIgnoreCase(qName))
      {
        return attr.isNoValue();
      }
    }
    
    return false;
  }

  public int getLength()
  {
    return size();
  }

  public String getURI(int index)
  {
    return "";
  }

  public String getLocalName(int index)
  {
    return ((Attribute) get(index)).name;
  }

  public String getQName(int index)
  {
    return ((Attribute) get(index)).name;
  }

  public String getType(int index)
  {
    return "CDATA";
  }

  public void put(String name, String value)
  {
    setValue(name, value, false);
  }

  public void setValue(String name, String value, boolean caseSensitive)
  {
    cachedKey = null;

    int length = this.size();
    for(int i = 0; i < length; i++)
    {
      Attribute attr = (Attribute)this.get(i);

      // The first case-insensitive match takes the value; appendValue ignores null or empty input,
      // so put(name, null) on an existing name changes nothing.
      if(attr.name.equalsIgnoreCase(name))
      {
        attr.appendValue(value, caseSensitive);
        return;
      }
    }
    // A null value for a new name adds a no-value attribute.
    if (value == null)
    {
      add(new Attribute(name));
    }
    else add(new Attribute(name, value, caseSensitive));
  }

  public String getValue(int index)
  {
    return ((Attribute)this.get(index)).value;
  }

  public int getIndex(String uri, String localName)
  {
    // The namespace argument is ignored; only the local name is matched, as a qualified name.
    return getIndex(localName);
  }

  public int getIndex(String qName)
  {
    int length = this.size();
    int index = 0;
    for(int i = 0; i < length; i++)
    {
      Attribute attr = (Attribute)this.get(i);

      if(attr.name.equalsIgnoreCase(qName))
      {
        return index;
      }
      index++;
    }

    return -1;
  }

  public String getType(String uri, String localName)
  {
    return getType(0);
  }

  public String getType(String qName)
  {
    return getType(0);
  }

  public String getValue(String uri, String localName)
  {
    return getValue(localName);
  }

  public void putAll(HashMap attrMap)
  {
    Iterator it = attrMap.keySet().iterator();

    while(it.hasNext())
    {
      String attrName = (String)it.next();
      String attrValue = (String)attrMap.get(attrName);
      // Uses the two-argument constructor, so class and type values are lowercased; entries with a
      // name already present are added, not merged.
      this.add(new Attribute(attrName, attrValue));
    }
  }

  public int hash(String s)
  {
    char chars[] = s.toCharArray();
    int sum = 0;
    int i = 1;

    // Same weighting as String.hashCode: the last char counts once, and each earlier one 31 times
    // more than the one after it.
    for (int pos = chars.length - 1; pos >= 0; i = (i << 5) - i,pos--)
    {
      sum += chars[pos] * i;
    }

    return sum;
  }
  
  public String computeKey()
  {
    if (cachedKey == null)
    {
      StringBuilder sb = new StringBuilder((this.size()+"")); 
      // Sorts this list in place by name, so the order seen through get and getIndex changes after
      // the first call.
      Collections.sort(this, new Comparator(){
          public int compare(Object o1, Object o2)
          {
            if(o1 instanceof Attribute && o2 instanceof Attribute)
              return ((Attribute)o1).name.compareTo(((Attribute)o2).name);
            return 0;
          }
      });
      int size = size();
      for (int i = 0; i < size; i++)
      {
        sb.append(((Attribute)get(i)).toString());
      }
      // For b=1 and a, the text is "2ab=1" (the count, then each sorted attribute's printed form),
      // and its hash in decimal becomes the key.
      cachedKey = hash(sb.toString()) + "";
    }
    return cachedKey;
  }
}
