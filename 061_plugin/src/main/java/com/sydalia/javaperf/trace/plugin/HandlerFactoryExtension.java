/*
 * Builds a handler for a configured type string and name, in place of reflective construction.
 */
package com.sydalia.javaperf.trace.plugin;

public interface HandlerFactoryExtension
{
  public Handler createHandler(String type, String name) throws ClassNotFoundException;
}
