/*
 * Sends an informer request about a focal installation after the setup commit, tagged
 * INSTALL_FOCAL, UNINSTALL_FOCAL or REINSTALL_FOCAL by the install, uninstall or edit path. The
 * request carries the focal's product and type codes, its server's proxy id and the installation's
 * translated id as a free parameter. In uninstall mode these parameters are built once in the
 * constructor; in other modes inform rebuilds them on each call. Every mode estimates one time
 * unit, and nothing is sent while the pmdb is not ready.
 */
package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

public class InstallerFocalInformer extends InstallerComponent
{
	private static final int TIME_FOR_FOCAL_INFORM = 1;

	/**
	 * Request parameters shared by initializeParameters and inform; set at construction only in
	 * uninstall mode, otherwise filled by each inform call.
	 */
	private InformerParameters m_parameters;

	public InstallerFocalInformer(SetupProcess p_process, ComponentInstallation p_component) throws PssInternalException
	{
		super(p_process, p_component);

		// In uninstall mode the parameters are captured now, so a later inform call reuses them
		// and ignores its own work mode argument.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
		{
			initializeParameters("UNINSTALL_FOCAL");
		}
	}

	private void initializeParameters(String p_workMode) throws PssInternalException
	{
		DbInstallation focal = getComponentInstallation().getDbInstallation(false, true);
		DbServer server = getComponentInstallation().getServer();
		// The third informer argument is null, and the proxy id comes from the focal's server
		// rather than from the setup process.
		m_parameters = new InformerParameters(focal.getProduct().getCode(), focal.getType().getCode(), null, server.getProxy()
				.getId(), p_workMode);
		m_parameters.addFreeParameter("installation-id", focal.getTranslatedId());
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		inform("INSTALL_FOCAL");
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		inform("UNINSTALL_FOCAL");
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		inform("REINSTALL_FOCAL");
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
		{				
			return InstallerPriority.POST_COMMIT_UNINSTALL_INFORM;
		}
		else
		{
			return InstallerPriority.POST_COMMIT_INSTALL_INFORM;
		}	
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{	
		return TIME_FOR_FOCAL_INFORM;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_FOCAL_INFORM;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_FOCAL_INFORM;
	}

	public void inform(String p_workMode) throws PssInternalException
	{
		// If the pmdb is not yet ready, we don't inform
		if (!PmdbManager.getInstance().isReady())
		{
			return;
		}
		
		// Outside uninstall mode the parameters are rebuilt with the requested work mode,
		// replacing any earlier set.
		if (!(getSetupProcess().getMode() instanceof SetupModeUninstall))
		{
			initializeParameters(p_workMode);
		}
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(m_parameters);
		requestor.send();
	}
}
