package com.sydalia.javaperf.util;

/**
 * Gives the value of a name found in a <code>${name}</code> expression, or null when it has none.
 */
public interface Expander {
  /**
   * Null means the name has no value; the caller decides what goes in its place.
   */
  String expand(String name);
}
