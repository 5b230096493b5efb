package com.sydalia.javaperf.aop.axis2;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;

/**
 * The plug in that registers the Axis2 aspect.
 */
public class Axis2PlugIn extends AbstractPlugIn {
  /**
   * Default constructor.
   */
  public Axis2PlugIn() {
    // The level is checked first so the message is only built and logged when debug tracing is on.
    if (BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
      BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "initializing the Axis2 plug in");
    }
  }

  /**
   * initialization method.
   * 
   * @throws Exception if the aspect cannot be registered
   * 
   * @see com.sydalia.javaperf.plugin.AbstractPlugIn#initialize()
   */
  protected void initialize() throws Exception {
    // The aspect is registered under its class name; a single instance serves all threads and
    // relies on the thread-local stack for per-call state.
    AOPPlugIn.getAOPPlugIn().registerMethodAspect(Axis2Aspect.class.getName(), new Axis2Aspect());
  }
}
