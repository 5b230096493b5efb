/*
 * Runs the sp-detect-logon-group script when the SAP connection type is a logon group, on the
 * server that EntrySapRunOnSapServer chooses. It keeps the script and its results so they can be
 * queried later. The base class's execute finds the server and calls executeOnServer, which hands
 * off to runDetectScript. getScriptResult and isRunScriptRequired start that execution lazily
 * through runScriptOnce while m_script is still null. In edit mode, recognised by a missing
 * password parameter, an empty input is used and the script is created but not invoked.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class EntrySapLogonGroupDetectScript extends EntrySapRunOnSapServer
{
  /**
   * Assigned only when the connection type is a logon group and a server was found; while it stays
   * null, every runScriptOnce call runs execute again.
   */
  private ScriptCollection m_script;
  /**
   * Replaced by a new empty list on each detection run and filled only after a real invocation, so
   * it stays empty for other connection types and in edit mode.
   */
  private LinkedList<ScriptResult> m_scriptResult;

  public EntrySapLogonGroupDetectScript(SetupProcess setupProcess)
    throws PssInternalException
  {
    super(setupProcess);

    addScopes(this, true);
  }
  
  /**
   * Static so that other entries can register the same parameter scopes; with includePassword
   * false the sap-encrypted-password scope is left out, while the constructor here passes true.
   */
  static public void addScopes(CollectionEntry entry, boolean includePassword)
    throws PssInternalException
  {
    entry.addScope("detected-application-server-host-name");
    entry.addScope("app-rout-string");
    entry.addScope("db-system-number");
    entry.addScope("sap-user");
    entry.addScope("client-id");
    entry.addScope("sap-system");
    entry.addScope("sap-connection-type");
    entry.addScope("detected-proxy-id");
    if (includePassword)
      entry.addScope("sap-encrypted-password");
  }

  @Override
  protected void executeOnServer(DbServer onServer) throws PssInternalException
  {
    runDetectScript(onServer);
  }

  public LinkedList<ScriptResult> getScriptResult() throws PssInternalException
  {
    runScriptOnce();
    return m_scriptResult;
  }

  private void runDetectScript(DbServer server) throws PssInternalException
  {
    // Cleared before the connection-type check, so a run for another connection type returns an
    // empty list instead of earlier results.
    m_scriptResult = new LinkedList<ScriptResult>();

    if (!SapConnectionType.LOGON_GROUP.equals(getParameters().getParameterValue("sap-connection-type", true)))
      return;

    ScriptInput scriptInput;
    // An empty input takes the place of the one getScriptInput would build, because that one
    // includes the password, which is absent in this mode.
    if (isEditSpecialHandling())
      scriptInput = new ScriptInput();
    else
      scriptInput = getScriptInput();
    
    SetupProcessTier proc = (SetupProcessTier) getSetupProcess();

    m_script = new ScriptCollection(proc, "sp-detect-logon-group", scriptInput, server);
    
    // in edit mode the password is not available, so the script is created but not invoked
    if (isEditSpecialHandling())
      return;
    
    m_script.invoke();

    m_scriptResult.addAll(m_script.getScriptResults());
  }

  // check if we are running in edit mode, we can detect it by checking is the sap-encrypted-password is missing (as hidden from the user)
  private boolean isEditSpecialHandling() throws PssInternalException
  {
    if (getParameters().getParameter("sap-encrypted-password", false) == null)
      return true;
    
    return false;
  }
  
  /**
   * Triggers one detection run if none has set m_script yet, then asks the script whether it still
   * has to run.
   */
  public boolean isRunScriptRequired() throws PssInternalException
  {
    runScriptOnce();
    return m_script.isRunScriptRequired();
  }
  
  private void runScriptOnce() throws PssInternalException
  {
    if (m_script == null)
      execute();
  }

  private ScriptInput getScriptInput() throws PssInternalException
  {
    ScriptInput input = new ScriptInput();
    // Turns automatic input off before the explicit lines are added; the password is added through
    // addPasswordLine rather than addLine.
    input.setAutoInput(false);

    input.addLine("sap-system-name", getParameters().getParameterValue("sap-system", true));
    input.addLine("default-app-server", getParameters().getParameterValue("detected-application-server-host-name", true));
    input.addLine("routing-string", getParameters().getParameterValue("app-rout-string", true));
    input.addLine("system-number", getParameters().getParameterValue("db-system-number", true));
    input.addLine("username", getParameters().getParameterValue("sap-user", true));
    input.addPasswordLine("password", getParameters().getParameterValue("sap-encrypted-password", true));
    input.addLine("client-id", getParameters().getParameterValue("client-id", true));
    
    return input;
  }
}
