/*
 * Plug-in entry point: initialization builds an EngineImpl for the context, which starts its
 * worker, and installs it as the Engine instance.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInContext;

public class MetricsPlugIn extends AbstractPlugIn {
  
  /**
   * 
   * @param plugInContext PlugInContext
   */
  protected void initialize(PlugInContext plugInContext) {
    Engine.setInstance(new EngineImpl(plugInContext));
  }

}
