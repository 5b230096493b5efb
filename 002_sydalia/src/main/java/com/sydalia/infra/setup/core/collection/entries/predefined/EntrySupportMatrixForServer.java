/*
 * Support-matrix check that fails setup when a component installation type cannot go on a given
 * server. Subclasses name the server and the installation type. execute() fetches both, logs the
 * server's name, OS flavor and version, and asks the type whether the server is valid. It returns
 * quietly on success and throws an InfraException otherwise. The entry runs at SUPPORT_MATRIX
 * priority.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Entry used to verify that (a target component). is valid for a specific server
 *
 */
public abstract class EntrySupportMatrixForServer extends CollectionEntryNoResponse {
  protected abstract DbServer getServer() throws PssInternalException;

  protected abstract ComponentInstallationType getComponentInstallationType() throws PssInternalException;

  public EntrySupportMatrixForServer(SetupProcess process) throws PssInternalException
  {
    super(process);
  }

  /**
   * Check Support matrix validation to verify that the component can be install on the server
   * @throws PssInternalException if the server is not supported for the installation
   */
  protected void execute() throws PssInternalException {
	// Both abstract getters are called on every execute, so subclasses may resolve them from
	// current parameters instead of fixing them at construction.
	ComponentInstallationType type = getComponentInstallationType();
	DbServer server = getServer();

    SetupLogger.getLogger().fine("checking if server"  +
                                 " (name='" + server.getName()+ "'" +
                                 ",flavor='" + server.getOsFlavor() + "'" +
                                 ",version='" + server.getOsVersion() + "'" +
                                 ") valid for installation (" +
                                 type + ")");

    if (type.isServerValid(server)) {
      return;
    }
    // Failure path: the error carries the product code, installation code and server name as
    // parameters for the message.
    InfraException exp=new InfraException(null,"server (" + server.getName()  + ") is not supported for installation of (" + type.toString() +")");
    exp.setErrorNumber(17627);
    exp.setParameter("product",type.getProductCode().getCode());
    exp.setParameter("installation",type.getInstallationCode().getCode());
    exp.setParameter("server",server.getName());

    throw exp;
  }
  public String toString()
  {
    try
    {
      // getComponentInstallationType may throw, so the description falls back to the base string
      // instead of letting toString fail.
      return super.toString() + " of installation " + getComponentInstallationType();
    }
    catch (Exception pssInternalExp)
    {
      SetupLogger.trace(pssInternalExp,"internal error");
      return super.toString();
    }
  }
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.SUPPORT_MATRIX;
  }
}
