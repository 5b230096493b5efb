/*
 * Support-matrix check whose server comes from a named setup parameter. The subclass gives the
 * parameter name, and getServer looks that name up among the setup process's servers. The entry is
 * scoped by detected proxy id and, by default, by the server parameter too.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Entry used to verify that (a target component). is valid for a specific server
 * as scoped by a specific parameter
 *
 */
public abstract class EntrySupportMatrixForServerParameter extends EntrySupportMatrixForServer
{

  public abstract String getServerParameterName() throws PssInternalException;
  public EntrySupportMatrixForServerParameter(SetupProcess process) throws PssInternalException
  {
    this(process,true);
    addScope("detected-proxy-id");
  }
  /**
   * Passing autoAddScope false keeps the server parameter out of the scope. getServerParameterName
   * is called here, during the superclass constructor, so subclasses must answer it before their
   * own fields are initialised.
   */
  public EntrySupportMatrixForServerParameter(SetupProcess process,boolean autoAddScope) throws PssInternalException
  {
    super(process);
    addScope("detected-proxy-id");
    if (autoAddScope) addScope(getServerParameterName());
  }

  protected DbServer getServer() throws PssInternalException {
    return getSetupProcess().getServers().getServerByParameter(getServerParameterName(), true).getDbServer();
  }

  public String toString()
  {
    try
    {
      return super.toString() + " of installation " + getComponentInstallationType() + " on server parameter " + getServerParameterName();
    }
    catch (Exception pssInternalExp)
    {
      SetupLogger.trace(pssInternalExp,"internal error");
      return super.toString();
    }
  }
}
