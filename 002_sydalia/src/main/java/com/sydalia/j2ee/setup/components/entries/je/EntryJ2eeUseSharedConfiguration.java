/*
 * Detects a default for "j2ee-use-shared-configuration" that is always "false", and decides from
 * the cluster flag, the setup mode and the tier's database instance dependencies whether the entry
 * is active. A cluster instance disables it and install mode enables it. In other modes it is
 * enabled only while no minor instance of the same technology depends on this tier's database
 * instance.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeUseSharedConfiguration
      extends CollectionEntryDetectOneField
{

  public EntryJ2eeUseSharedConfiguration(SetupProcess a_SetupProcess)
        throws PssInternalException
  {
    super(a_SetupProcess);
    addScope("setup-mode");
    addScope("is-cluster");
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "j2ee-use-shared-configuration";
  }

  @Override
  protected String getValue() throws PssInternalException
  {
    // Sharing is never proposed as the default, whatever isEnabled decides.
    return Boolean.toString(false);
  }

  @Override
  protected boolean isEnabled() throws PssInternalException
  {
    boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
    if (isCluster)
    {
      // cluster minor instances must not use shared configuration
      return false;
    }

    String setupMode = getParameters().getParameterValue("setup-mode", true);
    if (FactorySetupMode.INSTALL.equals(setupMode))
    {
      return true;
    }

    // The cast assumes the setup process is a tier process, and any other kind throws
    // ClassCastException here.
    SetupProcessTier setupProcessAppTier = (SetupProcessTier)getSetupProcess();
    DbInstance accoledTechnologyInstance = setupProcessAppTier.getDbInstance();
    DbInstanceDependencies dbInstanceDependencies = DbInstanceDependencies.loadByMajorInstance(accoledTechnologyInstance);
    // Example: with two minor instances, one of them of the same technology code, the filtered
    // size is 1, so the entry is disabled.
    if (dbInstanceDependencies.getMinorInstances().filterByTechnology(accoledTechnologyInstance.getTechnologyCode()).size() == 0)
    {
      return true;
    }
    return false;
  }
}
