/*
 * Listener that writes the console's reported logging state into value 35 of the row whose key
 * matches the reported callee.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.runtime.RuntimeAgent;

import java.util.Map;

class MethodPane$11 extends RuntimeAgent.SetCallerConditionalEnabledListener2
{
  private final Map map;
  private final MethodPane$10 checkBoxAction;
  
  MethodPane$11(MethodPane$10 checkBoxAction, Map map)
  {
    this.checkBoxAction = checkBoxAction;
    this.map = map;
  }
  
  public void receivedMethodData(String className, String methodName, String methodSignature,
    String calleeClassName, String calleeMethodName, String calleeMethodSignature, int not,
    int enabled)
  {
    DataObject methodInvocation = (DataObject) map.get(
      calleeClassName + "." + calleeMethodName + calleeMethodSignature);
    // The flag is true when both counts are zero or when enabled is nonzero: not=0, enabled=0
    // gives true, while not=2, enabled=0 gives false.
    if (methodInvocation != null) methodInvocation.setBoolean(35,
      not + enabled == 0 || enabled != 0);
  }
}
