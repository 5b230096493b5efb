/*
 * Static registry mapping a configured handler type string to its factory. A repeat registration
 * replaces the previous factory, and looking up an unregistered name returns null.
 */
package com.sydalia.javaperf.trace.plugin;

import java.util.HashMap;
import java.util.Map;

public final class HandlerFactoryExtensionManager
{
  public static void registerHandlerFactoryExtension(String className, HandlerFactoryExtension handlerFactoryExtension)
  {
    handlerFactoryExtensions.put(className, handlerFactoryExtension);
  }
  public static HandlerFactoryExtension findHandlerFactoryExtension(String className)
  {
    return (HandlerFactoryExtension)handlerFactoryExtensions.get(className);
  }
  private static final Map handlerFactoryExtensions = new HashMap();
}
