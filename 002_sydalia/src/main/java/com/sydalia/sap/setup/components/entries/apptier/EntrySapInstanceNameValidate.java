/*
 * Adds a duplicate check to the generic instance-name validation. In install mode, unless reruns
 * are allowed, it rejects a name that the proxy already knows as an SAP instance.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapInstanceNameValidate extends EntryInstanceNameValidate
{

  public EntrySapInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException 
  {
    // The proxy is part of the lookup below, so "detected-proxy-id" is added to this entry's
    // scope.
    super(setupProcess);
    addScope("detected-proxy-id");
  }
  
  @Override
  protected void execute() throws PssInternalException
  {
    // Base validation always runs first. The duplicate check is only an addition to it.
    super.execute();
    
    // Other setup modes are expected to use an existing system name, so they skip the check.
    if (!(getSetupProcess().getMode() instanceof SetupModeInstall))
      return;

    ServerOperationMode operationMode = ServerOperationMode.produce(getParameters());
    // If the operation mode allows a rerun, an existing instance with this name is acceptable.
    if (operationMode.isAllowRerun())
      return;

    // Looks up an instance by proxy, SAP technology and the entered name. A non-null result means
    // the name is taken.
    DbInstance instance = DbInstance.loadByProxyAndName(getSetupProcess().getProxy(),
                                                        RegisteredProductSap.TECHNOLOGY_SAP,
                                                        getParameters().getParameterValue("instance-name", true),
                                                        false,
                                                        false);
    if (instance != null)
    {
      // The error carries number 17673 and the entered name under "system-name", for use in the
      // message shown.
      InfraException exception = new InfraException(null, "this system name already exists");
      exception.setErrorNumber(17673);
      exception.setParameter("system-name", getParameters().getParameterValue("instance-name", true));
      throw exception;
    }
  }
}
