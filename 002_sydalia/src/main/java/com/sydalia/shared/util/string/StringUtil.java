/*
 * Static string helpers for suffix replacement, find-and-replace on a String or StringBuffer
 * through EnhancedString, and ASCII digit and letter tests. The StringBuffer variants turn the
 * buffer into a String, reuse the String version and wrap the result in a new buffer.
 */
package com.sydalia.shared.util.string;

/**
 *
 * <p class="shortDesc">
 * Provides utility functions for manipulating Strings
 * </p>
 *
 */
public class StringUtil {

	public static final String ENCODING = "UTF-8";

	   /**
    *
    * <p class="shortDesc">Changes the suffix of a String. The suffix value must be SMALLER than the
    * string...</p>
    *
    * @param inputString            The String to work with.
    * @param suffix                 The new suffix to substitute onto the String.
    */
	public static String replaceSuffix(String inputString, String suffix)
         throws ArrayIndexOutOfBoundsException {


     // The last suffix.length() characters are overwritten, so replaceSuffix("report.txt", ".csv")
     // gives "report.csv"; a suffix as long as the input returns the suffix itself.
     if (inputString.length() < suffix.length()) {
        throw new ArrayIndexOutOfBoundsException("Received suffix \"" + suffix + "\" which is " +
                                                    "longer than the input string \"" + inputString + "\".");
     }

     return inputString.substring(0, inputString.length() - suffix.length()) + suffix;
  }

  public static String findAndReplace(String text, String find, String replace)
  {
      if ((text == null) || (find == null) || (replace == null)) {
          throw(new NullPointerException("findAndReplace doesn't work on nulls."));
      }

      // When find does not occur, the input is returned as is, without building an EnhancedString.
      int replaceStart = text.indexOf(find);

      if (replaceStart == -1)
      {
          return text;
      }
      return new EnhancedString(text).replaceAll(find, replace);
  }

   public static StringBuffer findAndReplace(StringBuffer text,
                                               String find, String replace)
   {
      if (text == null) throw(new NullPointerException("findAndReplace doesn't work on nulls."));

      // The argument buffer is not modified; callers receive a new buffer holding the replaced
      // text.
      String result = findAndReplace(text.toString(), find, replace);

      return new StringBuffer(result);
    }

   public static StringBuffer findAndReplaceBuilder(StringBuffer text,
                                                    String find, String replace)
   {
      // Behaves exactly like findAndReplace(StringBuffer, String, String).
      if (text == null) throw(new NullPointerException("findAndReplace doesn't work on nulls."));

      String result = findAndReplace(text.toString(), find, replace);

      return new StringBuffer(result);
  }

  public static boolean startsWithNumber(String myString)
  {
	  char[] tmp = myString.toCharArray();

	  // An empty string has no first character, so it counts as not starting with a number.
	  if (tmp.length == 0)
		    return false;

	  if (tmp[0] >= '0' && tmp[0] <= '9')
		    return true; 

	    return false;
  	  }

  public static boolean isNumeric(String myString)
  {
    if (myString == null || myString.equals("")) return false;



    char []tmp = myString.toCharArray();

    // Only ASCII 0-9 pass, so "42" is numeric but "-1", "1.5" and " 7" are not.
    for (int i = 0; i < tmp.length; i++)
    {
      if (tmp[i] < '0' || tmp[i] > '9')
      {
        return false;
      }

    }

    return true;
  }

  /**
   * The three ranges are 48-57, 65-90 and 97-122; for example 'A' (65) passes, while '_' (95)
   * falls between two ranges and fails.
   */
  public static boolean isAlphaNumeric(int myChar)
  {
    // ASCII digits, upper case and lower case letters.
    if (myChar > 47 && myChar < 58)
      return true;
    else if (myChar > 64 && myChar < 91)
      return true;
    else if (myChar > 96 && myChar < 123)
      return true;

    return false;

  }
}
