package com.sydalia.javaperf.util;

/**
 * Writes numbers in base 64 with digits that are legal in Java identifiers: 0-9, A-Z, a-z, '_'
 * and '$'.
 */
public abstract class BaseJ64Codec
{
  /**
   * The identifier made of the leading character and the unsigned value's digits, most
   * significant first; 'a' and 0 give "a0".
   */
  public static String toJavaIdentifier(char base, int value)
  {
    // The mask makes a negative int count as unsigned: -1 becomes 4294967295, which gives
    // "3$$$$$".
    return base + encode(value & 0xFFFFFFFFL);
  }

  /**
   * The digits of a number that is not negative.
   */
  static String encode(long value)
  {
    StringBuffer digits = new StringBuffer();
    // The do-while gives "0" for zero instead of an empty string.
    do
    {
      digits.insert(0, DIGITS.charAt((int)(value & 63)));
      value >>>= 6;
    } while (value != 0);
    return digits.toString();
  }

  private static final String DIGITS =
    "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$";
}
