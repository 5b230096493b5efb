package com.sydalia.javaperf.bootstrap;

import java.util.Properties;

/**
 * The agent's own properties: values set here stay out of the System properties (the launcher
 * sets its -D options in both), and any name not set here is read from the System properties.
 */
public final class BootstrapProperties {
  /**
   * Return the bootstrap properties of the {@link Bootstrap} singleton.
   *
   * @return The bootstrap properties.
   */
  public static BootstrapProperties getInstance()
  {
    return Bootstrap.getInstance().getBootstrapProperties();
  }

  BootstrapProperties()
  {
  }

  public String getProperty(String name)
  {
    // Falls back to the System properties when the name is not set here.
    return properties.getProperty(name);
  }

  public String getProperty(String name, String defaultValue)
  {
    return properties.getProperty(name, defaultValue);
  }

  public void setProperty(String name, String value)
  {
    // Sets the value here only; System.getProperty still returns the earlier value.
    properties.setProperty(name, value);
  }

  /**
   * Return the properties, with the System properties as their defaults.
   *
   * @return The properties.
   */
  public Properties getProperties()
  {
    return properties;
  }

  /**
   * Only getProperty consults the defaults; Map methods such as get or keySet see just the names
   * set here.
   */
  private final Properties properties = new Properties(System.getProperties());
}
