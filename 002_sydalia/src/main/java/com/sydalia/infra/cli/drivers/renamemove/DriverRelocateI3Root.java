/*
 * Script driver that relocates the local root to a new folder. It checks that it is running from
 * the requested folder and reinstalls and starts the infra agent. It then sends a relocate-root
 * request with the new path, the proxy alias, the local DB server name and the user id.
 * installInfra is public and static, and the focal move reuses it.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * relocate the local root to a new folder<br>
 * must be run from the new folder; reinstalls the infra agent and asks main to update the server's path
 */
public class DriverRelocateI3Root extends ScriptDriver {

  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("new-path");
  }
  
  @Override
  public void doWork() throws PssInternalException {
    String newRoot = getArguments().getArgument("new-path", true);
    sanityTests(newRoot);
    
    // After the sanity check passes, the current folder replaces the argument, so the request
    // carries the path as getCurrentFolder returns it, not as the user typed it.
    newRoot = EnhancedFile.getCurrentFolder();
    
    UiMessage message = new UiMessage(17927);
    message.setParameter("new-path", newRoot);
    CliLogger.infoToScreen(message.getText());
    
    installInfra();
    
    DbServer server = new SiteConfigParms().getLocalDbServer();
    
    sendRequestForRelocate(server.getName(), newRoot);
  }
  
  private void sendRequestForRelocate(String serverName, String newRoot) throws PssInternalException {
    Element params = new Element("dummy");
    params.addContent(new Element("new-path").setText(newRoot));
    params.addContent(new Element("proxy-alias").setText(getArguments().getProxy().getAlias()));
    params.addContent(new Element("server").setText(serverName));

    params.addContent(new Element("user-id").setText(Integer.toString(getUserId())));

    Requestor requestor = new Requestor("in-rename-move-simple");
    requestor.addRequest("relocate-root", params);
    requestor.sendRequests();
  }

  /**
   * Both paths are normalised with getStandardName and compared ignoring case, so C:\Root and
   * c:\root match. A mismatch throws 17926 with both normalised paths as parameters.
   */
  private void sanityTests(String newRoot) throws PssInternalException {
    String currentRoot = EnhancedFile.getCurrentFolder();
    currentRoot = new EnhancedFile(currentRoot).getStandardName(false, true);
    newRoot = new EnhancedFile(newRoot).getStandardName(false, true);
    if(!currentRoot.equalsIgnoreCase(newRoot)){
      InfraException infraException = new InfraException(null, "must run from new folder");
      infraException.setErrorNumber(17926);
      infraException.setParameter("new-path", newRoot);
      infraException.setParameter("current", currentRoot);
      throw infraException;
    }
  }

  /**
   * Installs the agent and then starts it; callers continue only after startAndWait returns.
   */
  public static void installInfra() throws PssInternalException {
    LocalInfraAgent agent = new LocalInfraAgent();
    agent.install();
    agent.startAndWait(0, true);
  }
}
