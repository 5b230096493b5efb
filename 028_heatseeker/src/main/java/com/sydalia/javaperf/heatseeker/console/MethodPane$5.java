/*
 * Listener that copies each reported correlation state into value 34 of the matching method row
 * and ignores methods not in its map.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.runtime.RuntimeAgent;

import java.util.Map;

class MethodPane$5 extends RuntimeAgent.SetCalleeConditionalEnabledListener2
{
  private final Map map;
  private final MethodPane$4 checkBoxAction;
  
  MethodPane$5(MethodPane$4 checkBoxAction, Map map)
  {
    this.checkBoxAction = checkBoxAction;
    this.map = map;
  }
  
  public void receivedMethodData(String className, String methodName, String methodSignature,
    int not, int enabled)
  {
    DataObject method = (DataObject) map.get(className + "." + methodName + methodSignature);
    // True when both counts are zero or when enabled is nonzero, so not=1, enabled=0 gives false.
    if (method != null) method.setBoolean(34,
      not + enabled == 0 || enabled != 0);
  }
}
