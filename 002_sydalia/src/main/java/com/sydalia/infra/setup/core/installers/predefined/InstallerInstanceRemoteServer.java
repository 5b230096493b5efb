/*
 * Registers a remote server entity for the setup process on install and removes it on delete or
 * uninstall. The server name is fixed at construction, either read from a SetupProcessTierRemote
 * or passed in. Each action builds a fresh EntityRemoteServer over the process proxy with that
 * name and no third value. Install and delete each report one progress unit to the setup process.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceRemoteServer extends InstallerProcessOnce
{

	/**
	 * One progress unit, which the install and uninstall estimates also return.
	 */
	private static final int TIME_FOR_COMMIT_REMOTE_SERVER = 1;

	private String m_serverName;

	public  InstallerInstanceRemoteServer(SetupProcess process) throws PssInternalException
	{
		super(process);

		// This cast throws ClassCastException unless the process is a SetupProcessTierRemote; for
		// any other process, use the constructor that takes the server name.
		SetupProcessTierRemote setupProcessAppTierRemote = (SetupProcessTierRemote) getSetupProcess();
		m_serverName = setupProcessAppTierRemote.getInstanceServerName();
	}	

	public  InstallerInstanceRemoteServer(SetupProcess process, String serverName) throws PssInternalException
	{
		super(process);

		m_serverName = serverName;
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
	}	

	@Override
	protected void doInstall() throws PssInternalException
	{
		EntityRemoteServer remoteServer = new EntityRemoteServer(getSetupProcess().getProxy(), m_serverName, null);
		remoteServer.addNew();

		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT_REMOTE_SERVER, "addon commit done");	
	}

	@Override
	protected void doDelete() throws PssInternalException
	{
		EntityRemoteServer remoteServer = new EntityRemoteServer(getSetupProcess().getProxy(), m_serverName, null);
		// Delete passes true to removeIfRequired where uninstall passes false, and only delete
		// reports progress afterwards.
		remoteServer.removeIfRequired(true);

		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT_REMOTE_SERVER, "addon commit done");	
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		EntityRemoteServer remoteServer = new EntityRemoteServer(getSetupProcess().getProxy(), m_serverName, null);
		remoteServer.removeIfRequired(false);
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_SERVER_REMOTE;
	}	

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_COMMIT_REMOTE_SERVER;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_COMMIT_REMOTE_SERVER;
	}

}
