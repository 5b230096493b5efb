package com.sydalia.javaperf.instrumenter;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.util.ConfigurationListener;

/**
 * The constructor is package-private, so only subclasses in this package can supply the
 * instrumenter plug-in.
 */
public abstract class InstrumenterPlugIn extends AbstractPlugIn {
  InstrumenterPlugIn() {
    super();
  }

  public static InstrumenterPlugIn getInstance() {
    // A plug-in of a different type registered under this id fails the cast.
    return (InstrumenterPlugIn)PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.instrumenter");
  }

  public abstract Instrumenter getInstrumenter();

  public abstract void addConfigurationListener(ConfigurationListener l);
}
