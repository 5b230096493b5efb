/*
 * Moves a server to a new installation folder: invoke saves the new path on the server's record,
 * then the ServerOperation base reruns setups in install mode, with the server-operation parameter
 * set to relocate and the new path added to the informer event.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;

/**
 * A server's root folder was moved (the relocate-i3-root driver runs from the new folder): main
 * records the new folder for the server, then reruns the setups of what is installed on it.
 */
public class RelocateI3Root extends ServerOperation
{
	private String m_serverName;
	private String m_newPath;

	public RelocateI3Root(String proxyAlias, String serverName, String newPath, int userId)
	{
		super(proxyAlias, serverName, userId);
		m_serverName = serverName;
		m_newPath = newPath;
	}

	@Override
	public void invoke() throws PssInternalException
	{
		// The folder is set and saved before super.invoke() runs, so the base operation starts
		// only once the record holds the new path.
		DbServer server = DbServer.loadByProxyAndName(getProxy(), m_serverName, false, true);
		server.setInstallationFolder(m_newPath);
		server.update();
		super.invoke();
	}

	@Override
	protected String getInformerEvent()
	{
		return "RELOCATE-I3-ROOT";
	}

	@Override
	protected void updateInformerParameters(InformerParameters parameters) throws PssInternalException
	{
		parameters.addFreeParameter("new-path", m_newPath);
	}

	@Override
	protected void updateProcessParameters(SetupProcess process) throws PssInternalException
	{
		super.updateProcessParameters(process);
		Parameters parameters = process.getParameters();
		// This is set after the base class's parameters. ServerOperationMode.produce reads it
		// back, and for RELOCATE both isAllowRerun and isIgnoreParametersChange return true.
		parameters.setParameter(ServerOperationMode.PARAMETER, ServerOperationMode.RELOCATE);
	}

	@Override
	protected SetupMode getSetupMode() throws PssInternalException
	{
		return FactorySetupMode.INSTALL;
	}
}
