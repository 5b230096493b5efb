/*
 * Static registry mapping a configured type string to the factory that builds formatters of that
 * type. Registering the same name again replaces the earlier factory, and looking up an unknown
 * name returns null.
 */
package com.sydalia.javaperf.trace.plugin;

import java.util.HashMap;
import java.util.Map;

public final class FormatterFactoryExtensionManager
{
  public static void registerFormatterFactoryExtension(String className, FormatterFactoryExtension formatterFactoryExtension)
  {
    formatterFactoryExtensions.put(className, formatterFactoryExtension);
  }
  public static FormatterFactoryExtension findFormatterFactoryExtension(String className)
  {
    return (FormatterFactoryExtension)formatterFactoryExtensions.get(className);
  }
  private static final Map formatterFactoryExtensions = new HashMap();
}
