/*
 * Method aspect whose hooks do nothing: preinvoke and the exception postinvoke are empty.
 */
package com.sydalia.javaperf.aop.jaxrpc;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

public class ServerHandlerChainAspect extends AbstractMethodAspect {

  private static final BootstrapTrace trace = BootstrapTrace.getInstance(ServerHandlerChainAspect.class);

  public void preinvoke(MetricsClassHandle handle, int key, Object[] arguments)
          throws Exception {
  }

  public void postinvoke(MetricsClassHandle handle, int key, Object[] arguments, Throwable exception)
          throws Exception {
  }

  /**
   * Passes the call's return value back unchanged, so the intercepted method's result is not
   * altered.
   */
  public Object postinvoke(MetricsClassHandle handle, int key, Object[] arguments, Object returnValue)
          throws Exception {
      return returnValue;
  }
}
