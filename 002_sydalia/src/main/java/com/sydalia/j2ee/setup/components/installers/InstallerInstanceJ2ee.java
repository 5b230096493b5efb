/*
 * Installs, edits and removes the database records of an application server instance, with the
 * registry hooks left empty. After the base install or edit it rebuilds the instance's
 * shared-configuration dependency from the parameters. On install it attaches a newly added
 * cluster record. Adding the instance also adds a recommendation, and removing it first removes
 * its cluster record.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.recommend.RecommendOa;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceJ2ee extends InstallerInstance {

	public InstallerInstanceJ2ee(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected void registryAdd() throws PssInternalException {
		// J2ee does not use this registry
	}

	@Override
	protected void registryEdit() throws PssInternalException {
		// J2ee does not use this registry
	}

	@Override
	protected void registryRemove() throws PssInternalException {
		// J2ee does not use this registry
	}

	@Override
	protected void doInstall() throws PssInternalException {
		super.doInstall();
		handleSharedConfiguration();
	}

	@Override
	protected void doEdit() throws PssInternalException {
		super.doEdit();
		handleSharedConfiguration();
	}

	/**
	 * Any old link is dropped before the flag is read, so an edit that turns sharing off or points
	 * at another instance leaves no stale dependency. A new link is added only when
	 * "j2ee-use-shared-configuration" is true; an absent flag counts as false.
	 */
	private void handleSharedConfiguration() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier)getSetupProcess();
		DbInstance instance = process.getDbInstance();
		removeDependency(instance);

		// Check if this instance will use a shared configuration
		if (!getParameters().getParameterValueAsBooleanWithDefault("j2ee-use-shared-configuration", false)) {
			return;
		}

		// Get the major instance id and find it in the DB
		int idProxy = getParameters().getParameterValueAsInteger("j2ee-shared-configuration-instance-id", true);
		DbInstance majorinstance = DbInstance.loadByProxyAndTranslatedId(process.getProxy(), idProxy, true);

		// Build the dependency
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorinstance, instance, false);
		dbInstanceDependency.addOrUpdate();
	}

	/**
	 * Looks up dependencies where this instance is the minor side and the major instance has the
	 * same technology code, then deletes only the first one found; with none found, nothing
	 * happens.
	 */
	private void removeDependency(DbInstance instance) throws PssInternalException {
		// Remove dependency if exists
		DbInstanceDependencies dbInstanceDependencies = DbInstanceDependencies.loadByMinorInstance(instance).filterByMajorTechnology(instance.getTechnologyCode());
		if (dbInstanceDependencies.size() > 0) {
			dbInstanceDependencies.getFirst().delete();
		}
	}

	@Override
	protected EntityInstance getEntityInstance() throws PssInternalException {
		EntityInstance entityInstance = super.getEntityInstance();
		// Only a fresh install creates a cluster record and attaches it; in other modes the base
		// entity is returned unchanged.
		if (getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
			SetupProcessTierWithCluster cluster = new SetupProcessTierWithCluster(getSetupProcess());
			DbCluster dbCluster = cluster.dbAddCluster();
			entityInstance.setCluster(dbCluster);
		}
		return entityInstance;
	}

	@Override
	protected String getInstanceVendor() throws PssInternalException {
		String type = getSetupProcess().getParameters().getParameterValue("j2ee-type", true);
		return type;
	}

	@Override
	protected void dbRemove() throws PssInternalException {
		// The cluster record is removed before the base class removes the instance record.
		new SetupProcessTierWithCluster(getSetupProcess()).dbRemoveCluster();
		super.dbRemove();
	}

	@Override
	protected DbInstance dbAdd() throws PssInternalException {
		DbInstance dbInstance = super.dbAdd();
		new RecommendOa(getSetupProcess()).add();
		return dbInstance;
	}

}
