package com.sydalia.javaperf.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic start-up configuration that records a hook class and its class loader.
 */
public final class DynamicStartUpConfiguration
extends StartUpConfiguration
{
  private static final long serialVersionUID = 1L;

  public DynamicStartUpConfiguration(Class hookClass)
  {
    super(StartUpMode.DYNAMIC);
    // The hook class's name and its loader object are stored; a class from the bootstrap loader
    // may record a null loader.
    this.properties.put("class", hookClass.getName());
    this.properties.put("class.loader", hookClass.getClassLoader());
  }

  public Map getProperties()
  {
    // Callers get a copy, so changes they make do not reach the stored properties.
    return new HashMap(properties);
  }

  private final Map properties = new HashMap();
}
