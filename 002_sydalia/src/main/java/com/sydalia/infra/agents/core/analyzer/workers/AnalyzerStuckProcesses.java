/*
 * Hands the stuck-process check to StuckProcesses, built for the agent's database server, and adds
 * whatever message its check returns.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.StuckProcesses;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Analyze stuck processes
 * 
 * 
 */
public class AnalyzerStuckProcesses extends AbstractLocalIvpAnalyzer {

  /*
   * (non-Javadoc)
   * 
   * @see com.sydalia.infra.agents.core.analyzer.workers.AbstractLocalIvpAnalyzer#analyzeOnMain()
   */
  @Override
  protected void analyzeOnMain() throws PssInternalException {
    // check stuck processes
    DbServer dbServer = getAgent().getServer();
    StuckProcesses processes = new StuckProcesses(dbServer);
    UiMessage message = processes.check(false);
    // A null result from check means there is nothing to report, so no message is added.
    if (message != null)
      addMessage(message);
  }
}
