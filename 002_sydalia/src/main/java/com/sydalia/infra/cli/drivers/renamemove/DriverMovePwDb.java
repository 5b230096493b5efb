/*
 * Script driver that updates the PW database server and proxy session parameters, first in the
 * local JVM and then on main through a request. doWork applies the parameters to the local pool
 * while the infra agent is stopped and refreshes the i3fp cache. Only then does it authenticate
 * and check permissions, and finally it sends a move-pw-db request carrying the user id and the
 * parameters.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * update PW DB server and proxy session parameters<br>
 * split to update now in local JVM and eventually on main<br>
 * user runs : .\bin\psin_infra -script -move-pw-db -user-password password [-authentication-user user_name] -parameter [parameters updates]
 */
public class DriverMovePwDb extends ScriptDriver {

  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("parameter");
  }

  @Override
  public void doWork() throws PssInternalException {
    Parameters parameters = getParameters(getArguments());
    
    updateInLocalJvm(parameters);
    
    CacheUpdate.updateI3fp(false, false, true, false);
    
    // Both checks are turned off through the overrides below and run explicitly here, after the
    // local update, so the local pool change is already applied if authentication then fails.
    authenticateAndCheckPermissions();
    
    sendRequest(parameters);
  }
  
  private void sendRequest(Parameters parameters) throws PssInternalException {
    Element requestData = new Element("dummy");
    requestData.addContent(new Element("user-id").setText(Integer.toString(getUserId())));
    requestData.addContent(ParametersXml.toXml(parameters));
    
    Requestor requestor = new Requestor("in-rename-move-simple");
    requestor.addRequest("move-pw-db", requestData);
    requestor.sendRequests();
  }

  /**
   * Stops the agent and records the local proxy id as detected-proxy-id, so the later request
   * carries it. It then updates the pool with the ready bypass off; the finally block turns the
   * bypass back on even if the update throws. The agent is restarted only when the update
   * succeeds.
   */
  private void updateInLocalJvm(Parameters parameters) throws PssInternalException {
    //advise user that infra services are paused while the pool is updated
    UiMessage message = new UiMessage(17931);
    CliLogger.infoToScreen(message.getText());

    LocalInfraAgent agent = new LocalInfraAgent();
    agent.stop();
    
    int proxyId = PmdbManager.getLocalProxyId();
    DbProxy proxy = new DbProxy(proxyId, true);
    parameters.setParameter("detected-proxy-id", proxyId);

    PmdbManager manager = PmdbManager.getInstance();
    manager.setReadyBypass(false, proxyId);
    try{
      DbmsParameters.updatePoolOnLocalJvm(parameters, proxy);
    }
    finally{
      manager.setReadyBypass(true, proxyId);
    }

    agent.startAndWait(0, true);
  }
  
  @Override
  protected boolean isPermissionsCheckRequired() throws PssInternalException {
    return false;
  }
  
  @Override
  protected boolean isAuthenticationRequired() throws PssInternalException {
    return false;
  }
}
