/*
 * Instance installer for storage mapping. The three registry hooks do nothing, removal reports
 * instance usage before the base removal, and the instance vendor is taken from the storage-type
 * parameter.
 */
package com.sydalia.storage.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.instance.StorageInstances;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

public class InstallerInstanceStorageMapping extends InstallerInstance
{
	public InstallerInstanceStorageMapping(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	@Override
	protected void registryAdd() throws PssInternalException
	{
// No Registries
	}

	@Override
	protected void registryEdit() throws PssInternalException
	{
// No Registries
	}

	@Override
	protected void registryRemove() throws PssInternalException
	{
// No Registries
	}

	@Override
	protected void dbRemove() throws PssInternalException
	{
		// The cast requires the current setup process to be a SetupProcessTier; any other process
		// type fails here with a ClassCastException.
		SetupProcessTier setupProcess=(SetupProcessTier)getSetupProcess();
		
		DbInstance dbInstance=setupProcess.getDbInstance();
		
		StorageInstances instances=new StorageInstances(dbInstance);
		
		// reportUsage(false) runs before super.dbRemove, so it acts before the base removal
		// starts.
		instances.reportUsage(false);
		
		super.dbRemove();
	}
	
	@Override
	protected String getInstanceVendor() throws PssInternalException
	{
		// The storage-type value read here is set from the DbInstance vendor by
		// SetupProcessTierStorageMapping.loadSelfParameters, and EntryStorageType defaults it to
		// EMC.
		String instanceVendor=getParameters().getParameterValue(SetupProcessTierStorageMapping.PARAMETER_STORAGE_TYPE,true);
		
		return instanceVendor;
	}
}
