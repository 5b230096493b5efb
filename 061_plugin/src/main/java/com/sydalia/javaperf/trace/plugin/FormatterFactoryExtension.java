/*
 * Builds a formatter for a configured type string and name, in place of reflective construction.
 */
package com.sydalia.javaperf.trace.plugin;

public interface FormatterFactoryExtension
{
  public Formatter createFormatter(String type, String name) throws ClassNotFoundException;
}
