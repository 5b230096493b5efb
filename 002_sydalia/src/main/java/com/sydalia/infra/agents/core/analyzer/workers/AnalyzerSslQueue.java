/*
 * Warns from the local machine when the SSL data queue fills up, but only if the thin server
 * listener is required. It compares the queue's current size with the
 * "max-data-queue-elements-warning" setting. Once the size reaches that threshold, it adds message
 * 11290 with the current size, the threshold and the "max-data-queue-elements" limit.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.infra.thin.core.server.ThinServerQueue;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Analyzes SSL additional info
 * 
 * 
 */
public class AnalyzerSslQueue extends AbstractRemoteIvpAnalyzer {

  /*
   * (non-Javadoc)
   * 
   * @see com.sydalia.infra.agents.core.analyzer.workers.AbstractRemoteIvpAnalyzer#analyzeOnLocalMachine()
   */
  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    // if ssl is not required
    if (!ThinServerListener.isRequired())
      return;

    // checking the current queue size
    int warning = ThinRegistrySettings.getInstance().getSettingInt("max-data-queue-elements-warning");
    int current = ThinServerQueue.getInstance().getSize();
    // Equality already counts as a warning: with a threshold of 800 and a size of 800, this test
    // fails and the message is added.
    if (current < warning)
      return;

    // getting the max
    int max = ThinRegistrySettings.getInstance().getSettingInt("max-data-queue-elements");

    // creating warning message
    UiMessage message = new UiMessage(11290, "SSL queue size warning");
    message.setParameter("max", max);
    message.setParameter("current", current);
    message.setParameter("warning", warning);
    addMessage(message);
    return;
  }

}
