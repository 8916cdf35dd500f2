/*
 * Static helpers: one compares the running Java major version with a given number, and the other
 * escapes quotes and backslashes so a string can sit inside a JavaScript string literal.
 */
package com.melvatro.svg.parser.paintutil;

import java.util.StringTokenizer;

public class JavaCompat {
  public static final boolean isJavaOlderThan(int major) {
    String v = System.getProperty("java.version");
    if (v == null) return true;
    // Both version formats are handled: "1.8.0_292" yields 8 from the second token, while "17.0.2"
    // or "9-ea" yields the first. A missing or unparsable version counts as older.
    StringTokenizer st = new StringTokenizer(v, "._-+");
    if (st.hasMoreTokens()) {
      String first = st.nextToken();
      try {
        if (!first.equals("1")) return Integer.parseInt(first) < major;
        if (!st.hasMoreTokens()) return true;
        return Integer.parseInt(st.nextToken()) < major;
      } catch (NumberFormatException e) {
        return true;
      }
    }
    return true;
  }

  public static final boolean isJavaBefore6() {
    return isJavaOlderThan(6);
  }


  public static final String escapeJsString(String str) {
    StringBuffer out = new StringBuffer();
    for(int i = 0, l = str.length(); i < l; i++) {
      char ch = str.charAt(i);
      // Only quote and backslash characters are escaped; all other characters, line breaks
      // included, are copied as they are.
      switch (ch) {
        case '\'': out.append("\\'"); break;
        case '\"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        default: out.append(ch);
      }
    }
    return out.toString();
  }

}
