/*
 * Installer for the SQL Server SAP step, built on InstallerProcessOnce, whose install and
 * uninstall both do nothing. Edit calls doInstall and takes its time estimate from the install
 * estimate, so both follow install. All estimates are 0 and the priority is INSTALL_NORMAL.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerSqlServerSap extends InstallerProcessOnce {

    public InstallerSqlServerSap(SetupProcess process) throws PssInternalException {
	super(process);
    }

    @Override
    protected void doInstall() throws PssInternalException {
    }

    @Override
    protected void doEdit() throws PssInternalException {
	// Edit delegates to install, so any work added to doInstall also runs on edit.
	doInstall();
    }

    @Override
    protected void doUninstall() throws PssInternalException {
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
	return 0;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
	return 0;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
	return getTimeEstimationInstall();
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException {
	return InstallerPriority.INSTALL_NORMAL;
    }

}
