/*
 * Validates "j2ee-use-shared-configuration" against the same conditions that enable it in
 * EntryJ2eeUseSharedConfiguration. A false value always passes. A true value is rejected with
 * error 17720 for a cluster instance and accepted in install mode. Otherwise it is rejected with
 * error 17721 when some minor instance of the same technology already depends on this tier's
 * database instance.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeUseSharedConfigurationValidate extends CollectionEntryNoResponse
{
  public EntryJ2eeUseSharedConfigurationValidate(SetupProcess a_SetupProcess) throws PssInternalException
  {
    super(a_SetupProcess);
    addScope("j2ee-use-shared-configuration");
    addScope("setup-mode");
    addScope("is-cluster");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    boolean useSharedConfiguraion = getParameters().getParameterValueAsBoolean("j2ee-use-shared-configuration", true);
    if (!useSharedConfiguraion)
    {
      // if do not need to shared the configuration, validation is ok.
      return;
    }

    // Cluster is checked before setup mode, so a cluster instance is refused even during install.
    boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
    if (isCluster)
    {
      InfraException e = new InfraException(17720, "cluster instance can not use shared configuration");
      throw e;
    }

    String setupMode = getParameters().getParameterValue("setup-mode", true);
    if (FactorySetupMode.INSTALL.equals(setupMode))
    {
      // if install mode, the first instance can use shared configuration.
      // because there is no subsequent instance using the first instance's configuration currently.
      return;
    }

    // Reached only for a true value outside install mode, and the cast assumes a tier setup
    // process.
    SetupProcessTier processAppTier = (SetupProcessTier)getSetupProcess();
    DbInstance accoledDbInstance = processAppTier.getDbInstance();
    DbInstanceDependencies dependencies = DbInstanceDependencies.loadByMajorInstance(accoledDbInstance);

    // Filtering by the database instance's own technology code means minor instances of other
    // technologies do not block sharing, and with none left the method returns normally.
    if (dependencies.getMinorInstances().filterByTechnology(
          accoledDbInstance.getTechnologyCode()).size() != 0)
    {
      InfraException e = new InfraException(17721,
            "You can not shared configuration for this instacne because the configuration of this instance is already use by another instance.");
      throw e;
    }
  }
}
