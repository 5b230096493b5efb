package com.sydalia.javaperf.lib.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The lib.util name of com.sydalia.javaperf.util.StringUtilities, with the trimming and splitting
 * that configuration readers use.
 */
public abstract class StringUtilities extends com.sydalia.javaperf.util.StringUtilities
{
  /**
   * The string without leading and trailing white space, or null for null.
   */
  public static String trim(String string)
  {
    return string == null ? null : string.trim();
  }

  /**
   * Splits the string at any of the delimiter characters, trimming each element and leaving out
   * empty ones. Null gives null.
   */
  public static String[] toArray(String string, String delimiters)
  {
    if (string == null) {
      return null;
    }
    ArrayList elements = new ArrayList();
    // StringTokenizer already skips runs of delimiters; trimming and the empty check also drop
    // blank elements, so "a, ,b" with "," gives {"a", "b"}.
    for (StringTokenizer tokenizer = new StringTokenizer(string, delimiters); tokenizer.hasMoreTokens(); ) {
      String element = tokenizer.nextToken().trim();
      if (element.length() > 0) {
        elements.add(element);
      }
    }
    // With no elements the result is an empty array, not null.
    return (String[])elements.toArray(new String[elements.size()]);
  }
}
