/*
 * Starts agents by fixing ControlAgentsAction's direction to start; its action name is
 * start-agents.
 */
package com.sydalia.infra.update.core.action;

public class StartAgentsAction extends ControlAgentsAction
{


   public static final String ACTION = "start-agents";

   /**
    * @see com.sydalia.infra.update.core.action.ControlAgentsAction#isStopAction()
    */
   protected boolean isStopAction()
   {
      return false;
   }

}
