/*
 * Worker task that renames its thread, marks the action queue available, then activates each
 * Action of a handed bulk in order, on that thread.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTask;
import com.sydalia.pulse.pulsefocal.control.FocalController;

import java.util.Iterator;

public class ActionHandlerMTQTask extends MTQTask {

  public void handle(Bulk curBulk) {

    Thread.currentThread().setName("Action Manager Worker Thread");
    FocalController
        .setActionManagerQueueStatus("QUEUE_AVAILABLE");

    // loop on the bulk and activate each action
    for (Iterator iter = curBulk.iterator(); iter.hasNext();) {

      // Any element that is not an Action throws here, skipping the rest of the bulk.
      Action action = (Action) iter.next();
      action.activate();
    }
  }
}
