/*
 * runs once per process and acts only on install, estimating 2 units; edit and uninstall are empty
 * and estimate zero. The work reads every instance on the base instance's server, gathers the
 * environments of their apptiers and then links each gathered environment to the base instance, at
 * the normal post-commit install priority.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

import java.util.HashSet;

// connects the base instance to the environments of the apptiers of instances on its server
public class InstallerBaseInstanceApptiers extends InstallerProcessOnce {
	public InstallerBaseInstanceApptiers(SetupProcess process) throws PssInternalException {
		super(process);
	}

	protected int getTimeEstimationInstall() throws PssInternalException {
		return 2;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 0;
	}

	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
	}

	protected void doInstall() throws PssInternalException {
		handleAppTiers();
	}

	private void handleAppTiers() throws PssInternalException {
		// the cast assumes a tier process; any other process type fails here
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		DbInstance baseInstance = process.getDbInstance();
		// a set, so an environment shared by several apptiers or instances is connected only once
		HashSet<DbEnvironment> environments = new HashSet<DbEnvironment>();

		for (DbInstance instance : DbInstances.loadByServer(baseInstance.getServer(), false)) {
			// the test is on the base instance, so it holds for the whole loop: a storage-mapping
			// base instance takes only instances whose technology it supports, any other base
			// takes all
			if (baseInstance.getTechnologyCode().equals(RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING)) {
				if (!RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.isTechnologySupported(instance.getTechnologyCode()))
					continue;
			}
			for (DbAppTier appTier : instance.getAppTiers().getApptiers())
				environments.add(appTier.getEnvironment());
		}

		for (DbEnvironment env : environments)
			EntityInstanceTier.connectBaseInstance(env, baseInstance, true);
	}

	protected void doEdit() throws PssInternalException {
	}

	protected void doUninstall() throws PssInternalException {
	}
}
