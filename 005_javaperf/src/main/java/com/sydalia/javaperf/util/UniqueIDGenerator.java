package com.sydalia.javaperf.util;

/**
 * Makes identifiers, legal in Java, that a time and a number make unique.
 */
public abstract class UniqueIDGenerator
{
  /**
   * The prefix, then the time and the number in the digits of {@link BaseJ64Codec}, joined by
   * '$'; for example "java-vm-" with 64 and 1 gives "java-vm-10$1".
   */
  public static String toJavaIdentifier(String prefix, long time, int number)
  {
    // The masks keep both numbers non-negative: a negative int n becomes n + 2^32, so -1 is
    // encoded as 4294967295.
    return prefix + BaseJ64Codec.encode(time & Long.MAX_VALUE) + "$" + BaseJ64Codec.encode(number & 0xFFFFFFFFL);
  }
}
