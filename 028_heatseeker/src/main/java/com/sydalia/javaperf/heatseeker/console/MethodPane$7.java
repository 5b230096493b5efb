/*
 * Listener that stores each reported logging state in value 35 of the matching method row.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.runtime.RuntimeAgent;

import java.util.Map;

class MethodPane$7 extends RuntimeAgent.SetCalleeConditionalEnabledListener2
{
  private final Map map;
  private final MethodPane$6 checkBoxAction;
  
  MethodPane$7(MethodPane$6 checkBoxAction, Map map)
  {
    this.checkBoxAction = checkBoxAction;
    this.map = map;
  }
  
  public void receivedMethodData(String className, String methodName, String methodSignature,
    int disabled, int enabled)
  {
    DataObject method = (DataObject) map.get(className + "." + methodName + methodSignature);
    // With disabled=0 and enabled=0 the flag is true, and disabled=3, enabled=0 gives false. Any
    // nonzero enabled gives true.
    if (method != null) method.setBoolean(35,
      disabled + enabled == 0 || enabled != 0);
  }
}
