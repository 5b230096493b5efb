/*
 * Checks the sync file of the agent's server proxy when the main infrastructure is not installed
 * on that proxy. It loads the file that SyncProxy names for the proxy id as XML. If the root has
 * no child elements, it adds "invalid sync file" (11334).
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Element;

/**
 * Analyzing sync proxy
 * 
 * 
 */
public class AnalyzerSyncProxy extends AbstractLocalIvpAnalyzer {
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sydalia.infra.agents.core.analyzer.workers.AbstractLocalIvpAnalyzer#analyzeOnMain()
   */
  @Override
  protected void analyzeOnMain() throws PssInternalException {
    // no need to analyze when having main
    DbProxy dbProxy = getAgent().getServer().getProxy();
    if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(dbProxy))
      return;
    
    String fileName = SyncProxy.getSyncFile(dbProxy.getId());
    Element element = new XmlBuilder(fileName).getRoot();
    
    // checking if the file is valid
    if (element.getChildren().size()>0)
      return;
    
    // creating error
    UiMessage message = new UiMessage(11334, "invalid sync file");
    // The absolute path is reported so the message points to the exact file even when the returned
    // name is relative.
    message.setParameter("file", new File(fileName).getAbsolutePath());
    addMessage(message);
  }
}
