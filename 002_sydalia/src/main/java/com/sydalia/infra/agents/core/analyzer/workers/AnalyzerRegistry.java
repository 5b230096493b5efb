/*
 * Checks from the main side that the registry tree named by the "path" setting can be read through
 * the agent's server proxy. If the lookup returns null, it adds a "registry missing" message
 * (11106) that carries that path.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * Analyzer of registry
 * 
 */
public class AnalyzerRegistry extends AbstractLocalIvpAnalyzer {

  /*
   * (non-Javadoc)
   * 
   * @see com.sydalia.infra.agents.core.analyzer.workers.AbstractLocalIvpAnalyzer#analyzeOnMain()
   */
  @Override
  protected void analyzeOnMain() throws PssInternalException {
    // getting path
    String path = getSettings().getSetting("path", true);

    // getting the registry
    Element tree = QuickRegistry.getTree(path, getAgent().getServer().getProxy(), false);

    // A non-null tree means the registry exists, so nothing is reported.
    if (tree != null)
      return;

    UiMessage message = new UiMessage(11106, "registry missing");
    message.setParameter("path", path);
    addMessage(message);
  }

}
