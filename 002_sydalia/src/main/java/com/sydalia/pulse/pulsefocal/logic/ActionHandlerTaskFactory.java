/*
 * Supplies worker tasks: each getMTQTask call builds a fresh ActionHandlerMTQTask, so tasks share
 * no instance state through this factory.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTask;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTaskFactory;

public class ActionHandlerTaskFactory implements MTQTaskFactory {

  /**
   * retaining a default constructor
   */
  public ActionHandlerTaskFactory() {
  }

  /**
   * 
   * @return MTQTask
   */

  public MTQTask getMTQTask() {
    return new ActionHandlerMTQTask();
  }
}
