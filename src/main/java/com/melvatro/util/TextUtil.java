/*
 * Static helpers for strings: a Java version test, substring replacement, escaping for PDF literal
 * strings, XML and HTML, number formatting, identifier conversion, expansion of character ranges,
 * and character classification. Only formatNumber uses the shared numberFormat instance.
 */
package com.melvatro.util;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class TextUtil
{
   /**
    * Formats with up to five fraction digits and no trailing zeros or grouping, so 2.0 gives "2"
    * and 0.5 gives ".5".
    */
   private static DecimalFormat numberFormat = new DecimalFormat("###.#####");

   static
   {
      // Uses an ASCII hyphen in place of the locale's minus sign.
      numberFormat.setNegativePrefix("-");
   }

   public static final boolean isJavaBefore14()
   {
      return isJavaVersionBefore(4);
   }

   public static final boolean isJavaBefore15()
   {
      return isJavaVersionBefore(5);
   }

   /**
    * A first token above 1, as in "17.0.2", means the version is not earlier. For the "1.x" form
    * the second token is compared instead: "1.4.2" tested with 5 gives 4 < 5, so true. A null
    * property, or none or a non-numeric second token, also gives true.
    */
   public static final boolean isJavaVersionBefore(int version)
   {
      String javaVersion = System.getProperty("java.version");

      if(javaVersion == null) return true;

      StringTokenizer st = new StringTokenizer(javaVersion,"._-+");

      if(st.hasMoreTokens())
      {
         if(Integer.parseInt(st.nextToken()) > 1) return false;
         else
         {
            try
            {
               if(!st.hasMoreTokens()) return true;
               else
               {
                  int i = Integer.parseInt(st.nextToken());
                  if(i >= version) return false;
                  return true;
               }
            }
            catch(NumberFormatException e)
            {
               return true;
            }
         }
      }
      else return true;
   }

   public static String replaceAll(String string, String oldString,
                                   String newString)
   {
      if(string == null) return string;
      if(oldString == null) return string;
      if(newString == null) newString = "";

      int pos = string.indexOf(oldString);

      while(pos != -1)
      {
         string = string.substring(0,pos) + newString + string.substring(pos
            + oldString.length());
         // Searching resumes after the inserted text, so "aa" with "a" replaced by "ab" gives
         // "abab" and does not loop.
         pos = string.indexOf(oldString,pos + newString.length());
      }

      return string;
   }

   /**
    * Escapes text for a PDF literal string: control characters become backslash escapes, and each
    * parenthesis or backslash gets a backslash in front.
    */
   public static final String escapePdfString(String string)
   {
      StringBuilder sb = new StringBuilder();

      int numberOfChars = string.length();

      for(int i = 0; i < numberOfChars; i++)
      {
         char currentChar = string.charAt(i);

         switch(currentChar) {
            case '\b':
               sb.append("\\b");
               break;
            case '\t':
               sb.append("\\t");
               break;
            case '\n':
               sb.append("\\n");
               break;
            case '\f':
               sb.append("\\f");
               break;
            case '\r':
               sb.append("\\r");
               break;
            case '(':
            case ')':
            case '\\':   // ATTENTION: do not change this fall-through case!
               // Falls through into default, so "(" becomes "\(". Without the fall-through the
               // character itself would be lost.
               sb.append('\\');
            default :
               sb.append(currentChar);
         }
      }

      return sb.toString();
   }

   public static String formatNumber(double num)
   {
      // The pattern has no grouping, so any comma comes from a locale decimal separator: 3.25
      // formatted as "3,25" becomes "3.25".
      return numberFormat.format(num).replace(',','.');
   }

   /**
    * Null or empty input gives "". For example, é becomes "&#233;" and a tab becomes "&#9;".
    */
   public static String escapeXmlText(String text)
   {
      if(text == null || text.length() == 0) return "";

      StringBuilder escaped = new StringBuilder();

      for(int i = 0; i < text.length(); i++)
      {
         char ch = text.charAt(i);

         // Ampersands, angle brackets and double quotes become entity references; other characters
         // outside printable ASCII, except LF, become decimal character references.
         if(ch == '&') escaped.append("&amp;");
         else if(ch == '<') escaped.append("&lt;");
         else if(ch == '>') escaped.append("&gt;");
         else if(ch == '"') escaped.append("&quot;");
         else if(ch > 0x001f && ch < 0x0080 || ch == 0x000a) escaped.append(ch);
         else escaped.append("&#" + (int)ch + ";");
      }

      return escaped.toString();
   }

   /**
    * "3 d" gives "_3_d": the leading digit is kept after an added underscore, and the space
    * becomes '_'. The kept range '0' to '~' includes ':' and '@'.
    */
   public static String toIdentifier(String name)
   {
      if(name == null) return name;

      StringBuilder newName = new StringBuilder();

      for(int i = 0; i < name.length(); i++)
      {
         char ch = name.charAt(i);

         if(i == 0 && !Character.isLetter(ch)) newName.append('_');
         if(ch < '0' || ch > '~') ch = '_';

         newName.append(ch);
      }

      return newName.toString();
   }

   /**
    * Null gives "". Quotes pass through unchanged, and é becomes "&#x00E9;" with four hex digits.
    */
   public static String escapeHtml(String s)
   {
      if(s == null) return "";

      StringBuilder sb = new StringBuilder();

      for(char ch : s.toCharArray())
      {
         if(ch == '&') sb.append("&amp;");
         else if(ch == '<') sb.append("&lt;");
         else if(ch == '>') sb.append("&gt;");
         else if(ch > 0x7F) sb.append("&#x").append(String.format("%04X",(int)ch)).append(';');
         else sb.append(ch);
      }

      return sb.toString();
   }

   /**
    * Expands "a-e" to "abcde" and chains work, so "a-c-e" also gives "abcde". A hyphen at either
    * end stays literal. Where the end is not above the start, as in "e-a" or "a-a", the hyphen
    * stays.
    */
   public static String expandRanges(String s)
   {
      if(s.length() < 3) return s;

      StringBuilder sb = new StringBuilder();
      char[] chs = s.toCharArray();
      char prev, cur;

      cur = chs[0];
      sb.append(chs[0]);

      for(int i = 1; i < chs.length; i++)
      {
         if(chs[i] != '-' || i == chs.length - 1)
         {
            cur = chs[i];
            sb.append(chs[i]);
            continue;
         }

         prev = cur;
         cur = chs[++i];

         // Compares with the previous character, so an equal endpoint keeps the hyphen; "a-b"
         // gives "ab" because the loop below adds nothing.
         if(cur < prev + 1)
         {
            sb.append('-').append(cur);
            continue;
         }

         for(int k = prev + 1; k < cur; k++)
         {
            sb.append((char)k);
         }

         cur = chs[i];
         sb.append(chs[i]);
      }

      return sb.toString();
   }

   public static boolean isSpecialChar(char ch)
   {
      // ASCII punctuation, leaving out parentheses, brackets, braces, '-' and '`'.
      if(ch == '!' || ch == '"' || ch == '#' || ch == '$' || ch == '%' || ch == '&' || ch == '\''
         || ch == '*' || ch == '+' || ch == ',' || ch == '.' || ch == '/' || ch == ':' || ch == ';'
         || ch == '<' || ch == '=' || ch == '>' || ch == '?' || ch == '@' || ch == '\\' || ch == '^'
         || ch == '_' || ch == '|' || ch == '~') return true;

      return false;
   }

   /**
    * Zero-width characters: zero width space, non-joiner and joiner, the LTR/RTL marks, word
    * joiner and zero width no-break space (BOM).
    */
   public static boolean isZeroWidth(char ch)
   {
      return ch >= '\u200b' && ch <= '\u200f' || ch == '\u2060' || ch == '\ufeff';
   }

   /**
    * Bidi-neutral characters (Unicode bidi classes B, S, WS and ON), which take their direction
    * from the text around them.
    */
   public static boolean isNeutral(char ch)
   {
      // Unassigned characters report DIRECTIONALITY_UNDEFINED and so count as not neutral.
      byte d = Character.getDirectionality(ch);
      return d == Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR
         || d == Character.DIRECTIONALITY_SEGMENT_SEPARATOR
         || d == Character.DIRECTIONALITY_WHITESPACE
         || d == Character.DIRECTIONALITY_OTHER_NEUTRALS;
   }

}
