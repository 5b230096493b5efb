/*
 * Stops agents by fixing ControlAgentsAction's direction to stop; its action name is stop-agents.
 */
package com.sydalia.infra.update.core.action;

public class StopAgentsAction extends ControlAgentsAction
{

   public static final String ACTION = "stop-agents";

   /**
    * @see com.sydalia.infra.update.core.action.ControlAgentsAction#isStopAction()
    */
   protected boolean isStopAction()
   {
      return true;
   }


}
