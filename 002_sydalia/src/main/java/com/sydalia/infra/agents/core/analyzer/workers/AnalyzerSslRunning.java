package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Analyzes if ssl is started
 * 
 * 
 */
public class AnalyzerSslRunning extends AbstractRemoteIvpAnalyzer {

  /*
   * (non-Javadoc)
   * 
   * @see com.sydalia.infra.agents.core.analyzer.workers.AbstractRemoteIvpAnalyzer#analyzeOnLocalMachine()
   */
  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    // if ssl is not required or not initialized
    if (!ThinServerListener.isRequired())
      return;

    // The check runs only when SSL is required, and a message is added only if the listener failed
    // to initialize.
    if (ThinServerListener.isInitialized())
      return;

    // The port comes from the local database server's site configuration, not from the listener
    // itself.
    int port = new SiteConfigParms().getLocalDbServer().getSslPort();
    addMessage(getError(port));
  }

  /**
   * @return error for ssl problem
   * @throws PssInternalException
   */
  public static UiMessage getError(int port) throws PssInternalException {
    // This is static so other callers can build the same SSL error for a given port.
    UiMessage message = new UiMessage(11593, "SSL listener did not start");
    
    message.setParameter("ssl-port", port);
    return message;
  }

}
