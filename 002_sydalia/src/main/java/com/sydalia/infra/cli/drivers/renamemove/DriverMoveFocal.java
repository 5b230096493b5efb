/*
 * Script driver that moves the focal i3fp from an old root to a new one and asks main to finish
 * the move. doWork throws unless it runs on an i3fp machine, then warns that a hotfix reapply
 * might be needed. For the infrastructure product only, it first moves things locally: it cleans
 * the old root, pushes the i3fp details to the JVM init, renames the server, updates infra rows
 * directly in the database, and reinstalls the agent. Every product then ends with a move-focal
 * request to the in-rename-move-simple service.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.renamemove.core.focal.MoveFocalI3fp;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

import org.jdom.Element;

/**
 * move focal i3fp from old root folder to a new folder<br>
 * user runs : .\bin\psin_infra -script -move-focal -old-server old_root -new-server new_root -proxy-alias focal_proxy -user-password password [-authentication-user user_name] [-installation-cd-path path_of_hotfix] -product product_code<br>
 * - installation-cd-path is required only if hotfix reapply is required
 */
public class DriverMoveFocal extends ScriptDriver {
  
  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("installation-cd-path");
    getArguments().addValidArgument("proxy-alias");
    getArguments().addValidArgument("product");
    getArguments().addValidArgument("old-server");
    getArguments().addValidArgument("new-server");
    getArguments().addValidArgument("parameter");
    getArguments().addValidArgument("parametersfile");
  }
  
  /**
   * Returns false for the infrastructure product and true for any other product code;
   * isAuthenticationRequired below follows the same rule.
   */
  @Override
  protected boolean isPermissionsCheckRequired() throws PssInternalException {
    return !isInfraProduct();
  }
  
  @Override
  protected boolean isAuthenticationRequired() throws PssInternalException {
    return !isInfraProduct();
  }
  
  /**
   * The match is exact, because String.equals is case-sensitive: a product code that differs only
   * in case is not treated as the infrastructure product.
   */
  private boolean isInfraProduct() throws PssInternalException {
    String product = getArguments().getArgument("product", true);
    return RegisteredProductInfrastructure.PRODUCT_CODE.equals(product);
  }

  @Override
  public void doWork() throws PssInternalException {
    String product = getArguments().getArgument("product", true);
    String oldServer = getArguments().getArgument("old-server", true);
    String newServer = getArguments().getArgument("new-server", true);
    String cdPath = getArguments().getArgument("installation-cd-path", false);
    
    // This guard runs before any output or change, so on any other machine the driver throws error
    // 17939 and does nothing.
    if(!new SiteConfigParms().isI3fpMachine())
    {
      InfraException infraException = new InfraException(null, "run only on i3fp machine");
      infraException.setErrorNumber(17939);
      throw infraException;
    }

    UiMessage message = new UiMessage(17932, "reapply of hotfix might be required");
    CliLogger.infoToScreen(message.getText());

    // Only the infrastructure product gets the local i3fp move; other products go straight to the
    // request.
    if(isInfraProduct())
    {
      i3fpMove(oldServer, newServer);
    }

    sendRequestForMove(newServer, oldServer, product, cdPath);
  }

  /**
   * Builds the payload under a throwaway root element: an optional cd-path, both server names, the
   * product, the i3fp proxy id, the caller's user id, and the parameters XML built from the
   * parameter arguments.
   */
  private void sendRequestForMove(String newServer, String oldServer, String product, String cdPath) throws PssInternalException {
    DbProxy proxy = getProxy(newServer, oldServer);
    
    Element params = new Element("dummy");
    // cd-path is added only when the argument is non-empty; if -installation-cd-path is omitted,
    // no cd-path child is sent.
    if(!new EnhancedString(cdPath).isEmptyOrNull())
    {
      params.addContent(new Element("cd-path").setText(cdPath));
    }
    params.addContent(new Element("new-server").setText(newServer));
    params.addContent(new Element("old-server").setText(oldServer));
    params.addContent(new Element("product").setText(product));
    params.addContent(new Element("proxy").setText(Integer.toString(proxy.getId())));

    params.addContent(new Element("user-id").setText(Integer.toString(getUserId())));
    params.addContent(ParametersXml.toXml(getParameters(getArguments())));

    Requestor requestor = new Requestor("in-rename-move-simple");
    requestor.addRequest("move-focal", params);
    requestor.sendRequests();
  }
  
  /**
   * The proxy comes only from the site's i3fp hash; the two server names passed in do not affect
   * which proxy is returned.
   */
  private DbProxy getProxy(String newServer, String oldServer) throws PssInternalException {
    SiteConfigParms site = new SiteConfigParms();
    DbProxy proxy = new DbProxy(site.getI3fpHashAsInteger(), false);
    return proxy;
  }

  private void i3fpMove(String oldServer, String newServer) throws PssInternalException {
    //move is done on i3fp
    //first step : cleanup old root
    LocalFilesUtility files = new LocalFilesUtility();
    // Removes the agent files and install-shield leftovers from the old root. File.delete returns
    // false rather than throwing when a file is absent, so a missing file does not stop the move.
    files.deleteFileRecursive("./infra/sentry/agents", true);
    new File("infra/install-shield/Uninstall.bat").delete();
    new File("infra/install-shield/GUID.txt").delete();
    
    //push the i3fp details to the jvm init
    updateI3fpInit();
    
    //second step : rename the server name on i3fp
    DriverRenameServer.rename(oldServer, newServer, false);

    //third step : update infra built-ins objects directly in the db
    CommunicationForI3FP.inI3FP = true;
    CommunicationForI3FP.inMain = true;
    
    accessDbDirectly(oldServer, newServer);

    // The two static flags are switched on just before the direct database update and switched off
    // once it returns normally.
    CommunicationForI3FP.inI3FP = false;
    CommunicationForI3FP.inMain = false;

    //fourth step : install an agent with new name
    DriverRelocateI3Root.installInfra();
    
    // The standard cache update runs last, after the new agent has been installed and started.
    new CacheUpdate().updateStandard();
  }

  /**
   * Uses the i3fp proxy. Under Windows authentication the inI3FP flag is dropped only while
   * message 11307 is printed, then set again before the database update.
   */
  private void accessDbDirectly(String oldServer, String newServer) throws PssInternalException {
    DbProxy proxy = getProxy(newServer, oldServer);
    
    if(DbmsParameters.isWindowsAuthentication(proxy)) {
      CommunicationForI3FP.inI3FP = false;
      UiMessage message = new UiMessage(11307, "use user with PMDB permissions");
      CliLogger.infoToScreen(message.getText());
      CommunicationForI3FP.inI3FP = true;
    }
    
    MoveFocalI3fp.updateInfraDb(proxy, oldServer, newServer, true);
    
    // The relay check runs after the database update. If it throws, the local agent is stopped and
    // uninstalled, and the original exception is rethrown.
    try {
      DriverRenameServer.verifyProxyRelay(true);
    }
    catch(PssInternalException exception) {
      //move failed, uninstall the infra agent
      uninstall();
      throw exception;
    }
  }

  /**
   * Best effort: any failure in stop or uninstall is logged as a warning and swallowed, so the
   * caller's relay exception is the one that propagates.
   */
  private void uninstall() {
    try{
      LocalInfraAgent agent = new LocalInfraAgent();
      agent.stop();
      agent.uninstall();
    }
    catch (Exception exception) {
      RenameMoveLogger.getLogger().warning("1001348", "ignoring uninstall error", null, exception);
    }
  }

  /**
   * Builds a relative command to the infra binary, with the OS separator and binary extension and
   * the -set-i3fp-details-to-jvm-init switch. It runs the command and blocks until it completes,
   * so the server rename in i3fpMove starts only afterwards.
   */
  private void updateI3fpInit() throws PssInternalException {
    LocalOsDetails os = new LocalOsDetails();
  
    StringBuffer commandLineBuilder = new StringBuffer();
    commandLineBuilder.append(".").append(os.getPathSeparator()).append("infra").append(os.getPathSeparator()).append("bin").append(os.getPathSeparator());
    commandLineBuilder.append("psin_infra").append(os.getBinaryExtension()).append(" -set-i3fp-details-to-jvm-init");
  
    Command command = new Command(commandLineBuilder.toString());
    command.run();
    command.waitForCompletion();
    command.getAllResult();
  }
  
  /**
   * This permission is demanded only when isPermissionsCheckRequired is true, that is for products
   * other than infrastructure.
   */
  @Override
  protected Permission getRequiredPermission() throws PssInternalException {
    return UserPermissionsManager.ADMINISTRATE_INSTALL;
  }
}
