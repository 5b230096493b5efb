/*
 * Adds a "sentry down" message (11105) when SentryStatus, queried with the agent's server id, says
 * the sentry is not up, and adds nothing otherwise.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.sentry.SentryStatus;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Analyzing if the sentry is up
 * 
 * 
 */
public class AnalyzerSentryRunning extends AbstractLocalIvpAnalyzer {

  /*
   * (non-Javadoc)
   * 
   * @see com.sydalia.infra.agents.core.analyzer.workers.AbstractLocalIvpAnalyzer#analyzeOnMain()
   */
  @Override
  protected void analyzeOnMain() throws PssInternalException {
    if (SentryStatus.isSentryUp(getAgent().getServer().getId()))
      return;

    // The message takes no parameters.
    UiMessage message = new UiMessage(11105, "sentry down");
    addMessage(message);

  }
}
