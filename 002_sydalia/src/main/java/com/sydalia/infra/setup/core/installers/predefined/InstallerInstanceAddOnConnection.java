/*
 * links a tier process's instance to the framework installation a subclass names, as a commit step
 * run once per process. Install adds or updates the instance-installation link and delete removes
 * it, both only when the instance technology has a focal product code on the proxy; edit and
 * uninstall do nothing.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class InstallerInstanceAddOnConnection extends InstallerProcessOnce {
	/**
	 * one progress unit, reported by install and delete even when no link is needed, so the
	 * estimate is always met
	 */
	private final static int TIME_FOR_COMMIT = 1;

	protected abstract ComponentInstallationType getFrameworkInstallationType();

	public InstallerInstanceAddOnConnection(SetupProcess process) throws PssInternalException {
		super(process);
	}

	protected void doEdit() throws PssInternalException {
	}

	protected boolean isRequired() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		TechnologyCode technology = process.getInstanceTechnology();
		ProductCode productCode = technology.getFocalProductCode(process.getProxy());
		// no focal product for this technology on the proxy means no framework link is made or
		// removed
		if (productCode == null)
			return false;
		return true;
	}

	protected void doInstall() throws PssInternalException {
		if (isRequired()) {
			SetupProcessTier process = (SetupProcessTier) getSetupProcess();
			// the installation is found by the subclass's type, loaded with the same flags in
			// install and delete
			DbInstallation frameworkInstallation = DbInstallation.loadByComponentInstallationType(process.getProxy(), getFrameworkInstallationType(), false, true);

			DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(process.getDbInstance(), frameworkInstallation, true);
			// adds the link or updates an existing one for the same instance and installation
			dbInstanceInstallation.addOrUpdate();
		}
		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, "addon commit done");
	}

	protected void doDelete() throws PssInternalException {
		if (isRequired()) {
			SetupProcessTier process = (SetupProcessTier) getSetupProcess();
			DbInstallation frameworkInstallation = DbInstallation.loadByComponentInstallationType(process.getProxy(), getFrameworkInstallationType(), false, true);

			DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(process.getDbInstance(), frameworkInstallation, false);
			// an already missing link is not an error; delete just skips it
			if (dbInstanceInstallation != null)
				dbInstanceInstallation.delete();
		}
		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, "addon commit done");
	}

	protected void doUninstall() throws PssInternalException {
	}

	/**
	 * the same commit priority applies to install and delete
	 */
	protected InstallerPriority getPriority() {
		return InstallerPriority.COMMIT_INSTALL_CONNECTION;
	}

	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

	protected int getTimeEstimationInstall() throws PssInternalException {
		return TIME_FOR_COMMIT;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException {
		return TIME_FOR_COMMIT;
	}
}
